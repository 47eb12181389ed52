package com.zentetix.miacore.utils;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.UUID;

/**
 * Identifies this installation of the app (an id kept across launches) and the current run of it
 * (a session id made anew at every start).
 */
public class InstallationUtils {

    private static final String INSTALLATION_ID = "installation_id";

    private static String sessionId;

    /**
     * Starts a new session.
     */
    public static void initialize() {
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Null until initialize has run.
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * The id of this installation, made and stored the first time it is asked for.
     */
    public static synchronized String getInstallationId(Context context) {
        ObjectStore store = new ObjectStore(context);
        if (!store.contains(INSTALLATION_ID)) {
            store.store(INSTALLATION_ID, UUID.randomUUID().toString());
        }
        return store.get(INSTALLATION_ID, String.class);
    }
}
