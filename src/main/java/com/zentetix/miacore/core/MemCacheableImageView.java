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
}
