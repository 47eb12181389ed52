package com.zentetix.miacore.mcommerce.interfaces;

import org.json.JSONObject;

/**
 * Called when a shop server call ends, with its error (null on success), its reply and whether it
 * succeeded.
 */
public interface ShopAPICallEndBlock {
    void onCallback(Object error, JSONObject data, boolean success);
}
