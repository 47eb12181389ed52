package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * A TabHost where tab selection, including TabHost's own click handling, only asks the listener.
 * The switch itself happens through setCurrentTabForced.
 */
public class MIATabHost extends TabHost {

    private OnBeforeTabChangedListener onBeforeTabChangedListener;

    public MIATabHost(final Context context) {
        this(context, null);
    }

    public MIATabHost(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only notifies the listener; the tab itself is not changed here.
     */
    @Override
    public void setCurrentTab(int index) {
        // With no listener set, the tab never changes.
        if (this.onBeforeTabChangedListener != null) {
            this.onBeforeTabChangedListener.onBeforeTabChanged(index);
        }
    }

    /**
     * Changes tab by position without notifying the listener.
     */
    public void setCurrentTabForced(int index) {
        super.setCurrentTab(index);
    }

    /**
     * Sets the listener for the tab.
     */
    public void setOnBeforeTabChangedListener(OnBeforeTabChangedListener onBeforeTabChangedListener) {
        this.onBeforeTabChangedListener = onBeforeTabChangedListener;
    }

    /**
     * The interface to implement for receiving the event.
     */
    interface OnBeforeTabChangedListener {
        /**
         * Receives the requested tab index.
         */
        public void onBeforeTabChanged(int tabId);
    }

}
