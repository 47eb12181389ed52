package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopCart;

/**
 * Called when a cart has been created or read from the server.
 */
public interface ShopCartBlock {
    void onCallback(MIAShopCart cart, Object error, boolean success);
}
