/*
 * Adapts a JSON-backed list held by MIADataProvider into RecyclerView rows, and adds swipe-to-pin
 * through the advrecyclerview SwipeableItemAdapter contract. The constructor builds the provider,
 * creates the click listeners and collects the "view_model" uids from the component.
 * onCreateViewHolder inflates the view type as a layout and passes it through those view models in
 * order. onBindViewHolder sizes the row, sets up the pinned or unpinned buttons, binds data, view
 * models, template transform and selection, then resizes images. Swipes are resolved by two shared
 * result actions, reused for every row, which write or clear "pinned"/"pinnedTo" on the item JSON
 * and then notify the event listener.
 */
package com.zentetix.miacore.components.recycler;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToOrigin;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.listeners.SelectionListener;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.transformers.OptimusPrime;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The swipe manager of the advrecyclerview library calls onGetSwipeReactionType, onSwipeItem and
 * onSetSwipeBackground on this adapter because it implements SwipeableItemAdapter.
 */
public class MIARecyclerViewAdapter extends RecyclerView.Adapter<MIARecyclerViewAdapter.MIAViewHolder> implements SwipeableItemAdapter<MIARecyclerViewAdapter.MIAViewHolder> {
    private MIADataProvider dataProvider;
    /**
     * Pixel width used for "dynamic" cells in multi-column grids and for hero image sizing;
     * changing it through the setter does not notify the adapter, so it only takes effect on the
     * next bind.
     */
    private float grid_item_width;

    public void setGrid_item_width(float grid_item_width) {
        this.grid_item_width = grid_item_width;
    }

    public void setGrid_item_height(float grid_item_height) {
        this.grid_item_height = grid_item_height;
    }

    /**
     * Pixel height used for "dynamic" cell heights when the configuration has more than one row.
     */
    private float grid_item_height;
    private MIARecyclerViewConfiguration configuration;
    private View.OnClickListener itemViewOnClickListener;
    private View.OnClickListener removeViewOnClickListener;
    private View.OnClickListener actionViewOnClickListener;
    private View.OnClickListener unpinViewOnClickListener;
    /**
     * Both result actions are single shared instances; their holder, position and direction fields
     * are overwritten on each swipe or unpin-button click, so they describe only the most recent
     * one.
     */
    private PinResultAction pinResultAction;
    private UnpinResultAction unpinResultAction;
    private MIARecyclerEventListener miaRecyclerEventListener;
    private MIADispatcher messageDispatcher;
    private SelectionListener selectionListener;
    private RecyclerView recyclerView;
    /**
     * Filled in the constructor; the order matters because onCreateViewHolder passes each view
     * model the result of the previous one.
     */
    private ArrayList<String> viewModelUids;

    public MIARecyclerViewAdapter(final Activity activity, RecyclerView recyclerView, final JSONObject dataModel, JSONObject component, MIAListDataExtractor listDataExtractor, MIARecyclerEventListener recyclerEventListener, MIADispatcher dispatcher, SelectionListener _selectionListener, float item_width, float item_height, MIARecyclerViewConfiguration recyclerViewConfiguration) {

        // Stable ids come from dataProvider.getItemId, so that method must return an id that is
        // unique per item and unchanged across rebinds.
        setHasStableIds(true);

        this.recyclerView = recyclerView;
        miaRecyclerEventListener = recyclerEventListener;
        messageDispatcher = dispatcher;
        selectionListener = _selectionListener;
        grid_item_width = item_width;
        grid_item_height = item_height;
        configuration = recyclerViewConfiguration;

        itemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    miaRecyclerEventListener.onItemViewClicked(v);
                }
            }
        };

        // Handles the remove button shown on pinned rows and reports the row's adapter position to
        // the listener.
        removeViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    // The remove button sits two levels below the row's root view; the position
                    // lookup needs that root, which is a direct child of the RecyclerView.
                    View underView = (View) v.getParent().getParent();

                    // Despite the name, this holds the adapter position of the row, not a swipe
                    // result constant.
                    int swipeResult = recyclerView.getChildAdapterPosition(underView);
                    miaRecyclerEventListener.onItemRemoved(swipeResult);
                }
            }
        };

        actionViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    // The action button is a direct child of the row root, so a single getParent
                    // reaches the view whose position is looked up.
                    miaRecyclerEventListener.onActionItem(v, recyclerView.getChildAdapterPosition((View) v.getParent()));
                }
            }
        };

        unpinViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unpinning by button runs the shared action directly, without a swipe, using the
                // same two-level parent layout as the remove button, then ends it as a slide would.
                final View underView = (View) v.getParent().getParent();
                int position = recyclerView.getChildAdapterPosition(underView);
                // The listener reads unpinResultAction at click time, so it does not matter that
                // the field is assigned after this listener is created.
                unpinResultAction.setAdapter(MIARecyclerViewAdapter.this);
                unpinResultAction.setPosition(position);
                // Clears the pin keys on the item and calls notifyItemChanged, so the rebind
                // slides the row back to 0.
                unpinResultAction.onPerformAction();
                // Triggers the onSlideAnimationEnd override, which reports onItemUnpinned to the
                // event listener, the same callback a swipe-driven unpin gives.
                unpinResultAction.slideAnimationEnd();

            }
        };

        // Must run before anything reads dataProvider; getItemCount and binding rely on it.
        buildDataProvider(activity, dataModel, component, listDataExtractor);

        // Both actions start with NO_POSITION and no holder; onSwipeItem or the unpin button fill
        // in the real target before either action runs.
        pinResultAction = new PinResultAction(this, null, RecyclerView.NO_POSITION, false);
        unpinResultAction = new UnpinResultAction(this, RecyclerView.NO_POSITION);

        viewModelUids = new ArrayList<String>();

        // Example: components
        // [{name:"view_model",uid:7},{name:"label"},{name:"VIEW_MODEL",uid:"a"}] gives ["7","a"],
        // since the match ignores case; an entry without "uid" adds the string "null".
        if (component.optJSONArray("components") != null && component.optJSONArray("components").length() > 0) {
            for (int i = 0; i < component.optJSONArray("components").length(); i++) {
                JSONObject model = component.optJSONArray("components").optJSONObject(i);
                if (model != null && model.has("name") && model.optString("name") != null && model.optString("name").equalsIgnoreCase("view_model")) {
                    try {
                        viewModelUids.add("" + model.opt("uid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Package-private and called once from the constructor.
     */
    void buildDataProvider(Activity activity, JSONObject dataModel, JSONObject component, MIAListDataExtractor listDataExtractor) {
        dataProvider = new MIADataProvider(activity, dataModel, component, listDataExtractor, false);
    }

    @Override
    public int getItemCount() {
        int size = 0;
        try {
            // A missing model or missing "data" array throws here and is caught, so the count
            // falls back to 0.
            JSONArray array = dataProvider.getModel().optJSONArray("data");
            size = array.length();
        } catch (Exception ignored) {
        }
        return size;
    }

    @Override
    public long getItemId(int position) {
        return dataProvider.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The returned value is used directly as a layout resource id in onCreateViewHolder, so
        // the provider must return layout ids.
        return dataProvider.getItemViewType(position);
    }

    @Override
    public MIAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell;

        // If the layout exists but fails to parse, the message mentions "Binary XML file line #"
        // and errorinxml is shown; any other failure, such as an unknown id, shows cellnotfound.
        try {
            cell = LayoutInflater.from(dataProvider.getContext()).inflate(viewType, parent, false);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("Binary XML file line #")) {
                cell = LayoutInflater.from(dataProvider.getContext()).inflate(R.layout.errorinxml, parent, false);
            } else {
                cell = LayoutInflater.from(dataProvider.getContext()).inflate(R.layout.cellnotfound, parent, false);
            }
        }

        View vv = null;

        // With uids ["a","b"] this calls createViewModel(createViewModel(cell,"a"),"b"); if one
        // call returns null, the next one starts again from the inflated cell.
        for (String s : viewModelUids) {
            if (vv != null) {
                vv = dataProvider.createViewModel(vv, messageDispatcher, s);
            } else {
                vv = dataProvider.createViewModel(cell, messageDispatcher, s);
            }
        }

        // The click listener and the holder are attached to the outermost view the view models
        // returned.
        if (vv != null) {
            cell = vv;
        }

        cell.setOnClickListener(itemViewOnClickListener);
        // Only the two listed layouts get their under view removed or revealed; other view types
        // are left as inflated.
        setupUnderViewByLayoutId(R.layout.miabasictableviewcell, viewType, cell, vv);
        setupUnderViewByLayoutId(R.layout.miacompactnotification, viewType, cell, vv);

        MIAViewHolder miaViewHolder;

        if (vv != null) {
            miaViewHolder = new MIAViewHolder(vv);
        } else {
            miaViewHolder = new MIAViewHolder(cell);
        }

        return miaViewHolder;
    }

    @Override
    public void onBindViewHolder(MIAViewHolder miaViewHolder, int position) {

        JSONObject item = dataProvider.getDataByPosition(position);
        // Header and load-more rows are recognised by their "uniqueid" matching those components'
        // unique_id, and are sized differently from grid cells.
        setLayoutParams(miaViewHolder.view, item.optString("uniqueid", "").equalsIgnoreCase(MIARecyclerViewHeaderComponent.unique_id), item.optString("uniqueid", "").equalsIgnoreCase(MIALoadMoreComponent.unique_id), item);

        if (miaViewHolder.action != null) {
            miaViewHolder.action.setFocusable(true);
            miaViewHolder.action.setClickable(false);
            // On Android, setOnClickListener makes the view clickable again, so the
            // setClickable(false) just before it does not stop clicks.
            miaViewHolder.action.setOnClickListener(actionViewOnClickListener);
        }

        // Holders are recycled, so both branches must set every control: a holder last bound to a
        // pinned item may now show an unpinned one.
        if (isItemPinned(item)) {
            if (miaViewHolder.remove != null) {
                miaViewHolder.remove.setFocusable(true);
                miaViewHolder.remove.setClickable(false);
                miaViewHolder.remove.setOnClickListener(removeViewOnClickListener);
            }

            if (miaViewHolder.cancel != null) {
                miaViewHolder.cancel.setFocusable(true);
                miaViewHolder.cancel.setClickable(false);
                miaViewHolder.cancel.setOnClickListener(unpinViewOnClickListener);
            }

            // Keeps the swipeable container slid fully off screen on the side it was pinned to,
            // which leaves the under view with remove and cancel exposed; any "pinnedTo" value
            // other than "left" counts as right.
            miaViewHolder.setSwipeItemHorizontalSlideAmount(isItemPinnedToLeft(item) ? SwipeableItemConstants.OUTSIDE_OF_THE_WINDOW_LEFT : SwipeableItemConstants.OUTSIDE_OF_THE_WINDOW_RIGHT);
        } else {
            if (miaViewHolder.remove != null) {
                miaViewHolder.remove.setOnClickListener(null);
                miaViewHolder.remove.setClickable(false);
                miaViewHolder.remove.setFocusable(false);
            }

            if (miaViewHolder.cancel != null) {
                miaViewHolder.cancel.setOnClickListener(null);
                miaViewHolder.cancel.setClickable(false);
                miaViewHolder.cancel.setFocusable(false);
            }

            // Resets the slide so a recycled holder from a pinned row shows its content again.
            miaViewHolder.setSwipeItemHorizontalSlideAmount(0);
        }

        // Data is bound before view models, the template transform, selection and image resizing,
        // so each later step sees the earlier results.
        dataProvider.bindViewHolder(miaViewHolder.view, position);

        for (String s : viewModelUids) {
            dataProvider.bindViewModel(position, miaViewHolder.view, messageDispatcher, s);
        }

        OptimusPrime.getInstance().transform(dataProvider.getItemViewTemplate(position), miaViewHolder.view);

        if (selectionListener != null) {
            selectionListener.setItemChecked(miaViewHolder.view, item);
        }

        resizeImage(miaViewHolder.view, position, grid_item_width, grid_item_height, configuration.getColumns(), configuration.getRows());
    }

    /**
     * A per-item attributeset.layout_params replaces the configuration's cellSize entirely; if it
     * omits "width", the default becomes "match_parent", not the configured value. Unrecognised
     * definitions leave lp unchanged.
     */
    private void setLayoutParams(View view, boolean isHeader, boolean isFooter, JSONObject item) {
        // The cast requires the RecyclerView to use a GridLayoutManager; other layout managers
        // produce params of another class.
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        String widthDefinition = configuration.getCellSize().optString("width", "match_parent");
        String heightDefinition = configuration.getCellSize().optString("height", "wrap_content");

        if (item != null && item.optJSONObject("attributeset") != null && item.optJSONObject("attributeset").optJSONObject("layout_params") != null) {
            widthDefinition = item.optJSONObject("attributeset").optJSONObject("layout_params").optString("width", "match_parent");
            heightDefinition = item.optJSONObject("attributeset").optJSONObject("layout_params").optString("height", "wrap_content");
        }

        if (lp != null) {

            if (widthDefinition.equalsIgnoreCase("dynamic")) {
                // Example: "dynamic" width with 3 columns and grid_item_width 240.7 gives lp.width
                // 240; with 1 column, or on a header or footer, the row fills the parent.
                if (configuration.getColumns() != 1 && !isHeader && !isFooter) {
                    lp.width = (int) grid_item_width;
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } else if (widthDefinition.equalsIgnoreCase("wrap_content")) {
                if (configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL && !isHeader && !isFooter) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } else if (widthDefinition.equalsIgnoreCase("match_parent")) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            if (heightDefinition.equalsIgnoreCase("dynamic")) {
                if (!isHeader && !isFooter) {
                    // A single-row layout stretches dynamic cells to the parent's height; with
                    // several rows each cell gets the fixed grid height.
                    if (configuration.getRows() == 1) {
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        lp.height = (int) grid_item_height;
                    }
                } else {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } else if (heightDefinition.equalsIgnoreCase("wrap_content")) {
                // In a horizontal list "wrap_content" height becomes MATCH_PARENT so cells fill
                // the strip's height.
                if (configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL) {
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } else if (heightDefinition.equalsIgnoreCase("match_parent")) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        // A header or footer "height" is in dp and is converted to pixels: "48" at density 2.0
        // gives 96 px; a non-numeric value makes Float.parseFloat throw.
        if (lp != null && (isHeader || isFooter)) {
            if (item != null && item.has("height") && item.optString("height", null) != null) {
                float height = Float.parseFloat(item.optString("height", "0"));
                float scale = view.getContext().getResources().getDisplayMetrics().density;
                float pxHeight = height * scale;
                lp.height = (int) pxHeight;
            }
        }

        if (lp != null) {
            // Margins are cleared on every bind so recycled params don't keep earlier spacing.
            lp.setMargins(0, 0, 0, 0);
        }

        view.setLayoutParams(lp);
    }

    @Override
    public void onSetSwipeBackground(MIAViewHolder holder, int position, int type) {
    }

    /**
     * Pinned rows refuse all swipes, so the cancel button is the only way to unpin them; unpinned
     * rows can be swiped either way horizontally.
     */
    @Override
    public int onGetSwipeReactionType(MIAViewHolder holder, int position, int x, int y) {
        JSONObject item = dataProvider.getDataByPosition(position);
        return isItemPinned(item) ? SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY : SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    /**
     * Left or right results pin toward that side through the shared pin action; any other result,
     * including a cancelled swipe, goes to the unpin action, which reports onItemUnpinned even if
     * the row was not pinned.
     */
    @Override
    public SwipeResultAction onSwipeItem(MIAViewHolder holder, int position, int result) {

        SwipeResultAction swipeResultAction;

        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                // The direction is also stored on the holder because the pin action reports
                // viewHolder.toLeft when its slide ends.
                holder.toLeft = true;
                pinResultAction.setViewHolder(holder);
                pinResultAction.setPosition(position);
                pinResultAction.setLeft(holder.toLeft);
                swipeResultAction = pinResultAction;
                break;
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                holder.toLeft = false;
                pinResultAction.setViewHolder(holder);
                pinResultAction.setPosition(position);
                pinResultAction.setLeft(holder.toLeft);
                swipeResultAction = pinResultAction;
                break;
            default:
                unpinResultAction.setPosition(position);
                swipeResultAction = unpinResultAction;
                break;
        }

        return swipeResultAction;
    }

    /**
     * These setters forward to the provider without notifying the adapter; the caller must request
     * a refresh.
     */
    public void setActivity(Activity activity) {
        dataProvider.setContext(activity);
    }

    public void setComponent(JSONObject component) {
        dataProvider.setComponent(component);
    }

    public void setDataModel(JSONObject dataModel) {
        dataProvider.setModel(dataModel);
    }

    public MIADataProvider getDataProvider() {
        return dataProvider;
    }

    public MIARecyclerEventListener getMiaRecyclerEventListener() {
        return miaRecyclerEventListener;
    }

    /**
     * optString returns "" for a missing key, so an item without "pinned" is unpinned; the match
     * ignores case.
     */
    public static boolean isItemPinned(JSONObject item) {
        return item != null && item.optString("pinned") != null && item.optString("pinned").equalsIgnoreCase("yes");
    }

    public static boolean isItemPinnedToLeft(JSONObject item) {
        return item != null && isItemPinned(item) && item.optString("pinnedTo") != null && item.optString("pinnedTo").equalsIgnoreCase("left");
    }

    /**
     * Completes the swipe by moving the row off toward the swiped side; onPerformAction marks the
     * item pinned and rebinds it, and onSlideAnimationEnd informs the listener.
     */
    private static class PinResultAction extends SwipeResultActionMoveToSwipedDirection {
        private MIARecyclerViewAdapter adapter;
        private MIAViewHolder viewHolder;
        private int position;
        private boolean left;

        PinResultAction(MIARecyclerViewAdapter adapter, MIAViewHolder viewHolder, int position, boolean left) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
            this.left = left;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            Logger.onChannel(Channel.DEBUG, "### onPerformAction");

            try {
                // A null item or a JSONException from put is caught, but notifyItemChanged still
                // runs for the position.
                adapter.getDataProvider().getDataByPosition(position).put("pinned", "yes");
                adapter.getDataProvider().getDataByPosition(position).put("pinnedTo", left ? "left" : "right");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The rebind applies the new pinned state through onBindViewHolder: buttons enabled,
            // slide amount fixed off screen.
            adapter.notifyItemChanged(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            Logger.onChannel(Channel.DEBUG, "### onSlideAnimationEnd");
            super.onSlideAnimationEnd();

            if (adapter.getMiaRecyclerEventListener() != null) {
                // Uses the holder set by onSwipeItem, so this action must not end before
                // onSwipeItem has given it a holder.
                adapter.getMiaRecyclerEventListener().onItemPinned(position, viewHolder.toLeft);
            }
        }

        public void setAdapter(MIARecyclerViewAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setLeft(boolean left) {
            this.left = left;
        }
    }

    /**
     * Moves the row back to its origin; runs after a non-left/right swipe result or from the
     * cancel button.
     */
    private static class UnpinResultAction extends SwipeResultActionMoveToOrigin {
        private MIARecyclerViewAdapter adapter;
        private int position;

        UnpinResultAction(MIARecyclerViewAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            Logger.onChannel(Channel.DEBUG, "### onPerformAction");
            try {
                // Removing both keys makes isItemPinned and isItemPinnedToLeft false on the next
                // bind.
                adapter.getDataProvider().getDataByPosition(position).remove("pinned");
                adapter.getDataProvider().getDataByPosition(position).remove("pinnedTo");
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.notifyItemChanged(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            Logger.onChannel(Channel.DEBUG, "### onSlideAnimationEnd");
            super.onSlideAnimationEnd();
            if (adapter.getMiaRecyclerEventListener() != null) {
                adapter.getMiaRecyclerEventListener().onItemUnpinned(position);
            }
        }

        public void setAdapter(MIARecyclerViewAdapter adapter) {
            this.adapter = adapter;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Looks up the optional remove, cancel and action controls once per holder; layouts without
     * them leave the fields null, which onBindViewHolder checks.
     */
    class MIAViewHolder extends AbstractSwipeableItemViewHolder {
        public View view;
        public View remove;
        public View cancel;
        public View action;

        boolean toLeft;

        MIAViewHolder(View v) {
            super(v);
            view = v;
            remove = view.findViewById(R.id.remove);
            cancel = view.findViewById(R.id.cancel);
            action = view.findViewById(R.id.actionButton);
            toLeft = false;

            setMaxLeftSwipeAmount(-1f);
            setMaxRightSwipeAmount(1f);
        }

        @Override
        public View getSwipeableContainerView() {
            // Layouts must contain R.id.swipeableView for swiping and the pinned slide amount to
            // move anything.
            return view.findViewById(R.id.swipeableView);
        }

    }

    /**
     * When editing is disabled the under view is removed, otherwise it is made visible; because vv
     * equals cell whenever vv exists, both blocks act on the same view, and when vv is null its
     * block throws and is ignored.
     */
    private void setupUnderViewByLayoutId(int layoutId, int viewType, View cell, View vv) {
        if (viewType == layoutId && !configuration.isEditingEnabled()) {
            try {
                ((ViewGroup) vv).removeView(vv.findViewById(R.id.underView));
            } catch (Exception ignored) {
            }

            try {
                ((ViewGroup) cell).removeView(cell.findViewById(R.id.underView));
            } catch (Exception ignored) {
            }
        } else if (viewType == layoutId) {
            try {
                vv.findViewById(R.id.underView).setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }

            try {
                cell.findViewById(R.id.underView).setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only the "miaheropromotions" template with an R.id.imageView is resized; the image's parent
     * must be a RelativeLayout for the cast.
     */
    private void resizeImage(View view, int position, float grid_item_width, float grid_item_height, float columns, float rows) {
        if (view == null) return;
        if (position == RecyclerView.NO_POSITION) return;
        String template = dataProvider.getItemViewTemplate(position);
        if (template == null) return;
        if (template.length() == 0) return;
        if (template.equalsIgnoreCase("")) return;

        View myImageView = view.findViewById(R.id.imageView);

        if (myImageView != null) {

            if (template.equalsIgnoreCase("miaheropromotions")) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) myImageView.getLayoutParams();
                layoutParams.width = (int) grid_item_width;
                // Height is six eighths of the width, a 4:3 ratio: width 400 gives height 300.
                layoutParams.height = (int) (((grid_item_width / 8) * 6));
                myImageView.setLayoutParams(layoutParams);
            }
        }
    }
}
