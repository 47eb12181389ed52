/*
 * Exercises the shop cart classes against a local HTTP server that answers from products.json,
 * with the shop base URL pointed at it through IPConstants.app_settings before each test and
 * cleared after. Each test builds a channel and cart through MIAShopCartService, then drives cart
 * reads, item changes, checkout, listener calls and raw API calls. Every call reports through a
 * callback on another thread, so each is wrapped by await, which completes a future from that
 * callback and waits for it. The call helper flattens both outcome callbacks into one [error,
 * data, success] array, so failures can be asserted the same way as successes.
 */
package com.zentetix.miacore.mcommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * The cart layer against the stand-in cart server.
 */
@RunWith(RobolectricTestRunner.class)
public class MIAShopCartTest {

    private static final String DAY_TICKET = "64b7f0c2a1e4d5f6a7b8c9d0";
    private static final String T_SHIRT = "64b7f0c2a1e4d5f6a7b8c9d2";

    private static HttpServer server;

    private final Context app = RuntimeEnvironment.getApplication();
    private MIAShopCartService service;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; setUp reads the chosen port back to build the
        // base URL.
        server = StandInServer.start(0, new File("stubs/server/products.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        setBase("http://127.0.0.1:" + server.getAddress().getPort());
        // A fresh service per test starts with no channels, so the "testChannel" id created by
        // createCart never collides across tests.
        service = Robolectric.setupService(MIAShopCartService.class);
    }

    @After
    public void clearSettings() {
        // Tests that call setBase with an unreachable base would otherwise leave it in place for
        // the next test.
        IPConstants.app_settings = null;
    }

    @Test
    public void aChannelsCartIsCreatedAndReadBackFromTheServer() throws Exception {
        MIAShopCart cart = createCart();
        // Creating a cart also persists its session id under "cart_session_id", which the logout
        // test later expects to be removed.
        assertEquals(cart.getCartId().getSessionID(), new ObjectStore(app).get("cart_session_id", String.class));
        assertEquals("EUR", cart.getCurrency());
        add(cart, DAY_TICKET, 2);

        // A second cart built from the same id starts with no data and must fetch it, proving the
        // server, not the first object, holds the contents.
        MIAShopCart copy = new MIAShopCart(cart.getCartId(), MIAShopCartService.CART_ENDPOINT);
        assertTrue(MIAShopCartTest.<Boolean>await(done -> copy.updateCart((c, error, success) -> done.complete(success))));
        assertEquals(2, copy.getCount());
        assertEquals("EUR", copy.getCurrency());
        // Two day tickets total 25.0, so one costs 12.5.
        assertEquals(25.0f, copy.getTotal(), 0.001f);
        assertEquals("Day ticket", copy.getItems().get(0).getItem().optString("title"));
    }

    @Test
    public void itemsAreAddedChangedRemovedAndEmptied() throws Exception {
        MIAShopCart cart = createCart();
        MIAShopItem ticket = add(cart, DAY_TICKET, 2);
        assertEquals("Day ticket", ticket.getItem().optString("title"));
        add(cart, T_SHIRT, 1);
        assertEquals(3, cart.getCount());
        // 25.0 for the tickets plus 19.9 for the shirt gives 44.9, over 2 + 1 = 3 items.
        assertEquals(44.9f, cart.getTotal(), 0.001f);

        assertTrue(MIAShopCartTest.<Boolean>await(done -> cart.updateItem(ticket, 5, (error, success, item, c) -> done.complete(error == null && success))));
        assertEquals(6, cart.getCount());
        // Setting the tickets to 5 gives 5 + 1 = 6 items and 5 × 12.5 + 19.9 = 82.4.
        assertEquals(82.4f, cart.getTotal(), 0.001f);

        assertTrue(MIAShopCartTest.<Boolean>await(done -> cart.removeItem(ticket, (error, success, item, c) -> done.complete(success))));
        assertEquals(1, cart.getCount());
        assertEquals(1, cart.getItems().size());

        assertTrue(MIAShopCartTest.<Boolean>await(done -> cart.emptyCartWithCompletion((error, data, success) -> done.complete(success))));
        assertTrue(cart.getItems().isEmpty());
        // Emptying clears the local item list at once; the count is only checked after a fresh
        // read from the server.
        await(done -> cart.updateCart((c, error, success) -> done.complete(success)));
        assertEquals(0, cart.getCount());
    }

    @Test
    public void aCartNotYetReadFindsNoItemAndEmpties() throws Exception {
        // The cart is never read, so it holds no rows: lookups by id or index return null, yet
        // emptying still succeeds.
        MIAShopCart fresh = new MIAShopCart(createCart().getCartId(), MIAShopCartService.CART_ENDPOINT);
        assertNull(fresh.findItemInCartFromItemId(DAY_TICKET));
        assertNull(fresh.readItemAtIndex(0));
        assertTrue(MIAShopCartTest.<Boolean>await(done -> fresh.emptyCartWithCompletion((error, data, success) -> done.complete(success))));
    }

    @Test
    public void regeneratingGivesANewEmptySessionAndLogoutDropsTheCart() throws Exception {
        MIAShopCart cart = createCart();
        add(cart, DAY_TICKET, 1);
        JSONObject reply = await(done -> MIAShopAPICall.regenerateCurrentCart((e, data, s) -> done.complete(data), (e, data, s) -> done.complete(null)));
        // Regeneration must hand out a different, empty session rather than clearing the old one.
        assertNotEquals(cart.getCartId().getSessionID(), reply.optString("session_id"));
        assertEquals(0, reply.optInt("count"));

        SessionProvider.logout(app);
        // Polls up to 500 × 20 ms, about 10 seconds, for logout to drop the channel, so the check
        // does not depend on when that removal happens.
        for (int i = 0; i < 500 && service.getChannelWithId("testChannel") != null; i++) Thread.sleep(20);
        assertNull(service.getChannelWithId("testChannel"));
        assertFalse(new ObjectStore(app).contains("cart_session_id"));
    }

    @Test
    public void checkoutNamesAPaymentPageThatStaysUnpaid() throws Exception {
        add(createCart(), DAY_TICKET, 1);
        MIAShopCartChannel channel = service.getChannelWithId("testChannel");
        // Without a user token on the cart id, checkout reports failure.
        assertFalse(MIAShopCartTest.<Boolean>await(done -> service.checkoutCartOfChannel(channel, (e, data, success) -> done.complete(success))));

        channel.getCart().getCartId().setUserToken("user-token");
        JSONObject reply = await(done -> service.checkoutCartOfChannel(channel, (e, data, success) -> done.complete(success ? data : null)));
        // The redirect is a URL on the same server; fetching it returns a JSON page whose status
        // shows no payment was made.
        JSONObject page = new JSONObject(IOUtils.toString(new URL(reply.optString("redirect")), StandardCharsets.UTF_8));
        assertEquals("unpaid", page.optString("status"));
    }

    @Test
    public void badgeListenersHearTheCountAfterEachChangeToARowFoundByItsId() throws Exception {
        MIAShopCart cart = createCart();
        MIAShopItem ticket = add(cart, DAY_TICKET, 2);
        MIAShopItem shirt = add(cart, T_SHIRT, 1);
        MIAShopCartChannel channel = service.getChannelWithId("testChannel");
        // A thread-safe list, because listener calls may arrive off the test thread.
        List<Integer> counts = new CopyOnWriteArrayList<>();
        OnCartUpdated badge = counts::add;
        service.addOnCartUpdatedListener(badge);

        // Row ids are hex and found ignoring case; an id that names no row fails without a call.
        assertTrue(MIAShopCartTest.<Boolean>await(done -> service.updateItemWithId(ticket.getItemID().toUpperCase(), 4, channel, (e, success, item, c) -> done.complete(success))));
        assertTrue(MIAShopCartTest.<Boolean>await(done -> service.removeItemWithId(shirt.getItemID(), channel, (e, success, item, c) -> done.complete(success))));
        assertFalse(MIAShopCartTest.<Boolean>await(done -> service.removeItemWithId("ffff", channel, (e, success, item, c) -> done.complete(success))));
        // After the quantity change there are 4 tickets + 1 shirt = 5; after removing the shirt,
        // 4. The failed "ffff" removal adds nothing.
        assertEquals(Arrays.asList(5, 4), counts);
        service.removeOnCartUpdatedListener(badge);
    }

    @Test
    public void aReplyFailsOnAnErrorKeyABodyThatIsNoObjectOrNoAnswer() throws Exception {
        // The stand-in sends "code": 200 as a number.
        Object[] ok = call("GET", MIAShopCartService.CART_ENDPOINT, new JSONObject());
        assertNull(ok[0]);
        // With no error key and a JSON object body, the call succeeds with a null error.
        assertEquals(true, ok[2]);

        Object[] error = call("POST", MIAShopCartService.CART_ENDPOINT, new JSONObject().put("task", "remove").put("itemid", "ffff"));
        // A reply carrying an "error" key is passed as both the error and the data, and counts as
        // a failure.
        assertSame(error[0], error[1]);
        assertEquals("no such item", ((JSONObject) error[0]).optString("error"));
        assertEquals(false, error[2]);

        // A body that is not a JSON object yields null error, null data and failure.
        assertEquals(Arrays.asList(null, null, false), Arrays.asList(call("GET", "/not/a/json/endpoint", new JSONObject())));
        // Nothing listens on port 1, so the request itself fails and gives the same all-null,
        // failed result.
        setBase("http://127.0.0.1:1");
        assertEquals(Arrays.asList(null, null, false), Arrays.asList(call("GET", MIAShopCartService.CART_ENDPOINT, new JSONObject())));
    }

    @Test
    public void getParamsFollowAQueryTheEndpointHasAndAreUrlEncoded() throws Exception {
        MIAShopCart cart = createCart();
        add(cart, DAY_TICKET, 2);
        // The endpoint already holds a query, so any params must be joined to it rather than start
        // a new one.
        Object[] read = call("GET", MIAShopCartService.CART_ENDPOINT + "?session_id=" + cart.getCartId().getSessionID(), new JSONObject());
        assertEquals(2, ((JSONObject) read[1]).optInt("count"));
        Object[] named = call("GET", MIAShopCartService.CART_ENDPOINT, new JSONObject().put("session_id", "gate 1&2"));
        // The space and ampersand survive the round trip only if the value is URL-encoded; a raw
        // "&" would split it into a second parameter.
        assertEquals("gate 1&2", ((JSONObject) named[1]).optString("session_id"));
    }

    private static void setBase(String base) {
        IPConstants.app_settings = new HashMap<>();
        IPConstants.app_settings.put("app_std_shop_api_base", base);
    }

    private MIAShopCart createCart() throws Exception {
        MIAShopCartChannel channel = service.createNewChannelWithId("testChannel");
        JSONObject params = new JSONObject().put("userid", "deascanner").put("method", "POST");
        // Completes with null on failure, so a failed creation surfaces as a null cart and fails
        // the assertSame below.
        MIAShopCart cart = await(done -> service.createNewCartForChannel(channel, params, (c, error, success) -> done.complete(success ? c : null)));
        assertSame(cart, channel.getCart());
        return cart;
    }

    private static MIAShopItem add(MIAShopCart cart, String productId, int qty) throws Exception {
        JSONObject product = new JSONObject().put("uniqueid", productId);
        // A successful reply must also carry no error, otherwise null is returned and the caller's
        // assertions fail.
        return await(done -> cart.addItem(product, qty, (error, success, item, c) -> done.complete(error == null && success ? item : null)));
    }

    private static Object[] call(String method, String endpoint, JSONObject params) throws Exception {
        JSONObject args = new JSONObject().put("method", method).put("endpoint", endpoint).put("params", params);
        // Both callbacks build the same array shape, so a test reads error, data and success by
        // position whichever path ran.
        return await(done -> new MIAShopAPICall().performApiCallWithArgs(args,
                (error, data, success) -> done.complete(new Object[]{error, data, success}),
                (error, data, success) -> done.complete(new Object[]{error, data, success})));
    }

    /**
     * Makes the call and waits for the value its callback completes, which comes on another thread.
     */
    private static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        call.accept(done);
        // A callback that never fires makes get throw a TimeoutException after 10 seconds instead
        // of hanging the test run.
        return done.get(10, TimeUnit.SECONDS);
    }
}
