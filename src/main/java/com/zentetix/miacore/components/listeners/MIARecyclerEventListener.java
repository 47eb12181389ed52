package com.zentetix.miacore.components.listeners;

import android.view.View;

/**
 * The events of a list's rows (MIARecyclerViewAdapter): a tap on a row or on its action button,
 * and in edit mode a row pinned, unpinned or removed.
 */
public interface MIARecyclerEventListener {

    void onItemViewClicked(View v);

    void onItemRemoved(int position);

    void onItemPinned(int position, boolean toLeft);

    void onItemUnpinned(int position);

    void onActionItem(View v, int position);
}
