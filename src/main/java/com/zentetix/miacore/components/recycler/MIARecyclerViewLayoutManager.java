/*
 * A grid layout manager that makes header and load-more rows span the whole row and can have its
 * scrolling switched off. It keeps its own copy of the span count and the data model, and the
 * installed SpanSizeLookup reads both to size each position. The dataModel's "data" array must
 * stay aligned with adapter positions, so setDataModel has to be called whenever the displayed
 * data changes.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;

public class MIARecyclerViewLayoutManager extends GridLayoutManager {

    private JSONObject dataModel;
    /**
     * Kept in step by the setSpanCount override, because the span lookup reads this field and not
     * the superclass value.
     */
    private int spanCount;
    private boolean canScroll = true;

    public MIARecyclerViewLayoutManager(Context context, JSONObject dataModel, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        this.dataModel = dataModel;
        this.spanCount = spanCount;
        // The lookup is assigned from a field initializer, which runs before this constructor
        // body, so it is already set here.
        setSpanSizeLookup(spanSizeLookup);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    public void setDataModel(JSONObject dataModel) {
        this.dataModel = dataModel;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Predictive item animations are turned off for this manager.
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        // canScroll false blocks both axes; when it is true, the orientation alone decides, as in
        // GridLayoutManager.
        return super.canScrollHorizontally() && canScroll;
    }

    @Override
    public boolean canScrollVertically() {
        return super.canScrollVertically() && canScroll;
    }

    // Header and footer items take the full row
    private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int span = 1;
            // With spanCount 3, the header or load-more row gives a span of 3 and other items get 1;
            // with spanCount 1 every item spans 1. When spanCount is above 1, "data" must hold an
            // object at every position.
            if(position!=RecyclerView.NO_POSITION&&position>=0) {
                if (spanCount > 1) {
                    // Matching compares the item's "uniqueid" with the header marker, then with
                    // MIALoadMoreComponent's marker, ignoring case; any other id, or none, keeps
                    // the default span of 1.
                    if (dataModel.optJSONArray("data").optJSONObject(position).optString("uniqueid").equalsIgnoreCase(MIARecyclerViewHeaderComponent.unique_id)) {
                        span = spanCount;
                    } else if (dataModel.optJSONArray("data").optJSONObject(position).optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id)) {
                        span = spanCount;
                    }
                } else {
                    span = spanCount;
                }
            }
            return span;
        }
    };
}
