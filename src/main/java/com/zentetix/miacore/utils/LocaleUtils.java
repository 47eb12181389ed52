package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Language utils
 */
public class LocaleUtils {

    private static LocaleUtils instance = null;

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
    }


    public Locale getLocale (Context context){
        Configuration config = context.getResources().getConfiguration();
        return config.locale;
    }
}
