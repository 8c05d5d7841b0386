/*
 * Shows the about screen only when a connection is present: it fills the version, the stored about
 * text and two link labels, then sizes the image area; offline, the content stays hidden behind
 * the no-internet dialog. The terms and privacy links each read a stored URL at click time and
 * pass it to one dialog routine. That routine normalizes and checks the URL, then loads it in a
 * WebView inside a dialog that cannot be cancelled; .pdf, .doc and .docx files go through a viewer
 * page, and other pages load as they are. The WebView client drives the shared progress loader and
 * closes the dialog when the page itself fails.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.DRBApplication;
import com.zensarel.R;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AboutUsActivity extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome,moveBack;
    private TextView versionLabel,aboutUsText,headerTitle,problemText,termText, privacyText;
    private LinearLayout mainScrollView;
    private RelativeLayout imageViewLayout;
    /**
     * Reassigned each time a dialog is built, so it always holds the WebView of the most recent
     * dialog.
     */
    private WebView webViewTermsOfUse;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        toolBar =  (Toolbar) findViewById(R.id.common_tool_bar);

        moveToHome = (ImageView)toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView)toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        mainScrollView = (LinearLayout)findViewById(R.id.main_scroll_view);

        // Hidden first, so that offline the no-internet dialog has no half-filled content behind
        // it.
        mainScrollView.setVisibility(View.GONE);

        if(CheckInternet.isInternetOn(this))
        {
            mainScrollView.setVisibility(View.VISIBLE);

            initViews();

            // Must run after initViews, because imageViewLayout is assigned there; in the other
            // order it would throw NullPointerException.
            calculateWidths();
        }
        else
        {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    private void initViews()
    {
        headerTitle = (TextView)toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_about_us));

        versionLabel = (TextView)findViewById(R.id.version_text);
        versionLabel.setText(DRBApplication.getVersionString());

        aboutUsText = (TextView)findViewById(R.id.about_us_text);
        // The about text comes from the remember-me preference store rather than a string
        // resource, so the screen shows whatever was saved under ABOUT_US.
        aboutUsText.setText(DRBRememberMePreference.getInstance(AboutUsActivity.this).getValue(PreferenceKeys.ABOUT_US));

        problemText = (TextView)findViewById(R.id.problem_text);
        problemText.setText(getResources().getString(R.string.about_us_problem_text));

        termText = (TextView)findViewById(R.id.term_text);
        termText.setText(getResources().getString(R.string.about_us_term_text));

        privacyText = (TextView)findViewById(R.id.privacy_text);
        privacyText.setText(getResources().getString(R.string.about_us_privacy_text));

        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                // The URL is read when the link is tapped, not when the screen opens, so a value
                // saved in the meantime is used.
                showTermsOfUse(DRBRememberMePreference.getInstance(AboutUsActivity.this).getValue(PreferenceKeys.TERMS_AND_CONDITION));

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The base span sets the link colour and underline; the colour is then overridden,
                // so the underline remains.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.background_text_color));
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                showTermsOfUse(DRBRememberMePreference.getInstance(AboutUsActivity.this).getValue(PreferenceKeys.PRIVACY_POLICY_URL));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.background_text_color));
            }
        };

        // The label's full text is passed as the phrase to link, and each phrase is paired with
        // the span at the same array index.
        HelperMethods.makeLinks(termText,new String[]{getResources().getString(R.string.about_us_term_text)}, new ClickableSpan[]{clickableSpanTerms});
        HelperMethods.makeLinks(privacyText,new String[]{getResources().getString(R.string.about_us_privacy_text)}, new ClickableSpan[]{clickableSpanPrivacy});


        imageViewLayout = (RelativeLayout)findViewById(R.id.for_image_view);
        imageViewLayout.setVisibility(View.VISIBLE);
    }

    private void showTermsOfUse(String webURL)
    {
        // Only the close icon or a load error dismisses this dialog, because the back key and
        // outside touches are both disabled below.
        final Dialog alertTermsOfUse = new Dialog(AboutUsActivity.this);
        alertTermsOfUse.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertTermsOfUse.setCancelable(false);
        alertTermsOfUse.setCanceledOnTouchOutside(false);
        alertTermsOfUse.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertTermsOfUse.setContentView(R.layout.dialog_terms_of_use);

        webViewTermsOfUse = (WebView)alertTermsOfUse.findViewById(R.id.terms_text);

        try
        {
            // An empty URL closes the dialog without it ever being shown. A null URL makes equals
            // throw, and the outer catch only logs it.
            if(!webURL.equals(""))
            {
                URL url = new URL(webURL);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                String urlString = uri.toURL().toString();

                if(Patterns.WEB_URL.matcher(urlString).matches())
                {
                    try
                    {
                        // The dialog is shown before loading starts, so the loader from
                        // onPageStarted appears over it.
                        alertTermsOfUse.show();

                        // Document files are not opened directly. They go through an embedding
                        // viewer page, with the rebuilt URL encoded as its url parameter.
                        String pdfURL = "https://docs.google.com/gview?embedded=true&url="+URLEncoder.encode(urlString, "UTF-8");

                        if(urlString.endsWith(".pdf") || urlString.endsWith(".docx") || urlString.endsWith(".doc"))
                        {
                            // These settings are applied only on the viewer path; pages loaded
                            // directly keep the WebView defaults.
                            webViewTermsOfUse.getSettings().setJavaScriptEnabled(true);
                            webViewTermsOfUse.getSettings().setPluginState(WebSettings.PluginState.ON);
                            webViewTermsOfUse.getSettings().setUseWideViewPort(true);
                            webViewTermsOfUse.getSettings().setLoadWithOverviewMode(true);
                            webViewTermsOfUse.getSettings().setDomStorageEnabled(true);
                            webViewTermsOfUse.getSettings().setSupportZoom(true);   //Enable Zoom Support
                            webViewTermsOfUse.getSettings().setBuiltInZoomControls(true);  //Enable Zoom Support
                            webViewTermsOfUse.loadUrl(pdfURL);
                        }
                        else
                        {
                            webViewTermsOfUse.loadUrl(urlString);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("DRB", e.toString());
                    }
                }
                else
                {
                    alertTermsOfUse.dismiss();
                }
            }
            else
            {
                alertTermsOfUse.dismiss();
            }
        }
        catch (Exception e)
        {
            Log.e("DRB", e.toString());
        }

        webViewTermsOfUse.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The link is loaded into the same WebView and true is returned, so navigation
                // stays inside the dialog.
                view.loadUrl(url);    //Open all the links clicked on webview
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any failure while hiding the loader is logged so that the dismiss below still
                // runs.
                try
                {
                    CustomProgressBar.hideProgressBar();
                }
                catch(Exception e)
                {
                    Log.e("DRB", e.toString());
                }

                alertTermsOfUse.dismiss();
            }


            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // This fires for any resource the page requests. Only an error on the page itself
                // closes the dialog; a failed image or stylesheet leaves the text readable.
                super.onReceivedHttpError(view, request, errorResponse);
                // A failed image or stylesheet leaves the page readable, so only a main-frame
                // error closes the dialog.
                if (!request.isForMainFrame()) {
                    return;
                }
                try
                {
                    CustomProgressBar.hideProgressBar();
                }
                catch(Exception e)
                {
                    Log.e("DRB", e.toString());
                }

                alertTermsOfUse.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {   //start the loader

                super.onPageStarted(view, url, favicon);

                // Because links also load in this view, every navigation shows the loader again,
                // and onPageFinished hides it.
                CustomProgressBar.showProgressBar(AboutUsActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) { //stop the loader

                super.onPageFinished(view, url);

                CustomProgressBar.hideProgressBar();
            }
        });


        // The close icon is the user's only way out, since the dialog cannot be cancelled.
        ImageView tcClose = (ImageView)alertTermsOfUse.findViewById(R.id.close);

        tcClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertTermsOfUse.dismiss();
            }
        });
    }

    /**
     * As a field initializer, this exists from construction onward, so onCreate can attach it. It
     * dispatches on the view ID: home opens the menu screen and back finishes the activity.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId())
            {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(AboutUsActivity.this);
                    break;

                case R.id.image_view_back:
                    finish();
                    break;
            }
        }
    };

    private void calculateWidths()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        // Multiplying before dividing keeps integer precision: a 1920 px display gives 1920*35 =
        // 67200, then 672; 1001 px gives 35035/100 = 350, truncated.
        int height = displayMetrics.heightPixels * 35 / 100;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);

        // Replaces the layout params from the XML, so the area spans the full screen width at 35%
        // of the height.
        imageViewLayout.setLayoutParams(layoutParams);
    }
}
