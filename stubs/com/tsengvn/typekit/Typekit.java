package com.tsengvn.typekit;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Stand-in for the Typekit font library (not served by the registry): keeps the app's four
 * typefaces, as the app hands them over at start.
 */
public class Typekit {

    private static Typekit instance;

    private Typeface normal;
    private Typeface bold;
    private Typeface italic;
    private Typeface boldItalic;

    public static synchronized Typekit getInstance() {
        if (instance == null) {
            instance = new Typekit();
        }
        return instance;
    }

    public static Typeface createFromAsset(Context context, String path) {
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    public Typekit addNormal(Typeface typeface) {
        normal = typeface;
        return this;
    }

    public Typekit addBold(Typeface typeface) {
        bold = typeface;
        return this;
    }

    public Typekit addItalic(Typeface typeface) {
        italic = typeface;
        return this;
    }

    public Typekit addBoldItalic(Typeface typeface) {
        boldItalic = typeface;
        return this;
    }
}
