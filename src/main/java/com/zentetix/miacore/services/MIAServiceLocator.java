/*
 * Keeps one locator per process, built on the first getInstance call, which ignores the context
 * given on later calls; the offline cache service is built on its first request and that same
 * object is returned afterwards.
 */
package com.zentetix.miacore.services;

import android.content.Context;

import com.zentetix.miacore.cache.MIAOfflineCacheService;

/**
 * Gives the app-wide services, each created the first time it is asked for.
 */
public class MIAServiceLocator {

    private static MIAServiceLocator instance;

    private final Context context;
    private MIAOfflineCacheService offlineCacheService;

    private MIAServiceLocator(Context context) {
        // The application context outlives any activity passed in, so the static instance keeps no
        // screen alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized MIAServiceLocator getInstance(Context context) {
        if (instance == null) {
            instance = new MIAServiceLocator(context);
        }
        return instance;
    }

    public synchronized MIAOfflineCacheService getMIAOfflineCacheService() {
        if (offlineCacheService == null) {
            offlineCacheService = new MIAOfflineCacheService(context);
        }
        return offlineCacheService;
    }
}
