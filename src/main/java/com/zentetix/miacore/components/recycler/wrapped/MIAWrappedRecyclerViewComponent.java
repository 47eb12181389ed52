/*
 * Displays a JSON list as a single-column, non-scrolling RecyclerView component and turns taps on
 * its items into signals. onCreateView builds the configuration, forces its defaults and wires
 * together a view, layout manager, adapter and margin decoration. onFirstTimeVisible then measures
 * the view, sizes the cells and queues the first refresh before reporting the component ready.
 * Data handed to receivedData is normalized and adapted through the Queue, and notifyDataChanged
 * stores the result in the shared dataModel field, the layout manager and the adapter, from which
 * the click callbacks read items back by adapter position.
 */
package com.zentetix.miacore.components.recycler.wrapped;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewAdapter;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.components.recycler.MIARecyclerViewLayoutManager;
import com.zentetix.miacore.components.recycler.decoration.GridLayoutMarginDecoration;
import com.zentetix.miacore.components.recycler.queue.DataOperation;
import com.zentetix.miacore.components.recycler.queue.Queue;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.recycler.sections.MIAListSectionWrapper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signal names onItem, onIndex and onButton are the ones fireSignal uses in the click
 * listener, and the receptor pairs r_data with receivedData.
 */
@Signals({@Signal({"s_button", "onButton"}),
@Signal({"s_item", "onItem"}),
        @Signal({"s_index", "onIndex"})})
@Receptors({@Receptor({"r_data", "receivedData"})})
public class MIAWrappedRecyclerViewComponent extends MIABaseComponent {


    // Carries both data operations in this class: the first-visibility refresh and each
    // receivedData call go through it, and in both cases the operation's onComplete is what calls
    // notifyDataChanged.
    private Queue queue;

    private MIARecyclerView recyclerView;
    private MIARecyclerViewLayoutManager miaRecyclerViewLayoutManager;
    private MIARecyclerViewAdapter miaRecyclerViewAdapter;
    private MIAListSectionWrapper miaListSectionWrapper;
    // Current list model, whose "data" array is what click positions index into; notifyDataChanged
    // hands this same object to the layout manager and the adapter.
    private JSONObject dataModel;
    private MIARecyclerViewConfiguration configuration;
    // Counter for the fallback ids assigned in checkItemID; onCreateView resets it to 0.
    private int integerUniqueId = 0;

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }

    @Override
    public Object onMessageReceived(String event, String junction, Object data) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        integerUniqueId = 0;

        queue = new Queue();
        configuration = new MIARecyclerViewConfiguration(getContext(), getComponent());

        // Must run before the configuration is read below. It forces a single column, zero rows
        // and no scrolling, whatever the configuration was built with.
        setDefaults();

        recyclerView = new MIARecyclerView(getActivity());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // edge insets are ordered top, left, bottom, right
        recyclerView.setPadding((int) configuration.getEdgeInsets()[1], (int) configuration.getEdgeInsets()[0], (int) configuration.getEdgeInsets()[3], (int) configuration.getEdgeInsets()[2]);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLongClickable(false);
        recyclerView.setClipToPadding(false);
        recyclerView.setDirection(configuration.getDirection());
        recyclerView.setTag("listView");

        miaListSectionWrapper = new MIAListSectionWrapper(configuration);

        // Receives the current model, which stays null until notifyDataChanged has stored one.
        miaRecyclerViewLayoutManager = new MIARecyclerViewLayoutManager(getContext(), dataModel, (int) configuration.getColumns(), RecyclerView.VERTICAL, false);
        miaRecyclerViewLayoutManager.setCanScroll(configuration.isScrollingEnabled());


        // The cell size hints are built from the inherited width and height fields as they stand
        // now; onFirstTimeVisible replaces them with the measured size of the view.
        miaRecyclerViewAdapter = new MIARecyclerViewAdapter(getActivity(), recyclerView, dataModel, getComponent(), new MIAListDataExtractor(getComponent()), miaRecyclerEventListener, getDispatcher() ,null, 1 + width / configuration.getColumns(), 1 + height / configuration.getRows(), configuration);
        recyclerView.setLayoutManager(miaRecyclerViewLayoutManager);
        recyclerView.setAdapter(miaRecyclerViewAdapter);
        recyclerView.addItemDecoration(new GridLayoutMarginDecoration((int)configuration.getColumns(), (int)configuration.getInterItemSpacing(), (int) configuration.getInterLineSpacing()));


        styleComponent(recyclerView);

        return (recyclerView != null) ? recyclerView : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onFirstTimeVisible() {
        super.onFirstTimeVisible();

        // Real sizes exist only after layout, so width and height are taken from the view here
        // rather than in onCreateView.
        width = recyclerView.getWidth();
        height = recyclerView.getHeight();

        // Usable width split across the columns: with a width of 1080, left and right insets of 16
        // each and one column, (1080 - 16 - 16 - 0 * spacing) / 1 = 1048. Item height is left to
        // wrap content.
        float GRID_ITEM_WIDTH = (width - configuration.getEdgeInsets()[1] - configuration.getEdgeInsets()[3] - (configuration.getColumns() - 1 )*configuration.getInterItemSpacing())/configuration.getColumns();
        float GRID_ITEM_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;

        miaRecyclerViewAdapter.setGrid_item_width(GRID_ITEM_WIDTH);
        miaRecyclerViewAdapter.setGrid_item_height(GRID_ITEM_HEIGHT);

        // The work step does nothing; onComplete only re-applies the existing dataModel, so the
        // adapter redraws with the cell width set above.
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {

                return null;
            }

            @Override
            public void onComplete(JSONObject result) {
                notifyDataChanged(dataModel);
            }
        });



        componentIsReady();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and animator releases them from the view, and nulling recyclerView
        // makes the click listener and notifyDataChanged skip view work for callbacks that arrive
        // after destruction.
        if(recyclerView != null){
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private MIARecyclerEventListener miaRecyclerEventListener = new MIARecyclerEventListener() {
        @Override
        public void onItemViewClicked(View v) {

            if (recyclerView == null){
                return;
            }
            if(v != null) {
                // Maps the tapped view to its adapter position; NO_POSITION, for a view that is
                // not bound, fires nothing.
                int position = recyclerView.getChildAdapterPosition(v);

                if(position != RecyclerView.NO_POSITION){
                    // optJSONObject gives null for a position past the end of the array or for a
                    // non-object entry, so onItem can carry null; onItem always fires before
                    // onIndex.
                    JSONObject item = dataModel.optJSONArray("data").optJSONObject(position);
                    fireSignal("onItem", item);
                    fireSignal("onIndex", position);
                }
            }
        }

        @Override
        public void onItemRemoved(int position) {
            //not implemented
        }

        @Override
        public void onItemPinned(int position, boolean state) {
            //not implemented
        }

        @Override
        public void onItemUnpinned(int position) {
            //not implemented
        }

        @Override
        public void onActionItem(View v, int position) {


            // The same guard as onItemViewClicked: no view or no position means no onButton
            // signal.
            if (recyclerView == null || position == RecyclerView.NO_POSITION)
                return;

            JSONObject item = dataModel.optJSONArray("data").optJSONObject(position);

            JSONObject data = new JSONObject();
            try {
                // A null view sends an empty string as its tag.
                data.put("tag", (v != null) ? v.getTag() : "");
                data.put("index", position);
                data.put("item", item);
            } catch (JSONException e) {
                // If any put fails, the partly filled payload is replaced by an empty object, so
                // onButton still fires.
                data = new JSONObject();
            }

            fireSignal("onButton", data);
        }
    };

    // A null input, or anything other than a JSONObject or JSONArray, makes onWork return null,
    // which notifyDataChanged then stores, clearing the list. A bare array is wrapped as {"data":
    // array} and has its ids normalized by checkItemID, while a JSONObject goes straight to
    // changeDataModel without that step.
    private void receivedData(final Object object){
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                if(object == null)
                    return null;

                JSONObject dataToUse = null;

                if (object instanceof JSONObject) {
                    dataToUse = changeDataModel((JSONObject) object);
                } else if (object instanceof JSONArray) {
                    JSONObject fakeDataModel = new JSONObject();

                    try {
                        fakeDataModel.put("data", object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkItemID.evaluate(fakeDataModel);
                    dataToUse = changeDataModel(fakeDataModel);
                }

                return dataToUse;
            }

            @Override
            public void onComplete(JSONObject result) {
                notifyDataChanged(result);
            }
        });

    }

    // The parameter shadows the field, so nothing here writes the component's dataModel; the field
    // changes only in notifyDataChanged. Child components are first told to stop any
    // pull-to-refresh, with failures only printed, and the model is then passed through the
    // section wrapper; if adaptation throws, the unadapted input is returned.
    private JSONObject changeDataModel(JSONObject dataModel){

        try {
            MessageModel stopRefresh = new MessageModel();
            stopRefresh.setTrigger_event("pullToRefreshStopRefresh");
            getDispatcher().dispatchMessageToAllChilds(getComponent(), stopRefresh);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final JSONObject prevDataModel = dataModel;

        try {
            dataModel = miaListSectionWrapper.getAdaptedData(dataModel);
        } catch (Exception e) {
            dataModel = prevDataModel;
        }

        return dataModel;
    }

    // The view is refreshed through this component's own adapter when it exists, otherwise through
    // whatever adapter the view holds. With no view, nothing is redrawn, but the model is still
    // kept for later use.
    private void notifyDataChanged(JSONObject data){

        dataModel = data;
        if(miaRecyclerViewLayoutManager!= null) {
            miaRecyclerViewLayoutManager.setDataModel(data);
        }
        if (miaRecyclerViewAdapter != null) {
            miaRecyclerViewAdapter.setDataModel(data);
        }
        if (recyclerView != null && miaRecyclerViewAdapter != null) {
            finalizeNotify(miaRecyclerViewAdapter);
        } else if (recyclerView != null && recyclerView.getAdapter() != null) {
            finalizeNotify(recyclerView.getAdapter());
        }

    }

    // Callers make sure recyclerView is non-null. The adapter is set on the view again before
    // notifyDataSetChanged, so the view is bound to it even if it had been detached.
    private void finalizeNotify(RecyclerView.Adapter adapter) {

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    // Overrides whatever the configuration read from the component: one vertical, non-scrolling,
    // non-editable column with no selection, paging, bounce, indicators, header, footer, cell size
    // or navbar links. Does nothing if configuration is null.
    private void setDefaults() {
        if (configuration != null) {
            configuration.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);
            configuration.setPagingEnabled(false);
            configuration.setEditingEnabled(false);
            configuration.setColumns(1);
            configuration.setRows(0);
            configuration.setScrollingEnabled(false);
            configuration.setSelectionEnabled(false);
            configuration.setMultiSelectionEnabled(false);
            configuration.setMultiSectionsEnabled(false);
            configuration.setDirectionalLockEnabled(false);
            configuration.setBounceVerticalEnabled(false);
            configuration.setBounceHorizontalEnabled(false);
            configuration.setVerticalScrollIndicatorEnabled(false);
            configuration.setHorizontalScrollIndicatorEnabled(false);
            configuration.setCellSize(new JSONObject());
            configuration.setHeader(new JSONObject());
            configuration.setFooter(new JSONObject());
            configuration.setNavbarComponentId(null);
            configuration.setNavbarEditButtonToggleId(null);
        }
    }


    // Normalizes row ids in place in the "data" array, keyed by configuration.getComparisonKey().
    // A row lacking that key gets the string value of its "uniqid", and if that put throws, a
    // counter string from integerUniqueId is tried instead; rows with neither key, and non-object
    // entries, are left as they are. Returns false only for a null object or one without a "data"
    // array, and receivedData ignores the result.
    private final Predicate<JSONObject> checkItemID = new Predicate<JSONObject>() {
        @Override
        public boolean evaluate(JSONObject object) {

            boolean items = true;

            if (object == null || object.optJSONArray("data") == null) {
                items = false;
            } else {
                // The array is read again on every pass because a removal replaces "data" with a
                // new array.
                for (int itemIndex = 0; itemIndex < object.optJSONArray("data").length(); itemIndex++) {
                    JSONObject row = object.optJSONArray("data").optJSONObject(itemIndex);
                    if (row != null) {
                        if (!row.has(configuration.getComparisonKey())) {
                            if (row.has("uniqid")) {
                                try {
                                    row.put(configuration.getComparisonKey(), row.optString("uniqid"));
                                } catch (JSONException jsone) {
                                    try {
                                        // add unique id key at row
                                        row.put(configuration.getComparisonKey(), "" + integerUniqueId);
                                        integerUniqueId++;
                                    } catch (JSONException jsone2) {
                                        jsone2.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // A row whose key is present but empty is dropped, and itemIndex steps
                            // back so the row shifted into its slot is checked next. Taking "id"
                            // as the key, for [{id:"a"},{id:""},{id:"b"}] index 1 is removed,
                            // itemIndex goes back to 0, and the next pass at 1 visits {id:"b"}.
                            if (row.optString(configuration.getComparisonKey()) == null || row.optString(configuration.getComparisonKey()).equalsIgnoreCase("")) {
                                // remove row
                                try {
                                    object.put("data", JSONUtils.removeFromJSONArray(object.optJSONArray("data"), itemIndex));
                                    itemIndex--;
                                } catch (JSONException jsone2) {
                                    jsone2.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            return items;

        }
    };
}
