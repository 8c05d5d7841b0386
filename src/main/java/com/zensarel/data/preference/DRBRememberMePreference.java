/*
 * Extends DRBPreference but is bound to a SharedPreferences file of its own. Overwriting or
 * removing session keys in the main file leaves these values untouched.
 */
package com.zensarel.data.preference;

import android.content.Context;

/**
 * Values that outlive a session, in a file of their own: the remember-me login (USERNAME,
 * PASSWORD, REMEMBER_ME) and the car wash's texts loaded at start-up (WELCOME_MESSAGE, ABOUT_US,
 * TERMS_AND_CONDITION, ...). getValue gives "" for an absent key.
 */
public class DRBRememberMePreference extends DRBPreference {

    private static final String FILE_NAME = "DRBRememberMePreference";

    /**
     * Private, so instances come only from getInstance.
     */
    private DRBRememberMePreference(Context context) {
        super(context, FILE_NAME);
    }

    public static DRBRememberMePreference getInstance(Context context) {
        return new DRBRememberMePreference(context);
    }
}
