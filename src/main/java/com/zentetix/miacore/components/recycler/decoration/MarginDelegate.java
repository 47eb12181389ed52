package com.zentetix.miacore.components.recycler.decoration;

import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.Px;
import android.support.v7.widget.RecyclerView;

/**
 * Delegate for calculating margin
 */
class MarginDelegate {
    private final int spanCount;
    private final int itemSpacing;
    private final int lineSpacing;

    /**
     * Constructor
     *
     * @param spanCount   the spancount of layout manager
     * @param itemSpacing item spacing of collection view
     * @param lineSpacing line spacing of collection view
     */
    MarginDelegate(int spanCount, @Px int itemSpacing, @Px int lineSpacing) {
        this.spanCount = spanCount;
        this.itemSpacing = itemSpacing;
        this.lineSpacing = lineSpacing;
    }

    /**
     * Calculate the margin
     *
     * @param outRect       The item rect
     * @param position      The item position
     * @param spanCurrent   The current span index
     * @param itemCount     The number of items
     * @param orientation   The orientation of layout manager (0 horizontal, 1 vertical)
     * @param isInverse     Is the layout inverted
     */
    void calculateMargin(Rect outRect, int position, int spanCurrent, int itemCount, @IntRange(from = 0,to = 1) int orientation, boolean isInverse) {
        if (orientation == RecyclerView.VERTICAL) {
            // Splits itemSpacing across spans so every item gives up the same width and adjacent
            // gaps add up to itemSpacing. Spacing 12 with 3 spans gives left/right of 0/8, 4/4 and
            // 8/0. spanCount must be non-zero.
            outRect.left = itemSpacing * spanCurrent / spanCount;
            outRect.right = itemSpacing - (spanCurrent + 1) * itemSpacing / spanCount;
            if (isInverse) {
                // Positions below spanCount form the first line and get no line spacing. Inverted
                // layouts put the spacing on the far edge instead.
                if (position >= spanCount) {
                    outRect.bottom = lineSpacing;
                }
            } else {
                if (position >= spanCount) {
                    outRect.top = lineSpacing;
                }
            }
        } else if (orientation == RecyclerView.HORIZONTAL) {
            outRect.top = lineSpacing * spanCurrent / spanCount;
            outRect.bottom = lineSpacing - (spanCurrent + 1) * lineSpacing / spanCount;
            if (isInverse) {
                if (position >= spanCount) {
                    outRect.right = itemSpacing;
                }
            } else {
                if (position >= spanCount) {
                    outRect.left = itemSpacing;
                }
            }
        }

    }

}
