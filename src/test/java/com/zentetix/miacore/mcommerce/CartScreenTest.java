/*
 * Runs the cart UI against a local HTTP server that serves products.json. It covers the cart
 * screen's rows, quantity buttons, swipe and edit removal, refresh, and checkout through
 * WebViewActivity, plus CartPanel over another page and the navbar cart button with its badge.
 * Each test first builds a cart on the server through MIAShopCartService with the helpers cart,
 * add and onServer. These helpers wait on a CompletableFuture because the service calls back on
 * another thread. Screens are opened with the UIService binder and inspected after
 * MainLooper.runUntil, which alternates main-looper time with real sleeps until the server's
 * answer reaches the views. Before each test, the settings are reloaded with this server's port
 * and two extra containers, one for an empty cart and one for a completed order.
 */
package com.zentetix.miacore.mcommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.recycler.ListComponentsTest;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.core.UIServiceBaseActivity;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.core.WebViewActivity;
import com.zentetix.miacore.mcommerce.controller.MIACartActivity;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * The cart screen, its checkout through the web page screen, the cart panel and the navbar's cart
 * button, against the stand-in cart server; then the rules the screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CartScreenTest {

    /**
     * Product ids known to products.json; row 0 shows the day ticket at 12.50, and the totals
     * asserted below work out to 19.90 for the T-shirt.
     */
    private static final String DAY_TICKET = "64b7f0c2a1e4d5f6a7b8c9d0";
    private static final String T_SHIRT = "64b7f0c2a1e4d5f6a7b8c9d2";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started on port 0 before each test, then read back for the port actually bound, and stopped
     * after each test, so no cart carries over between tests.
     */
    private HttpServer server;
    /**
     * Scheme, loopback host and this server's port; it replaces the fixed local address wherever
     * settings.json uses it.
     */
    private String base;
    private MIAShopCartService service;
    private IBinder binder;

    @Before
    public void standIn() throws Exception {
        server = StandInServer.start(0, new File("stubs/server/products.json"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every occurrence of the fixed address in the file is replaced, so every endpoint in the
        // settings reaches this test's server.
        JSONObject settings = new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8").replace("http://127.0.0.1:8090", base));
        // Names the containers shown for an empty cart and after a completed order; the last test
        // removes these keys to check the screen without them.
        settings.getJSONObject("app_settings").put("app_std_cart_empty_order_instance_id", "cart_empty").put("app_std_cart_completion_instance_id", "cart_done");
        settings.getJSONArray("controllers").put(container("cart_empty", "Your cart is empty")).put(container("cart_done", "Thank you"));
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(settings);
        service = Robolectric.setupService(MIAShopCartService.class);
        binder = Robolectric.setupService(UIService.class).onBind(new Intent());
        // An activity missing from the manifest then fails to start, as it would on a device.
        shadowOf(app).checkActivities(true);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds a ComponentContainerViewController entry holding one label; the id and text are
     * spliced into single-quoted JSON, so neither may contain a single quote.
     */
    private static JSONObject container(String instanceId, String text) throws Exception {
        return new JSONObject("{instance_id:'" + instanceId + "',android_controller:'ComponentContainerViewController',controller_args:{components:["
                + "{name:'mia.ui_label',uid:'l',args:{layout_params:{height:'wrap_content'},text:'" + text + "'}}]}}");
    }

    /** The channel's cart on the server, with these products and quantities added. */
    private MIAShopCart cart(Object... productsAndQuantities) throws Exception {
        MIAShopCartChannel channel = service.createNewChannelWithId("testChannel");
        JSONObject params = new JSONObject().put("userid", "deascanner").put("method", "POST");
        // Every cart uses the channel id testChannel, which later lookups through the service rely
        // on; the callback's error and success flags are ignored.
        MIAShopCart cart = await(done -> service.createNewCartForChannel(channel, params, (c, error, success) -> done.complete(c)));
        // Arguments are read in pairs of product id then quantity; an odd count throws on the
        // missing quantity.
        for (int i = 0; i < productsAndQuantities.length; i += 2) {
            add(cart, (String) productsAndQuantities[i], (Integer) productsAndQuantities[i + 1]);
        }
        return cart;
    }

    private static void add(MIAShopCart cart, String productId, int qty) throws Exception {
        JSONObject product = new JSONObject().put("uniqueid", productId);
        // The success flag is awaited but not checked here.
        await(done -> cart.addItem(product, qty, (error, success, item, c) -> done.complete(success)));
    }

    /** The cart as the server has it now. */
    private static MIAShopCart onServer(MIAShopCart cart) throws Exception {
        // A separate MIAShopCart on the same id, refreshed from the server, so it shows the
        // server's state rather than the screen's copy.
        MIAShopCart copy = new MIAShopCart(cart.getCartId(), MIAShopCartService.CART_ENDPOINT);
        await(done -> copy.updateCart((c, error, success) -> done.complete(success)));
        return copy;
    }

    private <T extends UIServiceBaseActivity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.onServiceConnected(null, binder);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The cart screen, opened by its controller name. */
    private MIACartActivity openCart() {
        // The assertion fails fast if the settings route CartViewController to any screen other
        // than MIACartActivity.
        Intent intent = NavigationFactory.getInstance().getIntentByName(app, "CartViewController");
        assertEquals(MIACartActivity.class.getName(), intent.getComponent().getClassName());
        return open(MIACartActivity.class, intent);
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Null when the position has no view holder, as before layout or when the row is off screen.
     */
    private static View row(Activity screen, int position) {
        RecyclerView.ViewHolder holder = list(screen).findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * True only when every adapter position has a view holder; an empty adapter counts as laid
     * out.
     */
    private static boolean laidOut(Activity screen) {
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            if (row(screen, i) == null) return false;
        }
        return true;
    }

    /** Waits until the screen shows a count and total and its rows; returns the rows, "title qty". */
    private static List<String> rows(Activity screen, String count, String total) throws InterruptedException {
        // Keeps pumping until the count, the total and every row match; if time runs out, the
        // assertions below report the values actually shown.
        MainLooper.runUntil(() -> text(screen.getWindow().getDecorView(), R.id.products_count_val).equals(count)
                && text(screen.getWindow().getDecorView(), R.id.grand_total_val).equals(total) && laidOut(screen));
        assertEquals(count, text(screen.getWindow().getDecorView(), R.id.products_count_val));
        assertEquals(total, text(screen.getWindow().getDecorView(), R.id.grand_total_val));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            View row = row(screen, i);
            // A row without a holder is recorded as an empty string, so the list keeps the
            // adapter's length.
            rows.add(row == null ? "" : text(row, R.id.title) + " " + text(row, R.id.count));
        }
        return rows;
    }


    @Test
    public void theCartScreenShowsTheRowsChangesAQuantityAndRemovesPinnedOrEditedRowsUntilItIsEmpty() throws Exception {
        MIAShopCart cart = cart(DAY_TICKET, 2, T_SHIRT, 1);
        MIACartActivity screen = openCart();
        // 3 items: 2 × 12.50 + 19.90 = 44.90.
        assertEquals(List.of("Day ticket 2", "Festival T-shirt 1"), rows(screen, "3", "EUR 44.90"));
        View ticket = row(screen, 0);
        assertEquals("Adult", text(ticket, R.id.size_value));
        assertEquals("12.50 EUR", text(ticket, R.id.price_value));
        assertEquals(app.getString(R.string.cart_controller_title), text(screen.getWindow().getDecorView(), R.id.text_center));

        // + raises the day ticket to 3: 3 × 12.50 + 19.90 = 57.40, and the server's copy now
        // counts 4 items.
        ticket.findViewById(R.id.increment).performClick();
        assertEquals(List.of("Day ticket 3", "Festival T-shirt 1"), rows(screen, "4", "EUR 57.40"));
        assertEquals(4, onServer(cart).getCount());

        // A pull (the layout calls the screen's onRefresh) reloads what the server has now.
        await(done -> cart.updateItem(cart.getItems().get(1), 2, (e, success, item, c) -> done.complete(success)));
        screen.onRefresh();
        assertEquals(List.of("Day ticket 3", "Festival T-shirt 2"), rows(screen, "5", "EUR 77.30"));

        // A left swipe slides the row's swipeable view to the left and uncovers its delete button.
        ListComponentsTest.swipeLeft(list(screen), row(screen, 1));
        assertTrue(row(screen, 1).findViewById(R.id.swipeableView).getTranslationX() < 0);
        row(screen, 1).findViewById(R.id.delete).performClick();
        // Deleting the T-shirt leaves 3 day tickets, 3 × 12.50 = 37.50, and one item on the
        // server.
        assertEquals(List.of("Day ticket 3"), rows(screen, "3", "EUR 37.50"));
        assertEquals(1, onServer(cart).getItems().size());

        TextView edit = screen.findViewById(R.id.auxiliary);
        assertEquals("Edit", edit.getText().toString());
        // Edit mode changes the button to Cancel and shows a remove control on each row; in this
        // mode a swipe no longer moves the row.
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancel", edit.getText().toString());
        View remove = row(screen, 0).findViewById(R.id.removeUpside);
        assertEquals(View.VISIBLE, remove.getVisibility());
        ListComponentsTest.swipeLeft(list(screen), row(screen, 0));
        assertEquals(0, row(screen, 0).findViewById(R.id.swipeableView).getTranslationX(), 0);
        remove.performClick();
        FrameLayout empty = screen.findViewById(R.id.no_data_container);
        // Removing the last row empties the cart: the no-data area appears holding the cart_empty
        // container, and the Edit button is hidden.
        MainLooper.runUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("cart_empty", ((MIABaseContainer) screen.getSupportFragmentManager().findFragmentById(R.id.no_data_container)).getInstanceId());
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(0, onServer(cart).getCount());
    }

    @Test
    public void aPinnedRowDeletedThatTheServerNoLongerHasLeavesTheList() throws Exception {
        MIAShopCart cart = cart(DAY_TICKET, 2, T_SHIRT, 1);
        MIACartActivity screen = openCart();
        rows(screen, "3", "EUR 44.90");
        // The T-shirt is removed elsewhere, so the screen's removal fails on the server.
        MIAShopCart elsewhere = onServer(cart);
        // elsewhere is a separate copy, so the screen's own cart still lists the T-shirt when the
        // server drops it.
        await(done -> elsewhere.removeItem(elsewhere.getItems().get(1), (e, success, item, c) -> done.complete(success)));
        ListComponentsTest.swipeLeft(list(screen), row(screen, 1));
        row(screen, 1).findViewById(R.id.delete).performClick();
        // The removal fails on the server, yet the row still leaves the list.
        MainLooper.runUntil(() -> list(screen).getAdapter().getItemCount() == 1);
        assertEquals(1, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void checkoutAsksForALoginThenOpensThePaymentPageWhichLeavesTheCartUnpaid() throws Exception {
        cart(DAY_TICKET, 2);
        MIACartActivity screen = openCart();
        rows(screen, "2", "EUR 25.00");
        TextView checkout = screen.findViewById(R.id.checkout_button);
        checkout.performClick();
        // With no user token stored, checkout starts the login controller for a result instead of
        // paying.
        assertEquals(Factory.of(Controller.class).getControllerClass("LoginViewController").getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        HashMap<String, String> session = new HashMap<>();
        session.put(UserData.KEY_TOKEN, "gate1-token");
        // A token stored under UserData.KEY_TOKEN lets the next click go on to checkout.
        UserData.getInstance(app).storeUserData(session);
        checkout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the order is being placed, the button's text is cleared and a progress view shows.
        assertEquals("", checkout.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkout_loading).getVisibility());
        MainLooper.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent payment = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), payment.getComponent().getClassName());
        String page = payment.getStringExtra("url");
        // The payment address is this server's pay.php path with an order parameter.
        assertTrue(page, page.startsWith("http://127.0.0.1:" + server.getAddress().getPort() + "/v2/ecommerce/pay.php?order="));

        // The stand-in's page never reports payment: back from it, the cart is as it was.
        WebViewActivity web = open(WebViewActivity.class, payment);
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Back from the page gives RESULT_CANCELED; the two activities were built separately, so
        // the result is handed to the cart screen through its shadow.
        web.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        shadowOf(screen).receiveResult(payment, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The button text comes back, and the rows, the total and the channel stay as they were.
        assertEquals(app.getString(R.string.mcommerce_checkout_button_text), checkout.getText().toString());
        assertEquals(List.of("Day ticket 2"), rows(screen, "2", "EUR 25.00"));
        assertNotNull(service.getChannelWithId("testChannel"));
    }

    @Test
    public void theCartPanelShowsTheCartOverThePageReloadsItAndCloses() throws Exception {
        MIAShopCart cart = cart(DAY_TICKET, 2);
        // A plain container page whose controller_args are taken as a string from the container
        // helper.
        ComponentContainerActivity page = open(ComponentContainerActivity.class, new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "page")
                .putExtra("controller_args", container("page", "A page").getString("controller_args")));
        View place = page.findViewById(R.id.custom_cart_panel_container);
        ViewGroup root = (ViewGroup) place.getParent();
        // The panel is built on that page and starts closed.
        CartPanel panel = new CartPanel(page);
        assertTrue(panel.isClosed());

        // Loading opens the panel, and its placeholder ends up as the last child of its parent, so
        // it draws over the page.
        panel.load(null, null, null, true);
        MainLooper.runUntil(panel::isOpened);
        assertSame(place, root.getChildAt(root.getChildCount() - 1));
        View shown = panel.getCartFragment().getView();
        assertEquals("Day ticket × 2", ((TextView) ((LinearLayout) shown.findViewById(R.id.cart_panel_items)).getChildAt(0)).getText().toString());
        // 2 × 12.50 = 25.00.
        assertEquals("2 items: EUR 25.00", text(shown, R.id.cart_panel_total));

        add(cart, T_SHIRT, 1);
        panel.close();
        assertTrue(panel.isClosed());
        // close hides the fragment's view rather than removing it; the next load shows the same
        // view again.
        assertEquals(View.GONE, shown.getVisibility());
        // The T-shirt added while the panel was closed appears after this load: two lines, 2 ×
        // 12.50 + 19.90 = 44.90, 3 items.
        panel.load(null, null, null, false);
        MainLooper.runUntil(panel::isOpened);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(2, ((LinearLayout) shown.findViewById(R.id.cart_panel_items)).getChildCount());
        assertEquals("3 items: EUR 44.90", text(shown, R.id.cart_panel_total));
        shown.findViewById(R.id.cart_panel_close).performClick();
        assertTrue(panel.isClosed());
    }

    @Test
    public void theNavbarsCartButtonCountsTheItemsOfTheStoredCartAndOpensTheCartScreen() throws Exception {
        // Removing the channel leaves only the session id, stored under cart_session_id, for the
        // navbar button to pick up.
        MIAShopCart stored = cart(DAY_TICKET, 2);
        service.removeChannelWithId("testChannel");
        new ObjectStore(app).store("cart_session_id", stored.getCartId().getSessionID());
        // A page whose navbar has a cart_nav_button, with a detail segue from the navbar to
        // CartViewController.
        Intent intent = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "shop").putExtra("controller_args",
                "{components:[{name:'std_navbar_styler',uid:'nav',args:{title:'Shop',right_buttons:[{id:'cart_nav_button',icon:'&#xf07a;'}]}},"
                + "{name:'mia.detail_segue',uid:'s',target_uid:'nav',args:{controller_class:'CartViewController'}}]}");
        ComponentContainerActivity shop = open(ComponentContainerActivity.class, intent);
        // The button's first child holds the icon text and its second holds the count badge.
        ViewGroup button = (ViewGroup) ((ViewGroup) shop.findViewById(R.id.navbar_container_right)).getChildAt(0);
        TextView badge = (TextView) button.getChildAt(1);
        assertEquals("\uf07a", ((TextView) button.getChildAt(0)).getText().toString());
        MainLooper.runUntil(() -> badge.getText().toString().equals("2"));
        assertEquals("2", badge.getText().toString());

        // The button re-created testChannel from the stored session id, with the same session as
        // the stored cart.
        MIAShopCartChannel channel = service.getChannelWithId("testChannel");
        assertEquals(stored.getCartId().getSessionID(), channel.getCart().getCartId().getSessionID());
        String ticket = channel.getCart().getItems().get(0).getItemID();
        // Setting the ticket to 5 through the service updates the cart, and the badge follows.
        await(done -> service.updateItemWithId(ticket, 5, channel, (e, success, item, c) -> done.complete(success)));
        MainLooper.runUntil(() -> badge.getText().toString().equals("5"));
        assertEquals("5", badge.getText().toString());

        // A tap on the button follows the segue and starts the cart screen.
        button.performClick();
        assertEquals(MIACartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowIdsAreTheItemIdsLastHexDigitsAndQuantitiesStartAtOneAndStayAtLeastOne() throws Exception {
        cart(DAY_TICKET, 1, T_SHIRT, 3);
        MIACartActivity screen = openCart();
        // 12.50 + 3 × 19.90 = 72.20, 4 items.
        rows(screen, "4", "EUR 72.20");
        List<Integer> counts = new CopyOnWriteArrayList<>();
        // The listener is given the cart's item count after each update the service makes.
        service.addOnCartUpdatedListener(counts::add);
        MIAShopCart shown = service.getChannelWithId("testChannel").getCart();
        // A row without a quantity counts as 1: + sends 2.
        shown.getItems().get(1).getItem().remove("qty");
        row(screen, 1).findViewById(R.id.increment).performClick();
        MainLooper.runUntil(() -> counts.size() == 1);
        // The T-shirt is now 2: 12.50 + 2 × 19.90 = 52.30, 3 items.
        assertEquals(List.of("Day ticket 1", "Festival T-shirt 2"), rows(screen, "3", "EUR 52.30"));

        // A refresh that fails shows the cart kept, image addresses as they were.
        shown = service.getChannelWithId("testChannel").getCart();
        String image = shown.getItems().get(0).getItem().getString("image");
        // The image path is rewritten with a width of 76 dp in pixels; at density 2.0 it would
        // read /152x0/products/day-ticket.png.
        assertEquals("/" + (int) (76 * app.getResources().getDisplayMetrics().density) + "x0/products/day-ticket.png", image);
        // Three items that exist only locally, with ids in different forms, to show how row ids
        // are derived.
        for (String id : new String[]{"fedcba9876543210", "12:34:56:78:9a:bc", "not-hex"}) {
            shown.getItems().add(new MIAShopItem(new JSONObject().put("uniqueid", id).put("title", id).put("qty", "1")));
        }
        // Pointing the shop API at port 1 on the loopback makes the refresh fail, so the screen
        // keeps the five rows it has.
        IPConstants.app_settings.put("app_std_shop_api_base", "http://127.0.0.1:1");
        screen.onRefresh();
        MainLooper.runUntil(() -> list(screen).getAdapter().getItemCount() == 5 && laidOut(screen));
        // After the failed refresh, the image path is the already rewritten one, not rewritten
        // again.
        assertEquals(image, shown.getItems().get(0).getItem().getString("image"));
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) ids.add(list(screen).getAdapter().getItemId(i));
        // A row id is taken from the item id's hex digits. fedcba9876543210 gives its last 12,
        // 0xba9876543210. The colons in 12:34:56:78:9a:bc are skipped to give 0x123456789abc.
        // not-hex gives -1.
        assertEquals(List.of(0xca0000000001L, 0xca0000000002L, 0xba9876543210L, 0x123456789abcL, -1L), ids);

        // − at 1 sends 1, not 0 (which would remove the row).
        IPConstants.app_settings.put("app_std_shop_api_base", base);
        // With the server restored, − on the day ticket at 1 sends 1; the refreshed cart drops the
        // three local items, leaving two rows.
        row(screen, 0).findViewById(R.id.decrement).performClick();
        MainLooper.runUntil(() -> counts.size() == 2 && list(screen).getAdapter().getItemCount() == 2);
        // Both updates report 3 items: 1 + 2 after the +, and still 1 + 2 after the −.
        assertEquals(List.of(3, 3), counts);
    }

    @Test
    public void aFailedCheckoutKeepsTheCartSessionAndAReportedPaymentCompletesTheOrder() throws Exception {
        MIAShopCart cart = cart(DAY_TICKET, 1);
        String session = cart.getCartId().getSessionID();
        HashMap<String, String> user = new HashMap<>();
        user.put(UserData.KEY_TOKEN, "gate1-token");
        UserData.getInstance(app).storeUserData(user);
        MIACartActivity screen = openCart();
        rows(screen, "1", "EUR 12.50");
        TextView checkout = screen.findViewById(R.id.checkout_button);
        // The server's cart is emptied behind the screen: its checkout fails.
        await(done -> cart.emptyCartWithCompletion((e, data, success) -> done.complete(success)));
        checkout.performClick();
        // The failed checkout restores the button text, starts no payment screen and keeps
        // cart_session_id unchanged.
        MainLooper.runUntil(() -> checkout.getText().length() > 0);
        assertEquals(app.getString(R.string.mcommerce_checkout_button_text), checkout.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(session, new ObjectStore(app).get("cart_session_id", String.class));

        // With an item back in the server's cart, the second checkout reaches the payment page.
        add(cart, DAY_TICKET, 1);
        checkout.performClick();
        MainLooper.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent payment = shadowOf(screen).getNextStartedActivityForResult().intent;
        WebViewActivity web = open(WebViewActivity.class, payment);
        WebView page = web.findViewById(R.id.web_view);
        // The page's client takes over a js-call url whose status is success and finishes the web
        // screen with its result.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "js-call:{\"status\":\"success\",\"transactionID\":\"T-1\"}"));
        assertTrue(web.isFinishing());
        shadowOf(screen).receiveResult(payment, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The reported payment removes the channel, shows the empty area, and starts cart_done as
        // a child screen for a result.
        assertNull(service.getChannelWithId("testChannel"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_container).getVisibility());
        Intent completion = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("cart_done", completion.getStringExtra("instance_id"));
        assertTrue(completion.getBooleanExtra("isChild", false));

        // Without the empty-cart and completion containers, the screen shows and completes none.
        IPConstants.app_settings.remove("app_std_cart_empty_order_instance_id");
        IPConstants.app_settings.remove("app_std_cart_completion_instance_id");
        // A cart screen opened after the keys are removed shows the empty area with no fragment in
        // it.
        MIACartActivity bare = openCart();
        assertEquals(View.VISIBLE, bare.findViewById(R.id.no_data_container).getVisibility());
        assertTrue(bare.getSupportFragmentManager().getFragments().isEmpty());
        // Even a RESULT_OK from the payment starts nothing when no completion container is set.
        shadowOf(bare).receiveResult(payment, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(bare).getNextStartedActivityForResult());
    }

    /**
     * Makes the call and waits for the value its callback completes, which comes on another thread.
     */
    private static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        call.accept(done);
        // Waits at most 10 s; a callback that never comes makes get throw TimeoutException, which
        // fails the test.
        return done.get(10, TimeUnit.SECONDS);
    }
}
