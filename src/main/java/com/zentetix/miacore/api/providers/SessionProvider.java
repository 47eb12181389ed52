package com.zentetix.miacore.api.providers;

import android.content.Context;

/**
 * The session provider of the API service (not core.SessionProvider); so far it only holds the
 * context it was made with.
 */
public class SessionProvider {

    private final Context context;

    public SessionProvider(Context context) {
        this.context = context;
    }
}
