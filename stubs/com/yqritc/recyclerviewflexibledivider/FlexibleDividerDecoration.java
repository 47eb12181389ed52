package com.yqritc.recyclerviewflexibledivider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for the flexible divider library (not served by the registry): a list decoration that
 * leaves room for a divider after each row and paints it in one colour, as large as the size
 * provider says for that row.
 */
public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gives the divider's size, in pixels, after the row at a position.
     */
    public interface SizeProvider {
        int dividerSize(int position, RecyclerView parent);
    }

    protected final Paint paint;
    protected final SizeProvider sizeProvider;

    protected FlexibleDividerDecoration(int color, SizeProvider sizeProvider) {
        this.paint = new Paint();
        this.paint.setColor(color);
        this.sizeProvider = sizeProvider;
    }

    /**
     * The rectangle the divider after this child takes.
     */
    protected abstract Rect getDividerBound(int size, RecyclerView parent, View child);

    /**
     * Sets the room the divider takes after the child.
     */
    protected abstract void setItemOffsets(Rect outRect, int size);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        setItemOffsets(outRect, sizeProvider.dividerSize(position, parent));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            canvas.drawRect(getDividerBound(sizeProvider.dividerSize(position, parent), parent, child), paint);
        }
    }

    /**
     * Collects the colour and the size provider of a divider.
     */
    public abstract static class Builder<T extends Builder> {

        protected int color;
        protected SizeProvider sizeProvider;

        @SuppressWarnings("unchecked")
        public T color(int color) {
            this.color = color;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T sizeProvider(SizeProvider sizeProvider) {
            this.sizeProvider = sizeProvider;
            return (T) this;
        }
    }
}
