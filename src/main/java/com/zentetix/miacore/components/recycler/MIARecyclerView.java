/*
 * Extends RecyclerView with a fling-speed multiplier on the main scroll axis and switches that
 * turn horizontal or vertical scrolling off. fling scales the velocity on the axis chosen by
 * setDirection, the canScroll overrides report no scrolling on a disabled axis, and with both axes
 * disabled touch events are refused outright.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MIARecyclerView extends RecyclerView {

    private float flingSpeed = 0;
    private MIARecyclerViewConfiguration.Direction direction;
    private boolean horizontalScrollingEnabled = true;
    private boolean verticalScrollingEnabled = true;

    public MIARecyclerView(Context context) {
        this(context, null);
    }

    public MIARecyclerView(Context context,
                           AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MIARecyclerView(Context context,
                           AttributeSet attrs,
                           int defStyle) {
        super (context, attrs, defStyle);
        // The field starts at 0, but every constructor chain ends here and sets 1, so flings are
        // unscaled until setFlingSpeed is called.
        flingSpeed = 1;
    }

    public void setHorizontalScrollingEnabled(boolean horizontalScrollingEnabled) {
        this.horizontalScrollingEnabled = horizontalScrollingEnabled;
    }

    public void setVerticalScrollingEnabled(boolean verticalScrollingEnabled) {
        this.verticalScrollingEnabled = verticalScrollingEnabled;
    }

    float float_velocityX=0;
    float float_velocityY=0;
    @Override
    public boolean fling(int velocityX, int velocityY) {

        float_velocityX = velocityX;
        float_velocityY = velocityY;

        // Only HORIZONTAL scales X; a null or any other direction scales Y. Example: speed 0.5 and
        // velocityY 4000 give 2000, with X passed unchanged.
        if (direction == MIARecyclerViewConfiguration.Direction.HORIZONTAL) float_velocityX = velocityX * flingSpeed;
        else float_velocityY = velocityY * flingSpeed;

        // Casting back to int truncates toward zero, so 1333.5 becomes 1333.
        return super.fling((int)float_velocityX,(int)float_velocityY);
    }
    
    public void setDirection(MIARecyclerViewConfiguration.Direction direction) {
        this.direction = direction;
    }

    public void setFlingSpeed(float flingSpeed) {
        this.flingSpeed = flingSpeed;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return verticalScrollingEnabled && super.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return horizontalScrollingEnabled && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Returning false means neither this view nor its children handle the touch.
        if (!horizontalScrollingEnabled && !verticalScrollingEnabled) return false;
        return super.dispatchTouchEvent(e);
    }
}
