package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * Loads the images that the settings name: a drawable of the app by its name (with or without
 * its file extension), else a file of the app's assets.
 */
public class BitmapLoader {

    /**
     * The image named name as a drawable; null for a null or empty name or no such image.
     */
    public static Drawable getImage(String name, Context context) {
        Bitmap bitmap = getImageBitmap(name, context);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    public static Bitmap getImageBitmap(String name, Context context) {
        if (name == null || name.length() == 0) {
            return null;
        }
        String resource = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        int id = context.getResources().getIdentifier(resource, "drawable", context.getPackageName());
        if (id != 0) {
            return BitmapFactory.decodeResource(context.getResources(), id);
        }
        try {
            InputStream stream = context.getAssets().open(name);
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
