/*
 * Provides a non-visual component that adds a "load more" footer to a parent's recycler list and
 * tells the parent's listener when more data should be fetched. On create it builds a data
 * provider holding one footer item tagged with unique_id; once all components are ready it asks
 * the parent for a LoadMoreListener and hands the parent that provider. When the listener arrives
 * in a loadMoreCallbackResponse message, the component watches the listener's MIARecyclerView for
 * idle scrolls and for children attaching or detaching at the last position. Two flags gate these
 * triggers and the parent sets or clears them with lockLoadMore, unlockLoadMore and
 * buildLoadMoreItem messages.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.LoadMoreInsertedListener;
import com.zentetix.miacore.components.listeners.LoadMoreListener;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIALoadMoreComponent extends MIABaseComponent {

    /**
     * Marks the footer item in the list data; the watchers compare the last item's uniqueid
     * against it, ignoring case.
     */
    public static final String unique_id = "321654";
    public static final String title = "load_more_item";
    public static final String type = "footer";

    /**
     * Blocks the attach trigger and enables the detach unlock; set by lockLoadMore, cleared by
     * unlockLoadMore or when the footer is still last as a child detaches.
     */
    private boolean locked = false;
    /**
     * Blocks every trigger; set when an idle scroll starts a load and by lockLoadMore, cleared by
     * buildLoadMoreItem and unlockLoadMore.
     */
    private boolean loading = false;
    private MIADataProvider dataProvider;
    private LoadMoreListener loadMoreListener;

    @Override
    public boolean hasUI() { return false; }

    /**
     * When creating, retain this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the fragment keeps the flags, provider and listener across configuration
        // changes.
        setRetainInstance(true);

        JSONArray bindings = new JSONArray();
        JSONObject binding = new JSONObject();
        try {
            binding.put("template", "load_more_footer");
            binding.put("name", "load_more");
            bindings.put(binding);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        JSONArray data_ = new JSONArray();
        JSONObject dataModel = new JSONObject();

        // The listener field is set by its initializer when the object is constructed, so it is
        // usable here; the data array holds just the footer item.
        data_.put(loadMoreInsertedListener.notifyBottomViewInserted());
        try {
            dataModel.put("data", data_);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        try {
            dataModel.put("bindings", bindings);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // The provider gets the same bindings array as the model, tying the footer item to the
        // load_more_footer template.
        dataProvider = new MIADataProvider(getActivity(), dataModel, bindings, getComponent(), null, true);

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

        // #1 Request a callback object from the parent

        MessageModel callbackRequest = new MessageModel();
        callbackRequest.setTrigger_event("loadMoreCallbackRequest");
        // The parent is expected to answer with a loadMoreCallbackResponse carrying its
        // LoadMoreListener, which onMessageReceived stores and wires up.
        getDispatcher().dispatchMessage(onParentUidRequested(), callbackRequest);

        // #2 Hand our data provider to the parent

        MessageModel loadMoreDataProvider = new MessageModel();
        loadMoreDataProvider.setTrigger_event("loadMoreDataProvider");
        loadMoreDataProvider.setExtra_info(dataProvider);
        getDispatcher().dispatchMessage(onParentUidRequested(), loadMoreDataProvider, MIADispatcher.Options.FORCE_ARRIVAL);
    }

    @Override
    public Object onMessageReceived(final String uid, final String name, Object data) {

        MessageModel messageModel = new MessageModel();

        // Any other payload is replaced by an empty model, so the event checks below always run on
        // a MessageModel.
        if (data instanceof MessageModel) {
            messageModel = (MessageModel)data;
        }

        final String event = messageModel.getTrigger_event();
        if (event.compareToIgnoreCase("loadMoreCallbackResponse") == 0) {

            if (messageModel.getExtra_info() instanceof LoadMoreListener) {

                loadMoreListener = (LoadMoreListener) messageModel.getExtra_info();

                // Watchers are added only when the listener's target is an MIARecyclerView;
                // otherwise the listener is kept for targetHasReachedBottom alone. Each response
                // adds a new pair of listeners to the target.
                if (loadMoreListener.onLoadMoreTargetRequested() instanceof MIARecyclerView) {

                    final MIARecyclerView target = (MIARecyclerView) loadMoreListener.onLoadMoreTargetRequested();
                    final MIARecyclerViewAdapter adapter = (MIARecyclerViewAdapter) target.getAdapter();
                    final MIARecyclerViewLayoutManager layoutManager = (MIARecyclerViewLayoutManager) target.getLayoutManager();

                    target.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // Only a scroll that has come to rest checks for the bottom, so a
                            // fling leads to one check when it stops.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                targetHasReachedBottom();
                            }
                        }
                    });

                    target.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {

                        @Override
                        public void onChildViewAttachedToWindow(View view) {
                            if ( !loading ) {
                                if (!locked) {
                                    if (layoutManager != null && adapter != null && adapter.getItemCount() > 0) {

                                        // Example: with 21 items and item 20 the last visible, 20
                                        // == 21 - 1, so item 20's uniqueid is read from the
                                        // provider model's data array.
                                        int lastItemPos = layoutManager.findLastVisibleItemPosition();

                                        int size = target.getAdapter().getItemCount();

                                        if ( lastItemPos == (size-1) ) {

                                            //// Verify if is last position and contains our uid
                                            String id="";
                                            try {

                                                // Any null along this chain throws; the catch leaves
                                                // id empty, which never equals unique_id, so nothing
                                                // is triggered.
                                                id = adapter.getDataProvider().getModel().optJSONArray("data").optJSONObject(lastItemPos).optString("uniqueid");

                                            } catch (Exception e) {

                                                e.printStackTrace();
                                            }

                                            if (id != null) {
                                                boolean isLoadMore = id.equalsIgnoreCase(unique_id);
                                                // This path calls onLoadMore without setting loading
                                                // or locked; only targetHasReachedBottom and the
                                                // parent's messages change those flags.
                                                if (isLoadMore) {

                                                    //// Call Load More
                                                    loadMoreListener.onLoadMore();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onChildViewDetachedFromWindow(View view) {
                            if ( !loading ) {

                                // Unlocking needs the lock set with no load running, and the
                                // footer still being the last visible item when a child detaches.
                                if ( locked ) {

                                    if (layoutManager != null && adapter != null) {

                                        int lastItemPos = layoutManager.findLastVisibleItemPosition();

                                        int size = target.getAdapter().getItemCount();

                                        if ( lastItemPos == (size-1) ) {

                                            //// Verify if is last position and contains our uid

                                            String id="";
                                            try {

                                                id = adapter.getDataProvider().getModel().optJSONArray("data").optJSONObject(lastItemPos).optString("uniqueid");

                                            } catch (Exception e) {

                                                e.printStackTrace();
                                            }

                                            if (id != null) {
                                                boolean isLoadMore = id.equalsIgnoreCase(unique_id);
                                                if (isLoadMore) {

                                                    //// unlock load more
                                                    locked = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });

                }
            }
        } else if (event.compareToIgnoreCase("buildLoadMoreItem") == 0) {
            // Clearing loading lets the scroll and attach triggers fire again; the component
            // itself goes back in the response's extra info.
            loading = false;

            MessageModel response = new MessageModel();
            response.setExtra_info(this);
            //// send this component back to caller
            return response;

        } else if (event.compareToIgnoreCase("unlockLoadMore") == 0) {
            // Clears both flags, so every trigger is active again.
            locked = false;
            loading = false;

        }else if (event.compareToIgnoreCase("lockLoadMore") == 0) {
            // Sets both flags, so both listener paths and targetHasReachedBottom stop.
            locked = true;
            loading = true;
        }

        return null;
    }

    private LoadMoreInsertedListener loadMoreInsertedListener = new LoadMoreInsertedListener() {

        @Override
        public JSONObject notifyBottomViewInserted() {

            // The footer item carries unique_id, title and type, the fields the list data uses to
            // recognise it.
            JSONObject item = new JSONObject();
            try {
                item.put("uniqueid", unique_id);
                item.put("title", title);
                item.put("type", type);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return item;
        }
    };

    private void targetHasReachedBottom() {

        // Needs the parent's listener and no load in progress; the listener then decides whether
        // the bottom is reached and whether more data exists.
        if (loadMoreListener != null && !loading) {
            if (loadMoreListener.hasReachedBottom()) {
                boolean hasMoreData = loadMoreListener.needsLoadMore(null);
                if (hasMoreData) {
                    // Set before onLoadMore so later idle scrolls are ignored until
                    // buildLoadMoreItem or unlockLoadMore clears it.
                    loading = true;
                    loadMoreListener.onLoadMore();
                }
            }
        }
    }

    public LoadMoreInsertedListener getLoadMoreInsertedListener() {
        return loadMoreInsertedListener;
    }
}
