/*
 * Builds a horizontal bar of tappable items from the component's "args" JSON, using the keys
 * items, enable_separators, icon_position and on_missing_item_data. makeJunctionableAtRuntime
 * registers one signal and six receptors per item id. onCreateView later builds the ActionBarItem
 * list that those receptors search by id, so a receptor call only has an effect once the view
 * exists. Each item keeps a stored state that picks its title and icon text by state-suffixed keys
 * and drives its styling. A tap fires a signal named by the item's id, carrying whatever context
 * the plain-id receptor last delivered.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment component with its own UI; the receptors registered here reach the inner
 * ActionBarItem objects only through getActionBarItemById.
 */
public class MIAActionBarComponent extends MIABaseComponent {

    /**
     * Null until onCreateView runs; getActionBarItemById checks for null, so receptors that fire
     * earlier do nothing.
     */
    private ArrayList<ActionBarItem> items;

    /**
     * All three options are read in onCreateView before any ActionBarItem is built, because the
     * item constructor and setContext read icon_position and on_missing_item_data.
     */
    private boolean enable_separators = false;
    private String  icon_position = "top";
    /**
     * Only the value "hide", in any case, changes behaviour: it hides an item whose context is
     * null.
     */
    private String  on_missing_item_data = "";

    /**
     * Kept as a field so setContext can recompute the weight sum after an item's visibility
     * changes.
     */
    private LinearLayout root;

    /**
     * Joins an item id and a state suffix into a receptor name, e.g. id "save" gives
     * "save:error_on".
     */
    private static final String separator = ":";

    // *********************************************************************************************
    // ** INJECTIONS *******************************************************************************
    // *********************************************************************************************

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        super.makeJunctionableAtRuntime(objectInstance);

        JSONArray items;
        try {
            // If args or items is missing, the null result throws on the next line and the catch
            // below ends registration with nothing added.
            items = getComponent().optJSONObject("args").optJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if(item==null) continue;
                final String  id = item.optString("id");
                if(id==null) continue;

                // The signal is named by the id; ActionBarItem's click listener fires it through
                // fireSignal with the item's stored context.
                runtimeSignals.add(
                        new Signal.Runtime(
                                id,
                                id
                        )
                );

                // The receptor named by the bare id stores the received object as the item's
                // context, which travels with the click signal and decides visibility under
                // "hide".
                runtimeReceptors.add(
                        new Receptor.Runtime(
                                id,
                                id,
                                onUidRequested(),
                                new Receptor.Runtime.Impl() {
                                    @Override public void call(Object object) {
                                        // The item is looked up when the receptor is called rather
                                        // than at registration, because the items list is filled
                                        // later in onCreateView.
                                        ActionBarItem actionBarItem = getActionBarItemById(id);
                                        if(actionBarItem!=null) actionBarItem.setContext(object);
                                    }
                                }
                        )
                );

                // Each of the five "_on" receptors works the same way: a non-null object switches
                // the item to that state, and null returns it to NORMAL. For example,
                // "save:error_on" with true shows ERROR, and with null shows NORMAL.
                runtimeReceptors.add(
                        new Receptor.Runtime(
                                id + separator + "success_on",
                                id + separator + "success_on",
                                onUidRequested(),
                                new Receptor.Runtime.Impl() {
                                    @Override public void call(Object object) {
                                        ActionBarItem actionBarItem = getActionBarItemById(id);
                                        if(actionBarItem!=null)
                                            actionBarItem.setMIAUIKitState(
                                                    (object!=null) ? MIAUIKitViewState.SUCCESS : MIAUIKitViewState.NORMAL,
                                                    item
                                            );
                                    }
                                }
                        )
                );

                runtimeReceptors.add(
                        new Receptor.Runtime(
                                id + separator + "warning_on",
                                id + separator + "warning_on",
                                onUidRequested(),
                                new Receptor.Runtime.Impl() {
                                    @Override public void call(Object object) {
                                        ActionBarItem actionBarItem = getActionBarItemById(id);
                                        if(actionBarItem!=null)
                                            actionBarItem.setMIAUIKitState(
                                                    (object!=null) ? MIAUIKitViewState.WARNING : MIAUIKitViewState.NORMAL,
                                                    item
                                            );
                                    }
                                }
                        )
                );

                runtimeReceptors.add(
                        new Receptor.Runtime(
                                id + separator + "error_on",
                                id + separator + "error_on",
                                onUidRequested(),
                                new Receptor.Runtime.Impl() {
                                    @Override public void call(Object object) {
                                        ActionBarItem actionBarItem = getActionBarItemById(id);
                                        if(actionBarItem!=null)
                                            actionBarItem.setMIAUIKitState(
                                                    (object!=null) ? MIAUIKitViewState.ERROR : MIAUIKitViewState.NORMAL,
                                                    item
                                            );
                                    }
                                }
                        )
                );

                runtimeReceptors.add(
                        new Receptor.Runtime(
                                id + separator + "selected_on",
                                id + separator + "selected_on",
                                onUidRequested(),
                                new Receptor.Runtime.Impl() {
                                    @Override public void call(Object object) {
                                        ActionBarItem actionBarItem = getActionBarItemById(id);
                                        if(actionBarItem!=null)
                                            actionBarItem.setMIAUIKitState(
                                                    (object!=null) ? MIAUIKitViewState.SELECTED : MIAUIKitViewState.NORMAL,
                                                    item
                                            );
                                    }
                                }
                        )
                );

                runtimeReceptors.add(
                        new Receptor.Runtime(
                                id + separator + "disabled_on",
                                id + separator + "disabled_on",
                                onUidRequested(),
                                new Receptor.Runtime.Impl() {
                                    @Override public void call(Object object) {
                                        ActionBarItem actionBarItem = getActionBarItemById(id);
                                        if(actionBarItem!=null)
                                            actionBarItem.setMIAUIKitState(
                                                    (object!=null) ? MIAUIKitViewState.DISABLED : MIAUIKitViewState.NORMAL,
                                                    item
                                            );
                                    }
                                }
                        )
                );
            }
        } catch (Exception e) {
            // An exception stops the loop, so the items before the failing one keep their
            // junctions and the rest get none.
            e.printStackTrace();
        }
    }

    // *********************************************************************************************
    // ** LIFE CYCLE *******************************************************************************
    // *********************************************************************************************

    @Override public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root spans the full width, wraps its height and centres its children.
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(rootParams);

        try {
            // A missing args object throws here and the catch falls back to false.
            enable_separators = getComponent().optJSONObject("args").optBoolean("enable_separators");
        } catch (Exception e) {
            enable_separators = false;
        }

        try {
            icon_position = getComponent().optJSONObject("args").optString("icon_position");
            // optString returns an empty string for a missing key, so an absent value becomes
            // "top". "bottom" stacks the title above the icon. "right" and any unrecognised value
            // place the title before the icon in a row.
            if(icon_position==null || icon_position.equalsIgnoreCase("")) icon_position = "top";
        } catch (Exception e) {
            icon_position = "top";
        }

        try {
            on_missing_item_data = getComponent().optJSONObject("args").optString("on_missing_item_data");
        } catch (Exception e) {
            on_missing_item_data = "";
        }

        try {
            items = new ArrayList<>();
            // Any exception while building, including one from a non-object entry, empties the
            // whole list, so the bar then shows no items.
            JSONArray aux = getComponent().optJSONObject("args").optJSONArray("items");
            for (int i = 0; i < aux.length(); i++) items.add(
                    new ActionBarItem(
                            aux.optJSONObject(i)
                    )
            );
        } catch (Exception e) {
            items = new ArrayList<>();
        }

        // The weight sum equals the count of items shown (setContext recounts it) and each item has
        // weight 1, so items share the width equally. Separators have weight 0 and keep their fixed
        // width.
        root.setWeightSum(items.size());
        for (int i = 0; i < items.size(); i++) {
            root.addView(items.get(i).getView());
            // Separators go only between items: with three items and separators on, the order is
            // item, separator, item, separator, item.
            if(i < items.size()-1 && enable_separators) root.addView(getSeparatorView());

            // Sets the initial text from the state-specific keys and applies the NORMAL style
            // rules to each item.
            items.get(i).setMIAUIKitState(
                    MIAUIKitViewState.NORMAL,
                    items.get(i).item
            );
        }

        Styler.applyStyleFromState(
                getContext(),
                root,
                getRules(),
                MIAUIKitViewState.NORMAL,
                MIAUIKitViewState.NORMAL
        );

        return root;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is reported only after the view exists.
        componentIsReady();
    }

    @Override public void onComponentsReady() { super.onComponentsReady(); }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) { return null; }

    // *********************************************************************************************
    // ** RECEPTORS ********************************************************************************
    // *********************************************************************************************

    @Override public void setMIAUIKitState(MIAUIKitViewState state, Object data) { super.setMIAUIKitState(state, data); }

    private View getSeparatorView() {
        View separator = new View(getContext());
        // The width is about one density-independent pixel, truncated and never below one pixel.
        // Density 2.75 gives 2 px and density 0.75 gives 1 px.
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams((int) Math.max(getResources().getDisplayMetrics().density, 1), LinearLayout.LayoutParams.MATCH_PARENT);
        separatorParams.gravity = Gravity.CENTER;
        separatorParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        separatorParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        separator.setLayoutParams(separatorParams);

        return separator;
    }

    private ActionBarItem getActionBarItemById(String id) {
        if(items!=null) for(ActionBarItem item : items) {
            // Ids match without regard to case; when ids repeat, the first item in the list wins.
            if (item!=null && item.getId() != null && item.getId().equalsIgnoreCase(id)) return item;
        }
        return null;
    }

    // *********************************************************************************************
    // ** CLASS ************************************************************************************
    // *********************************************************************************************

    class ActionBarItem {
        /**
         * Inner class, so it reads the outer icon_position, on_missing_item_data, items, root and
         * getRules.
         */
        View                view;
        TextView            title;
        TextView            icon;
        JSONObject          item;
        String              id;
        /**
         * True between ACTION_DOWN and the end of the gesture.
         */
        private boolean     isTouching;
        Object              itemContext;
        /**
         * The last non-highlighted state. It is restored when a touch ends, so a press never
         * overwrites it.
         */
        MIAUIKitViewState   state;

        ActionBarItem(JSONObject item) {
            this.id = item.optString("id");
            this.item = item;
            this.isTouching = false;
            this.itemContext = null;
            this.state = MIAUIKitViewState.NORMAL;

            RelativeLayout container = new RelativeLayout(MIAActionBarComponent.this.getContext());
            // The container is tagged with the item id.
            container.setTag(item.optString("id"));
            // Zero width plus weight 1 makes the items split the root's width in proportion to the
            // weight sum.
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.weight = 1;
            containerParams.gravity = Gravity.CENTER;
            container.setLayoutParams(containerParams);
            container.setGravity(Gravity.CENTER);
            // View.setForeground exists only from API 23 (M), so older devices get no ripple.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) container.setForeground(getResources().getDrawable(R.drawable.default_ripple));
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press shows HIGHLIGHTED without changing the stored state.
                    if (event.getAction()==MotionEvent.ACTION_DOWN) {
                        isTouching = true;
                        setMIAUIKitState(MIAUIKitViewState.HIGHLIGHTED, item);
                    } else if (event.getAction()==MotionEvent.ACTION_MOVE && isTouching) {
                        isTouching = true;
                    } else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_OUTSIDE) {
                        isTouching = false;
                        // Ending the gesture in any of these ways redraws the stored state.
                        setMIAUIKitState(state, item);
                    }

                    // Returning false leaves the event unconsumed, so the click listener below
                    // still receives the tap.
                    return false;
                }
            });
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isTouching = false;
                    setMIAUIKitState(state, item);
                    // The signal name comes from the JSON id, not from the id field, which setId
                    // can change.
                    fireSignal(item.optString("id"), itemContext);
                }
            });

            LinearLayout inner = new LinearLayout(MIAActionBarComponent.this.getContext());
            // Vertical when the icon is above or below the title, horizontal otherwise.
            inner.setOrientation((icon_position.equalsIgnoreCase("top") || icon_position.equalsIgnoreCase("bottom")) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            inner.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            inner.setLayoutParams(innerParams);
            inner.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin));
            container.addView(inner);

            title = new TextView(MIAActionBarComponent.this.getContext());
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER;
            title.setLayoutParams(titleParams);
            title.setGravity(Gravity.CENTER);
            title.setLines(1);
            title.setMaxLines(1);
            title.setTextColor(Color.RED);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setText(item.optString("title_text"));
            title.setTag("title_text");
            // Only the title's side facing the icon gets tiny padding; for example, "left" pads
            // the title's left edge.
            title.setPadding(
                    (icon_position.equalsIgnoreCase("left")) ? getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) : 0,
                    0,
                    (icon_position.equalsIgnoreCase("right")) ? getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) : 0,
                    0
            );
            title.setIncludeFontPadding(false);

            icon = new TextView(MIAActionBarComponent.this.getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.gravity = Gravity.CENTER;
            icon.setLayoutParams(iconParams);
            icon.setGravity(Gravity.CENTER);
            icon.setLines(1);
            icon.setMaxLines(1);
            icon.setTextColor(Color.RED);
            icon.setBackgroundColor(Color.TRANSPARENT);
            icon.setText(item.optString("icon_text"));
            icon.setTag("icon_text");
            icon.setIncludeFontPadding(false);

            // Icon first for "left" and "top", title first for all other values.
            inner.addView((icon_position.equalsIgnoreCase("left") || icon_position.equalsIgnoreCase("top")) ? icon : title);
            inner.addView((icon_position.equalsIgnoreCase("left") || icon_position.equalsIgnoreCase("top")) ? title : icon);

            view = container;
        }

        public View getView() { return view; }

        public void setContext(Object context) {
            itemContext = context;

            // With "hide", a null context hides the item; with any other value, or with a non-null
            // context, the item is shown.
            if(itemContext==null && (on_missing_item_data != null && on_missing_item_data.equalsIgnoreCase("hide"))) {
                view.setVisibility(View.GONE);
            } else if (itemContext==null && (on_missing_item_data != null && on_missing_item_data.equalsIgnoreCase("show"))) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            // The shown items share the whole width.
            int shown = 0;
            // Hidden items drop out of the count: with four items and one hidden, the weight sum
            // becomes 3, so each shown item takes a third of the width.
            for (ActionBarItem other : items) if (other.getView().getVisibility() != View.GONE) shown++;
            root.setWeightSum(shown);
        }
        public Object getContext() { return itemContext; }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        private void setMIAUIKitState(MIAUIKitViewState state, JSONObject item) {
            // HIGHLIGHTED is never stored, so releasing the press returns to the previous state.
            if(state!=MIAUIKitViewState.HIGHLIGHTED) this.state = state;

            // Text is resolved from the stored state, so a press changes only the styling and not
            // the text.
            title.setText(getDataForState(item, "title_text", this.state, MIAUIKitViewState.NORMAL));
            icon.setText(getDataForState(item, "icon_text", this.state, MIAUIKitViewState.NORMAL));

            // Styling uses the requested state. While highlighted, the last argument passes the
            // stored state; otherwise it passes NORMAL.
            Styler.applyStyleFromState(
                    view.getContext(),
                    view,
                    getRules(),
                    state,
                    (state==MIAUIKitViewState.HIGHLIGHTED) ? this.state : MIAUIKitViewState.NORMAL
            );
        }

        /**
         * Key lookup falls back in order. For key "title_text" in ERROR, it tries
         * "title_text_error", then "title_text_normal", then "title_text", and gets an empty
         * string if none exists.
         */
        private String getDataForState(JSONObject item, String key, MIAUIKitViewState state, MIAUIKitViewState defaultState) {
            String ret;
            if(item.has(key + "_" + state.toString().toLowerCase())) {
                ret = item.optString(key + "_" + state.toString().toLowerCase());
            } else if (item.has(key + "_" + defaultState.toString().toLowerCase())) {
                ret = item.optString(key + "_" + defaultState.toString().toLowerCase());
            } else {
                ret = item.optString(key);
            }
            return ret;
        }
    }
}
