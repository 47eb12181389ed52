package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's login to the multi-commerce (shop) service, kept in the app's private preferences
 * apart from {@link UserData}; logout forgets it.
 */
public class MIAUserSessionManager {

    private static final String NAME = "mia_user_session";

    private static MIAUserSessionManager instance;

    private final SharedPreferences preferences;

    private MIAUserSessionManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized MIAUserSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new MIAUserSessionManager(context);
        }
        return instance;
    }

    public void logout() {
        preferences.edit().clear().apply();
    }
}
