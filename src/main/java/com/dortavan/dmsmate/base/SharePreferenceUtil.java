/*
 * Wraps the app's private preference file "dmsmate" for string and boolean values. A missing key
 * reads as an empty string or as true, and each write is applied asynchronously through apply().
 */
package com.dortavan.dmsmate.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's saved settings, such as the device name and the first-connect flag.
 */
public class SharePreferenceUtil {
    private static final String PREFERENCES_NAME = "dmsmate";
    private SharedPreferences sharedPreferences;

    public SharePreferenceUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public boolean getBooleanWithDefaultTrue(String key) {
        // A key that was never written reads as true, so a flag such as first connect needs no
        // setup before its first read.
        return sharedPreferences.getBoolean(key, true);
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
