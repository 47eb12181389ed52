package com.zentetix.miacore.api.providers;

import android.content.Context;

/**
 * The storage provider of the API service; so far it only holds the context it was made with.
 */
public class StorageProvider {

    private final Context context;

    public StorageProvider(Context context) {
        this.context = context;
    }
}
