/*
 * Writes log lines to logcat under the tag miacore. Each line starts with its channel name and,
 * once initialize has run, the package name.
 */
package com.zentetix.miacore.logger;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's log lines to logcat, tagged with their channel.
 */
public class Logger {

    private static final String TAG = "miacore";

    private static String packageName;

    public static void initialize(Context context) {
        packageName = context.getPackageName();
    }

    public static void onChannel(Channel channel, String message) {
        // DEBUG logs at Log.DEBUG; any other channel logs at INFO.
        Log.println(channel == Channel.DEBUG ? Log.DEBUG : Log.INFO, TAG,
                "[" + channel.name() + (packageName == null ? "" : " " + packageName) + "] " + message);
    }
}
