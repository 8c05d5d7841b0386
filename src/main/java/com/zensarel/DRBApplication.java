/*
 * Runs once per process before any activity starts. It initialises the Cognito user-pool helper
 * and the sync client manager with the application context, so screens can use both directly.
 */
package com.zensarel;

import android.app.Application;

import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;

/**
 * The app's Application: readies the Cognito user pool and the sync client before any screen
 * uses them.
 */
public class DRBApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.init(getApplicationContext());
        CognitoSyncClientManager.init(getApplicationContext());
    }

    public static String getVersionString() {
        return "Version " + BuildConfig.VERSION_NAME;
    }
}
