package com.zentetix.miacore.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of MIAPagerComponent: a ViewPager whose swiping can be switched off (the pages then
 * move only by tab or by message). It swipes until told otherwise.
 */
public class MIAPager extends ViewPager {

    private boolean pagingEnabled = true;

    public MIAPager(Context context) {
        super(context);
    }

    public MIAPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
