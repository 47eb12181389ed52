package com.zentetix.miacore.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * The bitmap as a drawable at the screen's density, or null for a null bitmap.
     */
    public static BitmapDrawable bitmapToBitmapDrawable(Bitmap bitmap) {
        return bitmap != null ? new BitmapDrawable(Resources.getSystem(), bitmap) : null;
    }
}
