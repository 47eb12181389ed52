package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Knows whether the app runs as a release build (not debuggable), so that debug output can be
 * left out.
 */
public class ApplicationUtils {

    private static boolean releaseMode;

    /**
     * Release mode is on when the app is not marked debuggable.
     */
    public static void setReleaseMode(Context context) {
        releaseMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * False until setReleaseMode has run.
     */
    public static boolean isReleaseMode() {
        return releaseMode;
    }
}
