package com.zentetix.miacore.components.viewmodels;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list row's view model: what a list's "view_model" child (MIAViewModelComponent) adds to each
 * row's view, when the view is made (createView) and each time a row is shown in it (bindView).
 * Subclasses need a constructor without arguments.
 */
public abstract class MIABaseViewModel {

    /**
     * The row's view, changed or wrapped: options and settings are the view model's own args.
     */
    public View createView(View item_view, JSONObject mOptions, JSONObject mSettings) {
        return item_view;
    }

    /**
     * Shows the row's data in its view; styles and bindings are the view model's own args.
     */
    public void bindView(View view, JSONObject mOptions, JSONObject mData, JSONArray styles, JSONArray bindings) {
    }
}
