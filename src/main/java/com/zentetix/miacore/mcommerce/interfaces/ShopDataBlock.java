package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopItem;

/**
 * Called when an item has been added, changed or removed, with the item and its cart.
 */
public interface ShopDataBlock {
    void onCallback(Object error, boolean success, MIAShopItem shopItem, MIAShopCart cart);
}
