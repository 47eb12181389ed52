package com.zentetix.miacore.mcommerce.controller;

import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;

/**
 * The events of the cart screen's rows (MIACartActivity): those of any list's rows, and a tap on
 * a row's + or − button.
 */
public interface MIACartRecyclerEventListener extends MIARecyclerEventListener {

    void onItemIncrement(int position);

    void onItemDecrement(int position);
}
