package com.zensarel.utility;

import android.content.Context;
import android.util.Log;

public class CustomProgressBar {
	
	/**
	 * Holds only the latest dialog; showing again first dismisses the one already shown, so
	 * hideProgressBar leaves none behind.
	 */
	static ProgressHUD pDialog;
	
	private static void showProgress(Context mContext, boolean isIndeterminate)
	{
		// Failures are logged and swallowed, so callers never learn the dialog did not appear.
		try
		{
			  hideProgress();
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
			hideProgress();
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
			// The reference is cleared, so the dismissed dialog and its Activity are not kept.
			if(pDialog != null)
			{
				pDialog.hide();  
				pDialog.dismiss();
				pDialog = null;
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
