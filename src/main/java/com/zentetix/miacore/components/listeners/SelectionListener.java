package com.zentetix.miacore.components.listeners;

import android.view.View;

import org.json.JSONObject;

/**
 * Marks a list row's view as selected or not when the row is bound.
 */
public interface SelectionListener {

    void setItemChecked(View itemView, JSONObject item);
}
