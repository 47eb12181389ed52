package com.zentetix.miacore.cache;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The offline cache: a folder in the app's cache directory where content is kept for use without
 * a connection. Finalizing the service flushes it.
 */
public class MIAOfflineCacheService {

    private static final String FOLDER = "offline_cache";

    private final File directory;

    public MIAOfflineCacheService(Context context) {
        directory = new File(context.getCacheDir(), FOLDER);
        directory.mkdirs();
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Deletes everything in the cache folder, keeping the folder.
     */
    public void finalizeService() throws IOException {
        if (directory.isDirectory()) {
            FileUtils.cleanDirectory(directory);
        }
    }
}
