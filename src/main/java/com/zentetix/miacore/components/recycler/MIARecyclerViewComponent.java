package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.LoadMoreListener;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.listeners.SelectionListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.decoration.GridLayoutMarginDecoration;
import com.zentetix.miacore.components.recycler.queue.DataOperation;
import com.zentetix.miacore.components.recycler.queue.Queue;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.recycler.sections.MIAListSectionWrapper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list (or a grid, with args.columns, or args.rows for a horizontal one) of the rows it is given,
 * {data:[row, ...], next} or an array of rows, adapted by MIAListSectionWrapper (args.cell,
 * header, footer, has_multisection) and each drawn from its template (MIARecyclerViewAdapter).
 * Its children: a header row first (mia.recycler_view_header), a load-more footer row while
 * there is a next page (mia.load_more), a no-data view shown when it gets no rows
 * (mia.no_data_view) and row view models ("view_model"). With allow_selection (or
 * allow_multiple_selection) a tap selects a row; with editing_enabled a row swiped aside is pinned
 * and its remove button removes it.
 * <p>
 * Signals: s_item (the row tapped), s_index (its position), s_button ({tag, index, item} of an
 * action button tapped), s_selection (the selected rows), s_removed (the row removed), s_load_more
 * (the next page's link, when the load-more child asks for it). Receptors: r_data (rows, shown in
 * place of the current ones), r_more_data (the next page, added to them).
 */
@Signals({
        @Signal({"s_item", "onItem"}),
        @Signal({"s_index", "onIndex"}),
        @Signal({"s_button", "onButton"}),
        @Signal({"s_selection", "onSelection"}),
        @Signal({"s_removed", "onRemoved"}),
        @Signal({"s_load_more", "onLoadMore"})
})
@Receptors({
        @Receptor({"r_data", "receivedData"}),
        @Receptor({"r_more_data", "receivedMoreData"})
})
public class MIARecyclerViewComponent extends MIABaseComponent implements SelectionListener {

    private Queue queue;
    private MIARecyclerView recyclerView;
    private MIARecyclerViewLayoutManager layoutManager;
    private MIARecyclerViewAdapter adapter;
    private RecyclerView.Adapter wrappedAdapter;
    private MIAListSectionWrapper sectionWrapper;
    private MIARecyclerViewConfiguration configuration;
    /**
     * The adapted rows and their next link, without the header and footer rows.
     */
    private JSONObject rows;
    /**
     * The rows shown: header, rows, footer.
     */
    private JSONObject dataModel;
    private MIADataProvider headerProvider;
    private MIADataProvider footerProvider;
    private boolean loadingMore;
    private final ArrayList<JSONObject> selected = new ArrayList<>();

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        queue = new Queue();
        configuration = new MIARecyclerViewConfiguration(getContext(), getComponent());
        boolean vertical = configuration.getDirection() == MIARecyclerViewConfiguration.Direction.VERTICAL;
        int spanCount = Math.max(1, (int) (vertical ? configuration.getColumns() : configuration.getRows()));

        recyclerView = new MIARecyclerView(getActivity());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // edge insets are ordered top, left, bottom, right
        float[] insets = configuration.getEdgeInsets();
        recyclerView.setPadding((int) insets[1], (int) insets[0], (int) insets[3], (int) insets[2]);
        recyclerView.setClipToPadding(false);
        recyclerView.setDirection(configuration.getDirection());
        recyclerView.setTag("listView");

        sectionWrapper = new MIAListSectionWrapper(configuration);
        layoutManager = new MIARecyclerViewLayoutManager(getContext(), null, spanCount, vertical ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false);
        layoutManager.setCanScroll(configuration.isScrollingEnabled());
        boolean selection = configuration.isSelectionEnabled() || configuration.isMultiSelectionEnabled();
        adapter = new MIARecyclerViewAdapter(getActivity(), recyclerView, null, getComponent(), new MIAListDataExtractor(getComponent()), eventListener, getDispatcher(), selection ? this : null, 1, 1, configuration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridLayoutMarginDecoration(spanCount, (int) configuration.getInterItemSpacing(), (int) configuration.getInterLineSpacing()));

        if (configuration.isEditingEnabled()) {
            // Swiping a row aside pins it (MIARecyclerViewAdapter); the guard keeps the list from
            // scrolling while a swipe animates.
            RecyclerViewTouchActionGuardManager guard = new RecyclerViewTouchActionGuardManager();
            guard.setInterceptVerticalScrollingWhileAnimationRunning(true);
            guard.setEnabled(true);
            RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();
            wrappedAdapter = swipeManager.createWrappedAdapter(adapter);
            DefaultItemAnimator animator = new DefaultItemAnimator();
            animator.setSupportsChangeAnimations(false);
            recyclerView.setItemAnimator(animator);
            recyclerView.setAdapter(wrappedAdapter);
            guard.attachRecyclerView(recyclerView);
            swipeManager.attachRecyclerView(recyclerView);
        } else {
            recyclerView.setAdapter(adapter);
        }

        styleComponent(recyclerView);
        return recyclerView;
    }

    @Override
    public void onFirstTimeVisible() {
        super.onFirstTimeVisible();
        float[] insets = configuration.getEdgeInsets();
        adapter.setGrid_item_width((recyclerView.getWidth() - insets[1] - insets[3] - (configuration.getColumns() - 1) * configuration.getInterItemSpacing()) / configuration.getColumns());
        adapter.setGrid_item_height((recyclerView.getHeight() - insets[0] - insets[2] - (configuration.getRows() - 1) * configuration.getInterLineSpacing()) / configuration.getRows());
        adapter.notifyDataSetChanged();
        componentIsReady();
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        super.onDestroyView();
    }

    /**
     * The children's messages: the load-more child asks for its listener and gives its footer
     * row's provider, the header child gives its row's provider.
     */
    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        if (!(message instanceof MessageModel)) return null;
        MessageModel request = (MessageModel) message;
        String event = request.getTrigger_event();
        if (event.equalsIgnoreCase("loadMoreCallbackRequest") && recyclerView != null) {
            // The load-more child takes the list's adapter as a MIARecyclerViewAdapter when it gets
            // the listener, so a swipe-wrapped adapter is set back only after.
            if (wrappedAdapter != null) recyclerView.setAdapter(adapter);
            getDispatcher().dispatchMessageToAllChilds(getComponent(), new MessageModel(null, loadMoreListener, "loadMoreCallbackResponse"));
            if (wrappedAdapter != null) recyclerView.setAdapter(wrappedAdapter);
        } else if (event.equalsIgnoreCase("loadMoreDataProvider") && request.getExtra_info() instanceof MIADataProvider) {
            footerProvider = (MIADataProvider) request.getExtra_info();
            display();
        } else if (event.equalsIgnoreCase("listHeaderDataProvider") && request.getExtra_info() instanceof MIADataProvider) {
            headerProvider = (MIADataProvider) request.getExtra_info();
            display();
        }
        return null;
    }

    /**
     * Shows these rows in place of the current ones; null shows none.
     */
    public void setDataExternally(JSONArray data) {
        receivedData(data);
    }

    private void receivedData(final Object object) {
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                return adapt(object);
            }

            @Override
            public void onComplete(JSONObject result) {
                rows = result;
                selected.clear();
                onRowsChanged();
            }
        });
    }

    private void receivedMoreData(final Object object) {
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                return merge(rows, adapt(object));
            }

            @Override
            public void onComplete(JSONObject result) {
                rows = result;
                onRowsChanged();
            }
        });
    }

    /**
     * The rows as the section wrapper adapts them: an object as it is, an array as {data: array};
     * null for anything else.
     */
    private JSONObject adapt(Object object) {
        JSONObject payload = null;
        try {
            payload = object instanceof JSONArray ? new JSONObject().put("data", object) : object instanceof JSONObject ? (JSONObject) object : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (payload == null) return null;
        try {
            return sectionWrapper.getAdaptedData(payload);
        } catch (Exception e) {
            return payload;
        }
    }

    /**
     * The current rows followed by those of the page that are not among them (by the comparison
     * key, for rows that have it), with the page's next link.
     */
    private JSONObject merge(JSONObject current, JSONObject page) {
        JSONObject merged = new JSONObject();
        JSONArray data = new JSONArray();
        JSONArray old = current != null ? current.optJSONArray("data") : null;
        for (int i = 0; old != null && i < old.length(); i++) data.put(old.opt(i));
        JSONArray more = page != null ? page.optJSONArray("data") : null;
        String key = configuration.getComparisonKey();
        for (int i = 0; more != null && i < more.length(); i++) {
            JSONObject row = more.optJSONObject(i);
            String id = row != null && key != null ? row.optString(key) : "";
            if (id.length() == 0 || !contains(data, key, id)) data.put(more.opt(i));
        }
        try {
            merged.put("data", data);
            if (hasNext(page)) merged.put("next", page.optString("next"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return merged;
    }

    private static boolean contains(JSONArray data, String key, String id) {
        for (int i = 0; i < data.length(); i++) {
            if (data.optJSONObject(i) != null && data.optJSONObject(i).optString(key).equals(id)) return true;
        }
        return false;
    }

    private static boolean hasNext(JSONObject rows) {
        String next = rows != null ? rows.optString("next") : "";
        return next.length() > 0 && !next.equalsIgnoreCase("EOF");
    }

    /**
     * New rows are in: shows them, tells the children (no data or not, paging unlocked, refresh
     * done).
     */
    private void onRowsChanged() {
        loadingMore = false;
        display();
        JSONArray data = rows != null ? rows.optJSONArray("data") : null;
        tellChildren(data == null || data.length() == 0 ? "showNoDataView" : "hideNoDataView");
        tellChildren("unlockLoadMore");
        tellChildren("pullToRefreshStopRefresh");
    }

    /**
     * Shows the header row, the rows and, while there is a next page, the footer row.
     */
    private void display() {
        JSONArray shown = new JSONArray();
        if (headerProvider != null) shown.put(auxiliaryRow(headerProvider));
        JSONArray data = rows != null ? rows.optJSONArray("data") : null;
        for (int i = 0; data != null && i < data.length(); i++) shown.put(data.opt(i));
        if (footerProvider != null && hasNext(rows)) shown.put(auxiliaryRow(footerProvider));
        dataModel = new JSONObject();
        try {
            dataModel.put("data", shown);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        layoutManager.setDataModel(dataModel);
        adapter.setDataModel(dataModel);
        adapter.notifyDataSetChanged();
    }

    /**
     * A header's or footer's row, with the template, bindings and styles of its provider.
     */
    private static JSONObject auxiliaryRow(MIADataProvider provider) {
        JSONObject row = provider.getDataByPosition(0);
        try {
            if (row != null && !row.has("attributeset")) row.put("attributeset", provider.getAttributeSet(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return row;
    }

    private void tellChildren(String event) {
        getDispatcher().dispatchMessageToAllChilds(getComponent(), new MessageModel(null, null, event));
    }

    @Override
    public void setItemChecked(View itemView, JSONObject item) {
        itemView.setActivated(selected.contains(item));
    }

    private final LoadMoreListener loadMoreListener = new LoadMoreListener() {
        @Override
        public View onLoadMoreTargetRequested() {
            return recyclerView;
        }

        @Override
        public boolean hasReachedBottom() {
            return recyclerView != null && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;
        }

        @Override
        public boolean needsLoadMore(JSONObject data) {
            return !loadingMore && hasNext(rows);
        }

        @Override
        public void onLoadMore() {
            if (needsLoadMore(null)) {
                loadingMore = true;
                tellChildren("lockLoadMore");
                fireSignal("onLoadMore", rows.optString("next"));
            }
        }
    };

    private final MIARecyclerEventListener eventListener = new MIARecyclerEventListener() {
        @Override
        public void onItemViewClicked(View v) {
            int position = recyclerView != null && v != null ? recyclerView.getChildAdapterPosition(v) : RecyclerView.NO_POSITION;
            if (position == RecyclerView.NO_POSITION) return;
            JSONObject item = dataModel.optJSONArray("data").optJSONObject(position);
            if ((configuration.isSelectionEnabled() || configuration.isMultiSelectionEnabled()) && item != null) {
                if (selected.contains(item)) {
                    selected.remove(item);
                } else {
                    if (!configuration.isMultiSelectionEnabled()) selected.clear();
                    selected.add(item);
                }
                adapter.notifyDataSetChanged();
                fireSignal("onSelection", new JSONArray(selected));
            }
            fireSignal("onItem", item);
            fireSignal("onIndex", position);
        }

        @Override
        public void onItemRemoved(int position) {
            if (recyclerView == null || position == RecyclerView.NO_POSITION) return;
            Object item = dataModel.optJSONArray("data").remove(position);
            JSONArray data = rows != null ? rows.optJSONArray("data") : null;
            for (int i = 0; data != null && i < data.length(); i++) {
                if (data.opt(i) == item) {
                    data.remove(i);
                    break;
                }
            }
            adapter.notifyItemRemoved(position);
            fireSignal("onRemoved", item);
        }

        @Override
        public void onItemPinned(int position, boolean toLeft) {
        }

        @Override
        public void onItemUnpinned(int position) {
        }

        @Override
        public void onActionItem(View v, int position) {
            if (recyclerView == null || position == RecyclerView.NO_POSITION) return;
            JSONObject data = new JSONObject();
            try {
                data.put("tag", v != null && v.getTag() != null ? v.getTag() : "");
                data.put("index", position);
                data.put("item", dataModel.optJSONArray("data").optJSONObject(position));
            } catch (JSONException e) {
                data = new JSONObject();
            }
            fireSignal("onButton", data);
        }
    };
}
