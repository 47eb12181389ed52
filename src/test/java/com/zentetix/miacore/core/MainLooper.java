package com.zentetix.miacore.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper of a Robolectric test while background work (the settings loader, the
 * stand-in server) goes on in real time; and signs the app as an installed app is signed.
 */
public class MainLooper {

    /**
     * Gives the app's package a signing certificate, as Android gives every installed app (the
     * splash logs its hash); Robolectric's package has none.
     */
    public static void sign(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c0d")};
    }

    /**
     * Runs the main looper 50 ms of its clock at a time until done is true, for at most 5 s.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
