package com.zentetix.miacore.mcommerce;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shop cart service, started with the app. It keeps the carts by channel name (the app uses
 * "testChannel"), makes the cart server calls for a channel's cart, and tells the registered
 * OnCartUpdated listeners (the navbar's cart badge) the item count after an item is changed or
 * removed. The cart calls also use it as their Context.
 */
public class MIAShopCartService extends Service {

    /** The cart server's endpoint, below the base address of the setting app_std_shop_api_base. */
    static final String CART_ENDPOINT = "/v2/ecommerce/cart.php";

    /**
     * Set in onCreate, so getService() returns null until the service has been created.
     */
    private static MIAShopCartService service;

    private final Map<String, MIAShopCartChannel> channels = new ConcurrentHashMap<String, MIAShopCartChannel>();

    private final CopyOnWriteArrayList<OnCartUpdated> onCartUpdatedListeners = new CopyOnWriteArrayList<OnCartUpdated>();

    public static void startService(Context context) {
        context.startService(new Intent(context, MIAShopCartService.class));
    }

    public static MIAShopCartService getService() {
        return service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The channel of that name, or null when there is none.
     */
    public MIAShopCartChannel getChannelWithId(String id) {
        return channels.get(id);
    }

    /**
     * A new channel, without a cart, under that name (replacing any channel of that name).
     */
    public MIAShopCartChannel createNewChannelWithId(String id) {
        MIAShopCartChannel channel = new MIAShopCartChannel();
        channels.put(id, channel);
        return channel;
    }

    public void removeChannelWithId(String id) {
        channels.remove(id);
    }

    /**
     * Opens the cart of params' session_id on the server, or a new cart session when there is
     * none, with params' userid and method; on success the session id is stored as
     * "cart_session_id" and the cart, filled from the reply, becomes the channel's. A channel left
     * without a cart by a failure is removed, so that the next caller creates it again.
     */
    public void createNewCartForChannel(final MIAShopCartChannel channel, JSONObject params, final ShopCartBlock shopCartBlock) {
        final String userID = params.optString("userid");
        JSONObject args = new JSONObject();
        try {
            args.put("method", params.optString("method"));
            args.put("endpoint", CART_ENDPOINT);
            args.put("params", new JSONObject().put("userid", userID));
            if (params.has("session_id")) {
                args.put("session_id", params.optString("session_id"));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        new MIAShopAPICall().performApiCallWithArgs(args, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                String sessionID = data.optString("session_id");
                new ObjectStore(MIAShopCartService.this).store("cart_session_id", sessionID);
                MIAShopCart cart = new MIAShopCart(new MIAShopCartID(userID, sessionID), CART_ENDPOINT);
                cart.updateCartFromData(data);
                channel.setCart(cart);
                shopCartBlock.onCallback(cart, null, true);
            }
        }, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                if (channel.getCart() == null) {
                    channels.values().remove(channel);
                }
                shopCartBlock.onCallback(null, error, false);
            }
        });
    }

    /**
     * Reads the channel's cart again from the server; a channel whose cart is not created yet
     * answers failure with no cart.
     */
    public void updateCartForChannel(MIAShopCartChannel channel, ShopCartBlock shopCartBlock) {
        if (channel.getCart() == null) {
            shopCartBlock.onCallback(null, null, false);
        } else {
            channel.getCart().updateCart(shopCartBlock);
        }
    }

    /**
     * Sets the quantity of the channel's cart row with that item id (the row's uniqueid).
     */
    public void updateItemWithId(String itemId, int qty, MIAShopCartChannel channel, ShopDataBlock shopDataBlock) {
        MIAShopCart cart = channel.getCart();
        cart.updateItem(cart.findItemInCartFromItemId(itemId), qty, countingBlock(shopDataBlock));
    }

    /**
     * Removes the channel's cart row with that item id (the row's uniqueid).
     */
    public void removeItemWithId(String itemId, MIAShopCartChannel channel, ShopDataBlock shopDataBlock) {
        MIAShopCart cart = channel.getCart();
        cart.removeItem(cart.findItemInCartFromItemId(itemId), countingBlock(shopDataBlock));
    }

    /**
     * Asks the server to check the channel's cart out as the user of its cart id's token; the
     * reply names the page to pay on ("redirect").
     */
    public void checkoutCartOfChannel(MIAShopCartChannel channel, ShopAPICallEndBlock shopAPICallEndBlock) {
        MIAShopCartID cartID = channel.getCart().getCartId();
        JSONObject args = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("userid", cartID.getUserID());
            params.put("session_id", cartID.getSessionID());
            params.put("task", "checkout");
            params.put("token", cartID.getUserToken());
            args.put("method", "POST");
            args.put("endpoint", CART_ENDPOINT);
            args.put("params", params);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        new MIAShopAPICall().performApiCallWithArgs(args, shopAPICallEndBlock, shopAPICallEndBlock);
    }

    public void addOnCartUpdatedListener(OnCartUpdated onCartUpdated) {
        onCartUpdatedListeners.add(onCartUpdated);
    }

    public void removeOnCartUpdatedListener(OnCartUpdated onCartUpdated) {
        onCartUpdatedListeners.remove(onCartUpdated);
    }

    public void callOnCartUpdatedListeners(int count) {
        for (OnCartUpdated onCartUpdated : onCartUpdatedListeners) {
            onCartUpdated.onCartItemsCountChanged(count);
        }
    }

    /**
     * Passes the answer on after telling the listeners the cart's new count, when it succeeded.
     */
    private ShopDataBlock countingBlock(final ShopDataBlock shopDataBlock) {
        return new ShopDataBlock() {
            @Override
            public void onCallback(Object error, boolean success, MIAShopItem shopItem, MIAShopCart cart) {
                if (success) {
                    callOnCartUpdatedListeners(cart.getCount());
                }
                shopDataBlock.onCallback(error, success, shopItem, cart);
            }
        };
    }
}
