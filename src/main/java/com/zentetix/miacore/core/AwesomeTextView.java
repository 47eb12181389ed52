package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A navbar icon button drawn as text (the map, filter and tutorial buttons).
 */
public class AwesomeTextView extends TextView {

    public AwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconColor(int color) {
        setTextColor(color);
    }
}
