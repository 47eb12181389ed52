package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user's data (the session token under {@link #KEY_TOKEN} and what the login
 * answered), kept in the app's private preferences; empty when nobody is logged in.
 */
public class UserData {

    public static final String KEY_TOKEN = "token";

    private static final String NAME = "user_data";

    private static UserData instance;

    private final SharedPreferences preferences;

    private UserData(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UserData getInstance(Context context) {
        if (instance == null) {
            instance = new UserData(context);
        }
        return instance;
    }

    /**
     * All the stored entries as text; an empty map when logged out.
     */
    public HashMap<String, String> getAllUserData() {
        HashMap<String, String> data = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            data.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return data;
    }

    /**
     * Keeps the data of a user who logged in, in place of what was stored.
     */
    public void storeUserData(Map<String, String> data) {
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public void deleteUserData() {
        preferences.edit().clear().apply();
    }
}
