package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads the images that the settings name.
 */
public class ImageManager {

    private final Context context;

    public ImageManager(Context context) {
        this.context = context;
    }

    /**
     * The image that the setting under key names (see BitmapLoader); null when there is none.
     */
    public Bitmap getImageF(String key) {
        return BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key), context);
    }
}
