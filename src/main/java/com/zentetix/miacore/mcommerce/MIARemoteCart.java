package com.zentetix.miacore.mcommerce;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopActionEndBlockWithData;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che definisce cartID ed endpoint del carrello remoto
 * */

public class MIARemoteCart {

    /**
     * Set only by the constructor. Every request reads the user and session ids from it, so it
     * must not be null.
     */
    private MIAShopCartID cartID;
    private String endpoint;
    private boolean updateQty;
    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * Carrello remoto definito dall'endpoint desiderato
     * */
    public MIARemoteCart(final String endpoint, final MIAShopCartID cartID){

       this.endpoint = endpoint;
       this.cartID = cartID;
    }
    //------------------------------------------------------------------------------------------------------------------------------
    public void emptyCartWithCompletion(final ShopAPICallEndBlock shopAPICallEndBlock) {

        final JSONObject mutArgs = new JSONObject();
        JSONObject params = new JSONObject();

        // A JSONException here is only printed. The request is still sent with whatever keys were
        // set before it.
        try {
            params.put("userid", this.cartID.getUserID());
            params.put("session_id", this.cartID.getSessionID());
            params.put("task", "emptycart");
        } catch (JSONException je){
            je.printStackTrace();
        }

        try {
            mutArgs.put("method", "POST");
            mutArgs.put("endpoint", this.endpoint);
            mutArgs.put("params", params);
        } catch (JSONException je){
            je.printStackTrace();
        }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
        // The first block always reports success with no error, and the second always reports
        // failure with no data, whatever flag the API call passes.
        miaShopAPICall.performApiCallWithArgs(mutArgs,
                new ShopAPICallEndBlock() {
                    @Override
                    public void onCallback(Object error, JSONObject data, boolean success) {

                        if(shopAPICallEndBlock != null)
                            shopAPICallEndBlock.onCallback(null, data, true);
                    }
                },
                new ShopAPICallEndBlock() {
                    @Override
                    public void onCallback(Object error, JSONObject data, boolean success) {

                        if(shopAPICallEndBlock != null)
                            shopAPICallEndBlock.onCallback(error, null, false);
                    }
                });
    }
    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * Scarica da remoto il contenuto del carrello
     * */
    public void updateCartFromRemote(final ShopAPICallEndBlock shopAPICallEndBlock) {

        final JSONObject mutArgs = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            params.put("userid", this.cartID.getUserID());
            params.put("session_id", this.cartID.getSessionID());
        } catch (JSONException je){
            je.printStackTrace();
        }

        try {
            mutArgs.put("method", "GET");
            mutArgs.put("endpoint", this.endpoint);
            mutArgs.put("params", params);
        } catch (JSONException je){
            je.printStackTrace();
        }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
        // Same mapping as in emptyCartWithCompletion: the first block always reports success, the
        // second always failure.
        miaShopAPICall.performApiCallWithArgs(mutArgs,
                new ShopAPICallEndBlock() {
                    @Override
                    public void onCallback(Object error, JSONObject data, boolean success) {

                        if(shopAPICallEndBlock != null)
                            shopAPICallEndBlock.onCallback(null, data, true);
                    }
                },
                new ShopAPICallEndBlock() {
                    @Override
                    public void onCallback(Object error, JSONObject data, boolean success) {

                        if(shopAPICallEndBlock != null)
                            shopAPICallEndBlock.onCallback(error, null, false);
                    }
                });
    }
    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * Aggiunge la quantità di un item al carrello da remoto (separata dal processo di update del carrello stesso)
     * - product_info è un JSONObject generico da dove pescare le chiavi che vogliamo (nota che necessita della uniqueid)
     * - qty è un int per indicare la quantità di prodotti legati a quell'item
     * - extra_params sono parametri aggiuntivi opzionali
     * La mutArgs passata alla api è composta così:
     * <method: "GET/POST....", endpoint: "endpoint da utilizzare", params: "parametri (chiave=valore)">
     * */
    public void addRemoteItem(final JSONObject product_info, int qty, JSONObject extra_params, final ShopActionEndBlockWithData shopActionEndBlockWithData){

        // Without a uniqueid no request is made, and the callback is told of failure at once with
        // no error.
        if (product_info != null && product_info.opt("uniqueid") != null) {

            final JSONObject mutArgs = new JSONObject();

            //Prendiamo i parametri extra
            JSONObject params;
            // extra_params is modified in place. The standard keys below are written into the
            // caller's object and override any extra keys with the same name.
            if (extra_params != null)
                params = extra_params;
            else
                params = new JSONObject();

            //Parametri standard
            try {
                params.put("userid", this.cartID.getUserID());
                params.put("productid", product_info.opt("uniqueid"));   //key: "productid", value: "item uid"
                params.put("session_id", this.cartID.getSessionID());                           //key: "session_id"
                params.put("task", "add");

                // For example, qty 0 or -2 is sent as 1, and qty 3 is sent as 3.
                if (qty <= 0) {    //key: "qty", value: "numero di qty da aggiungere, default a 1 se fa un numero <= zero"
                    params.put("qty", 1);
                } else {
                    params.put("qty", qty);
                }

                // updateQty defaults to false, so this flag is sent only after setUpdateQty(true).
                if (this.updateQty) {  //key: "force_qty_increase", value: "se vuoi incrementare la qty del prodotto quando già presente"  (legata al bool interno)
                    params.put("force_qty_increase", 1);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            try {
                mutArgs.put("method", "POST");
                mutArgs.put("endpoint", this.endpoint);
                mutArgs.put("params", params);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
            miaShopAPICall.performApiCallWithArgs(mutArgs,
                    new ShopAPICallEndBlock() {
                        @Override
                        public void onCallback(Object error, JSONObject data, boolean success) {

                            if (success) {
                                // A successful call without added_item is reported as a failure
                                // with no data.
                                if(data != null && data.opt("added_item") != null){

                                    //Creo un oggetto MIAShopItem
                                    MIAShopItem miaShopItem = null;

                                    // added_item may arrive as a JSONObject or, from Gson parsing,
                                    // as a LinkedTreeMap, which is converted to a JSONObject
                                    // first. Any other type leaves miaShopItem null while success
                                    // is still reported.
                                    if (data.opt("added_item") instanceof JSONObject){
                                        miaShopItem = new MIAShopItem((JSONObject)data.opt("added_item"));
                                    }

                                    else if (data.opt("added_item") instanceof LinkedTreeMap){
                                        miaShopItem = new MIAShopItem(JSONUtils.HashMapToJSONObject(HashMapUtils.linkedTreeMapToHashMap((LinkedTreeMap)data.opt("added_item"))));
                                    }

                                    if (shopActionEndBlockWithData != null){
                                        shopActionEndBlockWithData.onCallback(error, true, miaShopItem, data);
                                    }
                                }

                                else {
                                    if (shopActionEndBlockWithData != null)
                                        shopActionEndBlockWithData.onCallback(error, false, null, null);
                                }
                            }

                            else {
                                if (shopActionEndBlockWithData != null) {
                                    shopActionEndBlockWithData.onCallback(error, false, null, null);
                                }
                            }
                        }
                    },
                    new ShopAPICallEndBlock() {
                        @Override
                        public void onCallback(Object error, JSONObject data, boolean success) {

                            if (shopActionEndBlockWithData != null) {
                                // The error path forwards the call's own success flag and data but
                                // no item.
                                shopActionEndBlockWithData.onCallback(error, success, null, data);
                            }
                        }
                    });
        }

        else {
            if (shopActionEndBlockWithData != null) {
                shopActionEndBlockWithData.onCallback(null, false, null, null);
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * Rimuove liquantità di un item dal carrello da remoto (separata dal processo di update del carrello stesso)
     * - miaShopItem è la struttura dati associata ad un particolare prodotto messo nel carrello selezionato
     * La mutArgs passata alla api è composta così:
     * <method: "GET/POST....", endpoint: "endpoint da utilizzare", params: "parametri (chiave=valore)">
     * */
    public void removeRemoteItem(final MIAShopItem miaShopItem, final ShopActionEndBlockWithData shopActionEndBlockWithData) {

        final JSONObject mutArgs = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            params.put("userid", this.cartID.getUserID());
            // miaShopItem must not be null. Only JSONException is caught here, so an exception
            // from getItemID propagates to the caller.
            params.put("itemid", miaShopItem.getItemID());   //key: "itemid", value: epid
            params.put("session_id", this.cartID.getSessionID());   //key: "session_id"
            params.put("task", "remove");
        } catch (JSONException je){
            je.printStackTrace();
        }

        try {
            mutArgs.put("method", "POST");
            mutArgs.put("endpoint", this.endpoint);
            mutArgs.put("params", params);
        } catch (JSONException je){
            je.printStackTrace();
        }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
        miaShopAPICall.performApiCallWithArgs(mutArgs,
            new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object error, JSONObject data, boolean success) {

                    if(shopActionEndBlockWithData!= null)
                        shopActionEndBlockWithData.onCallback(error, success, miaShopItem, data);
                }
            },
            new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object error, JSONObject data, boolean success) {

                    // On failure only the error and the flag are passed back, never the item or
                    // the data.
                    if(shopActionEndBlockWithData!= null)
                        shopActionEndBlockWithData.onCallback(error, success, null, null);
                }
            });
    }
    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * Setta nel carrello remoto l'insieme di tutte le quantità esistenti di un certo item
     * - miaShopItem è la struttura dati associata ad un particolare prodotto messo nel carrello selezionato
     * - new_qty è quella indicata nel campo di input numerico
     * La mutArgs passata alla api è composta così:
     * <method: "GET/POST....", endpoint: "endpoint da utilizzare", params: "parametri (chiave=valore)">
     * */
    public void updateItem(final MIAShopItem miaShopItem, int new_qty, final ShopActionEndBlockWithData shopActionEndBlockWithData){

       final JSONObject mutArgs = new JSONObject();
       JSONObject params = new JSONObject();

       try {
           params.put("userid", this.cartID.getUserID());
           params.put("itemid", miaShopItem.getItemID());   //key: "itemid", value: epid
           params.put("session_id", this.cartID.getSessionID());   //key: "session_id"
           // new_qty is sent as given, with none of the clamping done in addRemoteItem, so a value
           // of 0 is sent as 0.
           params.put("qty", new_qty);   //key: "qty", value: nuova quantità
           params.put("task", "update");
       } catch (JSONException je){
           je.printStackTrace();
       }

       try {
           mutArgs.put("method", "POST");
           mutArgs.put("endpoint", this.endpoint);
           mutArgs.put("params", params);
       } catch (JSONException je){
           je.printStackTrace();
       }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
        miaShopAPICall.performApiCallWithArgs(mutArgs,
            new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object error, JSONObject data, boolean success) {

                    if(shopActionEndBlockWithData!= null)
                        shopActionEndBlockWithData.onCallback(error, success, miaShopItem, data);
                }
            },
            new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object error, JSONObject data, boolean success) {

                    if(shopActionEndBlockWithData!= null)
                        shopActionEndBlockWithData.onCallback(error, success, null, null);
                }
            });
    }
    //------------------------------------------------------------------------------------------------------------------------------
    public void setUpdateQty(boolean updateQty) {
        this.updateQty = updateQty;
    }
    //------------------------------------------------------------------------------------------------------------------------------
}
