package com.zentetix.miacore.mcommerce;

/**
 * A named place in the cart service that holds one cart (the app uses "testChannel"); it has no
 * cart until one is created for it.
 */
public class MIAShopCartChannel {

    private MIAShopCart cart;

    public MIAShopCart getCart() {
        return cart;
    }

    public void setCart(MIAShopCart cart) {
        this.cart = cart;
    }
}
