/*
 * Wraps one SharedPreferences file and stores every value as a string. Each getInstance call
 * builds a new wrapper. Writes go through apply, so they reach the in-memory values at once and
 * are written to disk in the background.
 */
package com.zensarel.data.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values of the signed-in session (customer record, sale in progress, card, AWS keys), kept in
 * SharedPreferences. Values are stored by PreferenceKeys.getKey() text; addValue(String, String)
 * writes into the same key space, so a Cognito record with key "LastName" is read back with
 * PreferenceKeys.LAST_NAME.
 */
public class DRBPreference {

    private static final String FILE_NAME = "DRBPreference";

    private final SharedPreferences preferences;

    /**
     * Protected so a subclass can choose another file name, as DRBRememberMePreference does; only
     * the SharedPreferences object is kept, not the passed context.
     */
    protected DRBPreference(Context context, String fileName) {
        // Android keeps one SharedPreferences object per file, so every instance shares the values.
        preferences = context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static DRBPreference getInstance(Context context) {
        return new DRBPreference(context, FILE_NAME);
    }

    /**
     * Returns "" (never null) when nothing is stored under the key.
     */
    public String getValue(PreferenceKeys key) {
        return preferences.getString(key.getKey(), "");
    }

    public void addValue(PreferenceKeys key, String value) {
        addValue(key.getKey(), value);
    }

    /**
     * Takes a raw key for callers whose keys come from data; a key equal to a PreferenceKeys text
     * overwrites that entry.
     */
    public void addValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void removeValue(PreferenceKeys key) {
        preferences.edit().remove(key.getKey()).apply();
    }
}
