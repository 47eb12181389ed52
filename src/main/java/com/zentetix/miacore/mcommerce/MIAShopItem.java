package com.zentetix.miacore.mcommerce;

import org.json.JSONObject;

/**
 * One row of a cart, wrapping the server's item JSON; its id is the row's "uniqueid", the one
 * sent back to update or remove it.
 */
public class MIAShopItem {

    private final JSONObject item;

    public MIAShopItem(JSONObject item) {
        this.item = item;
    }

    /**
     * The wrapped JSON itself, not a copy: changes to it change the item.
     */
    public JSONObject getItem() {
        return item;
    }

    public String getItemID() {
        return item.optString("uniqueid");
    }

    /**
     * Whether itemID names this row; ids are hex, so case is ignored.
     */
    public boolean compareItemID(String itemID) {
        return getItemID().equalsIgnoreCase(itemID);
    }
}
