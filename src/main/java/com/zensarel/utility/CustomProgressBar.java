package com.zensarel.utility;

import android.content.Context;
import android.util.Log;

public class CustomProgressBar {
	
	/**
	 * Holds only the latest dialog; showing again replaces it, so hideProgressBar dismisses only
	 * the newest.
	 */
	static ProgressHUD pDialog;
	
	private static void showProgress(Context mContext, boolean isIndeterminate)
	{
		// Failures are logged and swallowed, so callers never learn the dialog did not appear.
		try
		{
			  pDialog = ProgressHUD.show(mContext, false, isIndeterminate);
			 if(pDialog != null)
			  pDialog.show();
		}
		catch(Exception ex)
		{
			Log.e("DRB", "Some Exception  showProgress : " + ex.toString());
		}
	}
	
	private static void showProgress(Context mContext, boolean isIndeterminate,String title)
	{
		try
		{
			pDialog = ProgressHUD.show(mContext, false, isIndeterminate,title);
			if(pDialog != null)
				pDialog.show();
		}
		catch(Exception ex)
		{
			Log.e("DRB", ex.toString());
		}
	}
	
	private static void hideProgress()
	{
		try
		{
			// The reference is never cleared, so a repeated hide acts on the same dialog.
			if(pDialog != null)
			{
				pDialog.hide();  
				pDialog.dismiss();
			}
		}
		catch(Exception ex)
		{
			Log.e("DRB", ex.toString());
		}
	}
	
	
	public static void showProgressBar(Context mContext)
	{
		showProgress(mContext, false);
	}
	
	public static void showProgressBar(Context mContext, boolean isIndeterminate)
	{
		showProgress(mContext, isIndeterminate);
	}
	
	public static void showProgressBar(Context mContext, boolean isIndeterminate, String title)
	{
		showProgress(mContext, isIndeterminate,title);
	}
	
	public static void hideProgressBar()
	{
		hideProgress();
	}

}
