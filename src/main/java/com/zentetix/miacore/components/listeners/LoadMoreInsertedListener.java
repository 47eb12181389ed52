package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Gives the footer row that a load-more component adds at the end of its list.
 */
public interface LoadMoreInsertedListener {

    JSONObject notifyBottomViewInserted();
}
