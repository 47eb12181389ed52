/*
 * Keeps a replaceable shared instance that sets and reads the app locale. setLocale changes both
 * the JVM default Locale and the resources held by MIABundle. getLocale reads the configuration of
 * whichever context it is given.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zentetix.miacore.MIABundle;

import java.util.Locale;

/**
 * Language utils
 */
public class LocaleUtils {

    private static LocaleUtils instance = null;

    /**
     * Replaces the shared instance; passing null makes the next getInstance build a new default
     * one.
     */
    public static void setInstance (LocaleUtils instance){
        LocaleUtils.instance = instance;
    }

    public static LocaleUtils getInstance () {
        if (LocaleUtils.instance == null)
            LocaleUtils.setInstance(new LocaleUtils());
        return LocaleUtils.instance;
    }

    public void setLocale (Locale newLocale) {
        Locale.setDefault(newLocale);
        // The app's resources, and so its texts and getLocale, take the new locale too.
        Resources resources = MIABundle.getInstance().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = newLocale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }


    public Locale getLocale (Context context){
        Configuration config = context.getResources().getConfiguration();
        return config.locale;
    }
}
