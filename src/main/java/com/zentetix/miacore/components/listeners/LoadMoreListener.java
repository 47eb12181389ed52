package com.zentetix.miacore.components.listeners;

import android.view.View;

import org.json.JSONObject;

/**
 * What a list gives its load-more child (MIALoadMoreComponent): the list's view, whether it is
 * scrolled to its end, whether there is a next page, and the request to load it.
 */
public interface LoadMoreListener {

    View onLoadMoreTargetRequested();

    boolean hasReachedBottom();

    boolean needsLoadMore(JSONObject data);

    void onLoadMore();
}
