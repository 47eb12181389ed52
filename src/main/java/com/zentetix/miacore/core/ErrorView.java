package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The frame's error panel (id eView in the base layout): a message and the retry button
 * tvButtonRetry.
 */
public class ErrorView extends LinearLayout {

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
