package com.zentetix.miacore.mcommerce.interfaces;

/**
 * Hears the cart's item count after it changes (the navbar's cart badge).
 */
public interface OnCartUpdated {
    void onCartItemsCountChanged(int count);
}
