/*
 * Every instance opens the same private preferences file through the application context, so
 * values written through one instance are read by all the others.
 */
package com.renverex.mobilebanking.helpers.logic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes strings in one preferences file of the application, whatever Context is
 * passed.
 */
public class PreferencesHelper {
    private static final String PREF_FILE_NAME = "rev_preferences";

    private SharedPreferences mPreferences;

    public PreferencesHelper(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key has no value.
     */
    public String getString(String key) {
        return mPreferences.getString(key, "");
    }

    public void setString(String key, String value) {
        // commit writes synchronously before returning, so a getString right after sees the new
        // value; a null value removes the key, and getString then gives "".
        mPreferences.edit().putString(key, value).commit();
    }
}
