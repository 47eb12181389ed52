package com.zentetix.miacore.core;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The breadcrumb strip that ZenteTixActivity adds to the frame's (hidden) tab indicator area.
 */
public class DynamicTabView extends LinearLayout {

    public DynamicTabView(Context context) {
        super(context);
    }
}
