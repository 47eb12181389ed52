package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Gives the typefaces of the font files in the assets' fonts/ folder by name, loading each once.
 */
public class FontManager {

    private static final String FOLDER = "fonts";

    private static FontManager instance;

    private final Context context;

    private final HashMap<String, Typeface> fonts = new HashMap<>();

    private FontManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager(context);
        }
        return instance;
    }

    /**
     * The typeface of the file in fonts/ named name, with or without its extension and in any case
     * (e.g. "helveticaneue" for "HelveticaNeue.ttf"); Typeface.DEFAULT when there is none, e.g. for "".
     */
    public synchronized Typeface getFont(String name) {
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            typeface = load(name);
            fonts.put(name, typeface);
        }
        return typeface;
    }

    private Typeface load(String name) {
        try {
            for (String file : context.getAssets().list(FOLDER)) {
                int dot = file.lastIndexOf('.');
                String base = dot > 0 ? file.substring(0, dot) : file;
                if (file.equalsIgnoreCase(name) || base.equalsIgnoreCase(name)) {
                    return Typeface.createFromAsset(context.getAssets(), FOLDER + "/" + file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Typeface.DEFAULT;
    }
}
