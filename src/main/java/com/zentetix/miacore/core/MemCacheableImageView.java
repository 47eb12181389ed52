package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the screens' backgrounds (the splash image, for one).
 */
public class MemCacheableImageView extends ImageView {

    public MemCacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the image that source names (see BitmapLoader), or none. The images are the app's
     * own, so cache and listener change nothing.
     */
    public void loadImage(String source, boolean cache, Object listener) {
        setImageDrawable(BitmapLoader.getImage(source, getContext()));
    }
}
