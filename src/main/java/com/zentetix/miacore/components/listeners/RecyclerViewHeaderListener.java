package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Gives the header row that a header component puts first in its list.
 */
public interface RecyclerViewHeaderListener {

    JSONObject onRecyclerViewHeaderTargetRequested();
}
