package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopItem;

import org.json.JSONObject;

/**
 * Called when a remote cart action on an item ends, with the item concerned and the server's
 * cart data.
 */
public interface ShopActionEndBlockWithData {
    void onCallback(Object error, boolean success, MIAShopItem shopItem, JSONObject shopData);
}
