/*
 * Gives each grid cell its offsets: getItemOffsets finds the cell's adapter position and span
 * index, then MarginDelegate turns them, with the item count, the grid's orientation and whether
 * it is reversed, into outRect.
 */
package com.zentetix.miacore.components.recycler.decoration;

import android.graphics.Rect;
import android.support.annotation.Px;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the cells of a grid list: itemSpacing between the cells of a line, lineSpacing between
 * lines (MarginDelegate), from the cell's span and the grid's orientation.
 */
public class GridLayoutMarginDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final MarginDelegate delegate;

    public GridLayoutMarginDecoration(int spanCount, @Px int itemSpacing, @Px int lineSpacing) {
        this.spanCount = spanCount;
        delegate = new MarginDelegate(spanCount, itemSpacing, lineSpacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The span index comes from the grid's layout params when the view has them, else it is
        // taken as position modulo spanCount, e.g. position 7 with 3 spans gives span 1.
        int spanCurrent = view.getLayoutParams() instanceof GridLayoutManager.LayoutParams
                ? ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex() : position % spanCount;
        // The cast requires the list to be laid out by a GridLayoutManager; any other manager
        // throws ClassCastException.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        delegate.calculateMargin(outRect, position, spanCurrent, state.getItemCount(), layoutManager.getOrientation(), layoutManager.getReverseLayout());
    }
}
