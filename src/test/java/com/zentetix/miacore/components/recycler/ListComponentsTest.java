/*
 * Robolectric tests of list components: plain, wrapped and sectioned lists, paging through
 * load_more, headers, a data source served by a local HTTP server, row view models, selection,
 * swipe-to-remove and grid spacing. Each test calls open, which appends a Recorder "r" to the
 * given components, turns short junction strings into junction objects, launches
 * ComponentContainerActivity and lets the looper settle. Data is usually pushed by calling a
 * receptor directly through call; titles then waits until the rows show the expected titles and
 * returns the RecyclerView. scrollToEnd and swipeLeft replay synthetic touch gestures, and several
 * helpers are public static so another test class can reuse them.
 */
package com.zentetix.miacore.components.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.R;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.sections.MIAListSectionWrapper;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;
import com.zentetix.miacore.provider.factories.Component;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * The lists, each in a container opened with a configuration that uses it: the rows they show
 * and the signals they fire (kept by a recorder "r").
 */
@RunWith(RobolectricTestRunner.class)
public class ListComponentsTest {

    /**
     * Keeps what its receptor gets and the messages sent to it.
     */
    @Receptors({@Receptor({"r_take", "take"})})
    public static class Recorder extends MIABaseComponent {
        // Receptor values in arrival order.
        public final List<Object> taken = new ArrayList<>();
        // The trigger event name of each message sent to this component.
        public final List<String> events = new CopyOnWriteArrayList<>();
        @Override public boolean hasUI() { return false; }
        @Override public void onCreate(android.os.Bundle state) { super.onCreate(state); componentIsReady(); }
        @Override public Object onMessageReceived(String uid, String name, Object message) {
            // Every message is assumed to be a MessageModel; another type would throw
            // ClassCastException.
            events.add(((MessageModel) message).getTrigger_event());
            return null;
        }
        private void take(Object value) { taken.add(value); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void settings() throws Exception {
        // Before each test, register the recorder as "test.recorder" and load settings.json into a
        // fresh SettingsManager.
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.recorder", Recorder.class); }
        }));
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8")));
    }

    /**
     * A container with the components and a recorder "r"; each junction is "sender.signal", to
     * the recorder's r_take, or "sender.signal>receiver.receptor".
     */
    public static MIABaseContainer open(Application app, String components, String... junctions) throws InterruptedException {
        StringBuilder links = new StringBuilder();
        for (String junction : junctions) {
            // A junction without ">" goes to the recorder: "l.s_item" becomes "l.s_item>r.r_take".
            // Splitting with limit 2 splits only at the first dot, so later dots stay in the
            // signal or receptor name. A junction without a dot throws
            // ArrayIndexOutOfBoundsException.
            String[] ends = (junction.contains(">") ? junction : junction + ">r.r_take").split(">");
            String[] from = ends[0].split("\\.", 2);
            String[] to = ends[1].split("\\.", 2);
            // A comma goes before every link but the first.
            links.append(links.length() > 0 ? "," : "").append("{sender:'").append(from[0]).append("',signal:'").append(from[1])
                    .append("',receiver:'").append(to[0]).append("',receptor:'").append(to[1]).append("'}");
        }
        Intent intent = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test")
                .putExtra("controller_args", "{components:[" + components + ",{name:'test.recorder',uid:'r'}],junctions:[" + links + "]}");
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class, intent).setup().get();
        settle();
        return (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
    }

    public static void settle() {
        // Advances the main looper's clock by 100 ms, so tasks posted up to that delay also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static Recorder recorder(MIABaseContainer container) {
        return (Recorder) container.getComponentById("r");
    }

    public static void call(MIABaseContainer container, String uid, String receptor, Object value) {
        // Calls the receptor's implementation directly, without any junction.
        container.getComponentById(uid).getReceptorExplById(receptor).getImpl().call(value);
    }

    static RecyclerView list(MIABaseContainer container, String uid) {
        return (RecyclerView) container.getComponentById(uid).getView();
    }

    static void tap(RecyclerView list, int position) {
        row(list, position).performClick();
        settle();
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, so this
        // throws NullPointerException there.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(RecyclerView list, int position, String tag) {
        return ((TextView) row(list, position).findViewWithTag(tag)).getText().toString();
    }

    /**
     * The title of each row (the text of a row that is a text), "" for a row not laid out.
     */
    static List<String> titles(RecyclerView list) {
        // Holds one entry per adapter item, laid out or not, so the list's size always equals the
        // item count.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View title = holder != null ? holder.itemView.findViewWithTag("title") : null;
            // A row with a view tagged "title" gives that view's text; otherwise the whole row is
            // taken to be a TextView.
            titles.add(holder == null ? "" : ((TextView) (title != null ? title : holder.itemView)).getText().toString());
        }
        return titles;
    }

    /**
     * Waits until the list shows these titles.
     */
    public static RecyclerView titles(MIABaseContainer container, String uid, String... titles) throws InterruptedException {
        RecyclerView list = list(container, uid);
        // Asserts again after waiting, so a mismatch fails showing both lists.
        MainLooper.runUntil(() -> titles(list).equals(List.of(titles)));
        assertEquals(List.of(titles), titles(list));
        return list;
    }

    /**
     * Rows use the binding's template unless an item names its own in attributeset; an unknown
     * template shows the "cell not found" row. A tap sends the item on s_item and its position on
     * s_index; the action button sends {tag, index, item} on s_button. The no-data view stays
     * hidden until the list is emptied.
     */
    @Test
    public void aListShowsItsRowsFromTheirTemplatesAndSignalsTaps() throws Exception {
        MIABaseContainer container = open(app, "{name:'mia.recycler_view',uid:'l',args:{bindings:[{template:'miabasictableviewcell'}]},"
                + "components:[{name:'mia.no_data_view',uid:'nd',args:{layout_params:{height:'wrap_content'},text:'No events'}}]}", "l.s_item", "l.s_index", "l.s_button");
        View noData = container.getComponentById("nd").getRootView();
        assertEquals(View.GONE, noData.getVisibility());
        JSONObject opening = new JSONObject("{title:'Opening night',text:'Main hall'}");
        JSONObject fair = new JSONObject("{title:'Robotics fair',attributeset:{template:'miaheropromotions'}}");
        // r_data takes an object with a "data" array here and a plain array below.
        call(container, "l", "r_data", new JSONObject().put("data", new JSONArray().put(opening).put(new JSONObject("{title:'?',attributeset:{template:'nosuch'}}")).put(fair)));
        RecyclerView list = titles(container, "l", "Opening night", app.getString(R.string.list_cell_not_found), "Robotics fair");
        assertEquals("Main hall", text(list, 0, "text"));
        assertEquals(View.GONE, noData.getVisibility());

        row(list, 0).performClick();
        row(list, 2).findViewById(R.id.actionButton).performClick();
        List<Object> taken = recorder(container).taken;
        assertEquals(List.of(opening, 0), taken.subList(0, 2));
        // JSONObject does not compare by content, so the two are compared as strings.
        assertEquals(new JSONObject().put("tag", "buy").put("index", 2).put("item", fair).toString(), taken.get(2).toString());

        // At the top the list can scroll down but not up; after a scroll far past the end, only
        // up.
        assertFalse(list.canScrollVertically(-1));
        assertTrue(list.canScrollVertically(1));
        list.scrollBy(0, 10000);
        assertTrue(list.canScrollVertically(-1));
        assertFalse(list.canScrollVertically(1));
        MIABaseContainer across = open(app, "{name:'mia.recycler_view',uid:'h',args:{direction:'horizontal'," + BASIC + "}}");
        call(across, "h", "r_data", new JSONArray("[{title:'A'},{title:'B'},{title:'C'}]"));
        // Waits for the horizontal list to lay out rows before checking that it scrolls sideways.
        MainLooper.runUntil(() -> list(across, "h").getChildCount() > 0);
        assertFalse(list(across, "h").canScrollHorizontally(-1));
        assertTrue(list(across, "h").canScrollHorizontally(1));
        call(container, "l", "r_data", new JSONArray("[{title:'Jazz brunch'}]"));
        // The new item has no text, so the row reused from "Opening night" must have its text
        // cleared instead of still showing "Main hall".
        assertEquals("a recycled row shows none of the last row's fields", "", text(titles(container, "l", "Jazz brunch"), 0, "text"));

        ((MIARecyclerViewComponent) container.getComponentById("l")).setDataExternally(null);
        titles(container, "l");
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("No events", ((TextView) container.getComponentById("nd").getView()).getText().toString());
    }

    /**
     * The binding shared by most tests, inserted into a component's args.
     */
    private static final String BASIC = "bindings:[{template:'miabasictableviewcell'}]";

    /**
     * A page with a "next" value adds a loading row, and scrolling to it sends that value on
     * s_load_more. Pages from r_more_data are merged by comparison_key: 'B again' has uniqueid 2,
     * already shown, so "B" stays. next 'EOF' removes the loading row and ends paging.
     */
    @Test
    public void theLoadMoreChildAsksForTheNextPageWhichIsMergedUntilTheLast() throws Exception {
        MIABaseContainer container = open(app, "{name:'mia.recycler_view',uid:'l',args:{comparison_key:'uniqueid'," + BASIC + "},"
                + "components:[{name:'mia.load_more',uid:'m'}]}", "l.s_load_more");
        call(container, "l", "r_data", new JSONObject("{data:[{uniqueid:'1',title:'A'},{uniqueid:'2',title:'B'}],next:'p2'}"));
        titles(container, "l", "A", "B", app.getString(R.string.list_loading));
        scrollToEnd(list(container, "l"));
        MainLooper.runUntil(() -> recorder(container).taken.size() == 1);
        assertEquals(List.of("p2"), recorder(container).taken);

        call(container, "l", "r_more_data", new JSONObject("{data:[{uniqueid:'2',title:'B again'},{uniqueid:'3',title:'C'}],next:'p3'}"));
        scrollToEnd(titles(container, "l", "A", "B", "C", app.getString(R.string.list_loading)));
        MainLooper.runUntil(() -> recorder(container).taken.size() == 2);
        call(container, "l", "r_more_data", new JSONObject("{data:[{uniqueid:'4',title:'D'}],next:'EOF'}"));
        titles(container, "l", "A", "B", "C", "D");
        // After the last page nothing more is asked for: only two requests are recorded.
        settle();
        assertEquals(List.of("p2", "p3"), recorder(container).taken);
    }

    /**
     * With two columns the header row spans the whole width, 40 dp high, while A and B share one
     * line. The header's binding fills only its "text" field, so its title reads empty.
     */
    @Test
    public void theHeaderRowComesFirstAcrossTheGrid() throws Exception {
        MIABaseContainer container = open(app, "{name:'mia.recycler_view',uid:'l',args:{columns:'2'," + BASIC + "},components:[{name:'mia.recycler_view_header',uid:'h',"
                + "args:{height:'40',data:{text:'Tonight'},bindings:[{template:'miabasictableviewcell',descriptor:[{field:'text'}]}]}}]}");
        call(container, "l", "r_data", new JSONArray("[{title:'A'},{title:'B'}]"));
        RecyclerView list = titles(container, "l", "", "A", "B");
        assertEquals("Tonight", text(list, 0, "text"));
        assertEquals(list.getWidth(), row(list, 0).getWidth());
        // 40 dp in pixels, rounded: Math.round(40 × density).
        assertEquals(Math.round(40 * app.getResources().getDisplayMetrics().density), row(list, 0).getHeight());
        assertEquals(row(list, 1).getTop(), row(list, 2).getTop());
        assertTrue(row(list, 2).getLeft() > row(list, 1).getLeft());
    }

    /**
     * Only items with an id are shown: uniqid is copied into comparison_key_default, and the two
     * items whose key is empty are left out. Indexes count the shown rows, so "Weekend pass" is
     * index 1. The list also sends pullToRefreshStopRefresh to its child "c".
     */
    @Test
    public void aWrappedListShowsItsRowsWithTheirIdsTakesTapsAndStopsItsChildrensRefresh() throws Exception {
        MIABaseContainer container = open(app, "{name:'mia.wrapped_recycler_view',uid:'w',args:{inter_item_spacing:'10'," + BASIC + "},"
                + "components:[{name:'test.recorder',uid:'c'}]}", "w.s_item", "w.s_index", "w.s_button");
        call(container, "w", "r_data", new JSONArray("[{uniqid:'7',title:'Day ticket'},{comparison_key_default:'',title:'no id'},{comparison_key_default:'',title:'no id either'},"
                + "{uniqid:'8',title:'Weekend pass',attributeset:{template:'miaheropromotions'}}]"));
        RecyclerView list = titles(container, "w", "Day ticket", "Weekend pass");
        // The image in a hero-promotion row is as wide as the list.
        assertEquals(list.getWidth(), row(list, 1).findViewById(R.id.imageView).getLayoutParams().width);

        row(list, 1).performClick();
        row(list, 1).findViewById(R.id.actionButton).performClick();
        List<Object> taken = recorder(container).taken;
        assertEquals("8", ((JSONObject) taken.get(0)).getString("comparison_key_default"));
        assertEquals(1, taken.get(1));
        assertEquals(1, ((JSONObject) taken.get(2)).getInt("index"));
        assertTrue(((Recorder) container.getComponentById("c")).events.contains("pullToRefreshStopRefresh"));
    }

    /**
     * StandInServer serves products.json on a free port (0). The bindRealServices property lets
     * MIAApiService run for real, and limit 2 makes the source deliver two items per page until
     * the list has five. The filter message then reloads only matching items. The finally block
     * stops the server and clears the property even when an assertion fails.
     */
    @Test
    public void aDataSourceFeedsTheListFromTheStandInServerFollowingEachNextPageAndItsFilters() throws Exception {
        HttpServer server = StandInServer.start(0, new File("stubs/server/products.json"));
        System.setProperty("robolectric.bindRealServices", "true");
        MIAApiService.startService(app);
        // Idle so the service start that was just posted runs before the screen opens.
        shadowOf(Looper.getMainLooper()).idle();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/content/list.php";
        MIABaseContainer container = open(app, "{name:'mia.data_source',uid:'ds',args:{url:'" + url + "',params:{limit:'2'}}},"
                        + "{name:'mia.recycler_view',uid:'l',args:{layout_params:{height:'1000'}," + BASIC + "},components:[{name:'mia.load_more',uid:'m'}]}",
                "ds.s_data>l.r_data", "l.s_load_more>ds.r_load_more", "ds.s_more_data>l.r_more_data");
        try {
            String loading = app.getString(R.string.list_loading);
            scrollToEnd(titles(container, "l", "Opening night", "Jazz brunch", loading));
            scrollToEnd(titles(container, "l", "Opening night", "Jazz brunch", "Robotics fair", "String quartet", loading));
            titles(container, "l", "Opening night", "Jazz brunch", "Robotics fair", "String quartet", "Star party");
            // The filter arguments go as a list of name–value pairs with the "filterDataWithArgs"
            // trigger.
            container.getDispatcher().dispatchMessage("ds", new MessageModel(new ArrayList<>(List.of(new BasicNameValuePair("category", "science"))), null, "filterDataWithArgs"));
            titles(container, "l", "Robotics fair", "Star party");
        } finally {
            server.stop(0);
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /**
     * The two view models fill the rows of the list they belong to. The order model takes the
     * status label and its colour from status_colors, and the cart model fills the price labels
     * and the buy button.
     */
    @Test
    public void rowViewModelsFillTheRowsTheyAreChainedOnto() throws Exception {
        MIABaseContainer container = open(app, "{name:'mia.recycler_view',uid:'l',args:{bindings:[{template:'miaheropromotions'}]},components:["
                + "{name:'view_model',uid:'cart',args:{class:'MIAProductCartViewModel'}},"
                + "{name:'view_model',uid:'orders',args:{class:'com.zentetix.miacore.components.viewmodels.OrderListItemsViewModel',options:{status_colors:{paid:'#2E7D32'}}}}]}");
        call(container, "l", "r_data", new JSONArray("[{title:'Order 7',order_status:{style:'paid',label:'Paid'},attributeset:{template:'miacompactnotification'}},"
                + "{title:'Day ticket',settings:{is_buyable:'1',selected_currency:'EUR'},prices:{EUR:'12.50'},original_price:[{value:'15.00',currency:'EUR',percentage:'16.7'}]}]"));
        RecyclerView list = titles(container, "l", "Order 7", "Day ticket");
        assertEquals("Paid", ((TextView) row(list, 0).findViewById(R.id.statusLabel)).getText().toString());
        assertEquals(0xFF2E7D32, ((CardView) row(list, 0).findViewById(R.id.statusBox)).getCardBackgroundColor().getDefaultColor());
        assertNull("nothing covers the status box's colour", row(list, 0).findViewById(R.id.statusLabel).getBackground());
        assertEquals(" 15.00 € ", ((TextView) row(list, 1).findViewById(R.id.priceLabel1)).getText().toString());
        // The percentage 16.7 is shown as 16, so it is cut off, not rounded.
        assertEquals("- 16 %", ((TextView) row(list, 1).findViewById(R.id.priceLabel2)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.actionButton).getVisibility());

        // A row that showed an item without a discount shows the next one's discount.
        call(container, "l", "r_data", new JSONArray("[{title:'Shirt'}]"));
        View shirt = row(titles(container, "l", "Shirt"), 0);
        call(container, "l", "r_data", new JSONArray("[{title:'Day ticket',original_price:[{value:'15.00',currency:'EUR',percentage:'16.7'}]}]"));
        // The same row view is reused for the new item, and its hidden price box must be shown
        // again.
        assertSame(shirt, row(titles(container, "l", "Day ticket"), 0));
        assertEquals(View.VISIBLE, shirt.findViewById(R.id.prices_container).getVisibility());
    }

    /**
     * With multiple selection each tap toggles a row: taps 0, 2, 0 send A, then AC, then C. With
     * single selection a tap replaces the choice: A, then B. Each s_selection value is an array of
     * the selected items.
     */
    @Test
    public void aTapSelectsOneRowOrTogglesEachWithMultipleSelection() throws Exception {
        String rows = "[{title:'A'},{title:'B'},{title:'C'}]";
        MIABaseContainer container = open(app, "{name:'mia.recycler_view',uid:'m',args:{allow_multiple_selection:'1',layout_params:{height:'250'}," + BASIC + "}},"
                + "{name:'mia.recycler_view',uid:'s',args:{allow_selection:'1',layout_params:{height:'250'}," + BASIC + "}}", "m.s_selection", "s.s_selection");
        call(container, "m", "r_data", new JSONArray(rows));
        call(container, "s", "r_data", new JSONArray(rows));
        RecyclerView multiple = titles(container, "m", "A", "B", "C");
        RecyclerView single = titles(container, "s", "A", "B", "C");
        for (int position : new int[]{0, 2, 0}) tap(multiple, position);
        for (int position : new int[]{0, 1}) tap(single, position);
        assertEquals(List.of(false, false, true), List.of(row(multiple, 0).isActivated(), row(multiple, 1).isActivated(), row(multiple, 2).isActivated()));
        assertEquals(List.of(false, true, false), List.of(row(single, 0).isActivated(), row(single, 1).isActivated(), row(single, 2).isActivated()));
        List<String> selections = new ArrayList<>();
        for (Object selection : recorder(container).taken) {
            StringBuilder titles = new StringBuilder();
            // Joins the titles of one selection, in array order.
            for (int i = 0; i < ((JSONArray) selection).length(); i++) titles.append(((JSONArray) selection).getJSONObject(i).getString("title"));
            selections.add(titles.toString());
        }
        assertEquals(List.of("A", "AC", "C", "A", "B"), selections);
    }

    /**
     * In edit mode the list uses another adapter, yet paging still asks for 'p2'. A left swipe
     * pins row 0 open, showing its under view, and its remove button removes "A" and sends that
     * item on s_removed; the loading row stays.
     */
    @Test
    public void inEditModeASwipedRowIsPinnedAndItsRemoveButtonRemovesItWhilePagingGoesOn() throws Exception {
        MIABaseContainer container = open(app, "{name:'mia.recycler_view',uid:'l',args:{editing_enabled:'1'," + BASIC + "},components:[{name:'mia.load_more',uid:'m'}]}",
                "l.s_removed", "l.s_load_more");
        call(container, "l", "r_data", new JSONObject("{data:[{uniqueid:'1',title:'A'},{uniqueid:'2',title:'B'}],next:'p2'}"));
        RecyclerView list = titles(container, "l", "A", "B", app.getString(R.string.list_loading));
        assertFalse(list.getAdapter() instanceof MIARecyclerViewAdapter);
        scrollToEnd(list);
        MainLooper.runUntil(() -> recorder(container).taken.size() == 1);
        assertEquals(List.of("p2"), recorder(container).taken);

        swipeLeft(list, row(list, 0));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.underView).getVisibility());
        assertTrue(row(list, 0).findViewById(R.id.swipeableView).getTranslationX() < 0);
        row(list, 0).findViewById(R.id.remove).performClick();
        titles(container, "l", "B", app.getString(R.string.list_loading));
        // taken[0] is the page request and taken[1] the removed item.
        assertEquals("A", ((JSONObject) recorder(container).taken.get(1)).getString("title"));
    }

    /**
     * Drags the list up by its height, slowly (no fling), and lets it come to rest.
     */
    static void scrollToEnd(RecyclerView list) {
        // Touches down just above the bottom edge, then makes 20 moves 50 ms apart, each a tenth
        // of the height higher, clamped at y = 1. For a height of 1000, y goes 899, 799, …,
        // reaches 1 at the tenth move and stays there. The slow moves keep the list from flinging.
        float x = list.getWidth() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, list.getHeight() - 1, 0));
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 50 * i, MotionEvent.ACTION_MOVE, x, Math.max(1, list.getHeight() - 1 - i * list.getHeight() / 10), 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 1050, MotionEvent.ACTION_UP, x, 1, 0));
        settle();
    }

    /**
     * Swipes the row to the left, as a finger does, and lets the list settle (the cart's test uses
     * it too).
     */
    public static void swipeLeft(RecyclerView list, View row) {
        // Starts at 90% of the width on the row's vertical centre and makes 10 moves, 10 ms apart,
        // of 8% of the width each, ending at 10%.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
        // One second lets the swipe's animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Each line's 12 dp gap is split so every cell gets the same share: left = item × i / 3, right
     * = item − (i + 1) × item / 3. At density 1 (item = 12) the lefts are 0, 4, 8 and the rights
     * 8, 4, 0, so each cell gives up 8 px, and neighbours meet 12 px apart. Only the second line
     * gets the 6 dp top gap.
     */
    @Test
    public void theGridSpacesItsCellsByColumnAndLine() throws Exception {
        MIABaseContainer container = open(app, "{name:'mia.recycler_view',uid:'l',args:{columns:'3',inter_item_spacing:'12',inter_line_spacing:'6'," + BASIC + "}}");
        call(container, "l", "r_data", new JSONArray("[{title:'A'},{title:'B'},{title:'C'},{title:'D'}]"));
        RecyclerView list = titles(container, "l", "A", "B", "C", "D");
        float density = app.getResources().getDisplayMetrics().density;
        int item = (int) (12 * density);
        RecyclerView.LayoutManager grid = list.getLayoutManager();
        for (int i = 0; i < 3; i++) {
            assertEquals(item * i / 3, grid.getLeftDecorationWidth(row(list, i)));
            assertEquals(item - (i + 1) * item / 3, grid.getRightDecorationWidth(row(list, i)));
            assertEquals(0, grid.getTopDecorationHeight(row(list, i)));
        }
        assertEquals((int) (6 * density), grid.getTopDecorationHeight(row(list, 3)));
    }

    @Test
    public void sectionsBecomeHeaderAndCellRowsByTheirSelectors() throws Exception {
        String templates = "templates:[{id:'day',template:'miabasictableviewcell',bindings:[{field:'title'}]},{id:'vip',template:'miaheropromotions'},{id:'plain',template:'miabasictableviewcell'}]";
        // The last rule has an empty field and expression and acts as the default when no earlier
        // rule matches.
        String cell = "cell:{selectors:[{source:'events',rules:[{id:'vip',field:'vip',expression:'1'},{id:'plain',field:'',expression:''}]}]," + templates + "}";
        // With has_multisection, each entry of "days" becomes a header row ("from" header,
        // uniqueid counting 1, 2), followed by one cell row per event, with its template chosen by
        // the first matching rule. Both "days" and Tue's events are given as JSON strings and are
        // parsed. The multisection output drops "next".
        JSONObject sectioned = new MIAListSectionWrapper(new MIARecyclerViewConfiguration(app, new JSONObject("{args:{has_multisection:'1',source:'days',"
                + "header:{selectors:[{id:'day',field:'kind',expression:'day'}]," + templates + "}," + cell + "}}")))
                .getAdaptedData(new JSONObject().put("next", "EOF").put("days", "[{kind:'day',title:'Mon',events:[{title:'A',vip:'1'},{title:'B'}]},{kind:'day',title:'Tue',events:'[{title:C}]'}]"));
        assertEquals("Mon/header/miabasictableviewcell/1 A/cell/miaheropromotions/ B/cell/miabasictableviewcell/ Tue/header/miabasictableviewcell/2 C/cell/miabasictableviewcell/", describe(sectioned));
        assertFalse(sectioned.has("next"));

        // Without multisection, an item that matches no rule is dropped (B), "next" is kept and
        // "total" is dropped.
        JSONObject rows = new MIAListSectionWrapper(new MIARecyclerViewConfiguration(app, new JSONObject("{args:{cell:{selectors:[{source:'data',rules:[{id:'vip',field:'vip',expression:'1'}]}]," + templates + "}}}")))
                .getAdaptedData(new JSONObject("{data:[{title:'A',vip:'1'},{title:'B'}],next:'p2',total:2}"));
        assertEquals("A/cell/miaheropromotions/", describe(rows));
        assertEquals("p2", rows.getString("next"));
        assertFalse(rows.has("total"));
    }

    /**
     * Describes each row as title/from/template/uniqueid, with rows joined by spaces.
     */
    private static String describe(JSONObject adapted) throws Exception {
        StringBuilder rows = new StringBuilder();
        JSONArray data = adapted.optJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.optJSONObject(i);
            rows.append(rows.length() > 0 ? " " : "").append(row.optString("title")).append('/').append(row.optString("from")).append('/')
                    .append(row.getJSONObject("attributeset").optString("template")).append('/').append(row.optString("uniqueid"));
        }
        return rows.toString();
    }
}
