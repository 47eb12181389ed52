package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's simple settings (flags and counters) kept in its private preferences.
 */
public class AppPreference {

    private static final String NAME = "app_preference";

    private static AppPreference instance;

    private final SharedPreferences preferences;

    private AppPreference(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppPreference getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreference(context);
        }
        return instance;
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * The number stored under key; 0 when none is.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * The flag stored under key; false when none is.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }
}
