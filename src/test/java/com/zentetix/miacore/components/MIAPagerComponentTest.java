/*
 * Tests the "mia.pager" component inside a ComponentContainerActivity built from a JSON
 * configuration. The pager "p" holds one child container per page, and its
 * page_controller.emit_data signal is joined to a Recorder "r", so each entry the pager moves to
 * can be read back. Before each test, Recorder is registered as "test.recorder" and settings.json
 * is loaded with component lists added to its first two controllers, which is what the pages are
 * built from. open builds the screen, binds UIService and idles the main looper. pager, pages and
 * emitted then read the pager view, its child fragments and the recorded entries.
 */
package com.zentetix.miacore.components;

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
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.ComponentContainerTest.Recorder;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.MIAPager;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;
import com.zentetix.miacore.provider.factories.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A pager of child containers in a screen's container: its pages are the stored controllers
 * "events" (a recorder) and "scanner" (a value linked to a recorder).
 */
@RunWith(RobolectricTestRunner.class)
public class MIAPagerComponentTest {

    /**
     * Two sequence entries used as pages. entry(i) serializes one of them again, so assertions
     * compare against the JSON text the pager emits. The first entry carries a context its page
     * must receive. Each entry's request_type is checked on the activity's intent after the pager
     * moves to it.
     */
    private static final String TWO_PAGES = "[{instance_id:'events',controller_title:'Events',request_type:'list',context:{gate:'north'}},"
            + "{instance_id:'scanner',controller_title:'Scan',request_type:'scan'}]";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void twoStoredPages() throws Exception {
        // The factory must know "test.recorder" before any configuration that names it is built,
        // both the stored controllers below and the screen in open.
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.recorder", Recorder.class); }
        }));
        // settings.json is patched in memory before it is loaded. getJSONObject(1) throws
        // JSONException if the asset has fewer than two controllers.
        JSONObject settings = new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8"));
        settings.getJSONArray("controllers").getJSONObject(0).put("controller_args", new JSONObject("{components:[{name:'test.recorder',uid:'got'}]}"));
        // Controller 1 gets a "mia.value" holding 'two' joined to its own recorder "got". This
        // lets a test see whether a page's junctions deliver while the page is disabled.
        settings.getJSONArray("controllers").getJSONObject(1).put("controller_args", new JSONObject("{components:["
                + "{name:'mia.value',uid:'v',args:{value:'two'}},{name:'test.recorder',uid:'got'}],"
                + "junctions:[{sender:'v',signal:'value.value',receiver:'got',receptor:'r_take'}]}"));
        // The singleton is created first so that getInstance has an instance to load the patched
        // settings into.
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(settings);
    }

    /**
     * Wraps pagerArgs in a configuration with style rules for the tab strip, selected bar and tab
     * items, plus the recorder "r" joined to p's page_controller.emit_data. The screen's container
     * is returned once the looper is idle.
     */
    private MIABaseContainer open(String pagerArgs) {
        String configuration = "{components:[{name:'mia.pager',uid:'p',args:" + pagerArgs + ",rules:{tabStrip:{'background-color':'FFFFFF'},"
                + "selectedBar:{'background-color':'FF0000'},tabStripItems:{color:'000000','hover-title-color':'FF0000'}}},{name:'test.recorder',uid:'r'}],"
                + "junctions:[{sender:'p',signal:'page_controller.emit_data',receiver:'r',receptor:'r_take'}]}";
        Intent intent = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test").putExtra("controller_args", configuration);
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class, intent).setup().get();
        // Hands the screen a binder from a UIService set up by Robolectric. The idle after it runs
        // the posted work, so the container, pager and pages exist before open returns.
        screen.onServiceConnected(null, Robolectric.setupService(UIService.class).onBind(new Intent()));
        idle();
        // Relies on the screen's container being the activity's first fragment.
        return (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Work posted to the main looper runs only when the test idles it, so each step that posts UI
     * work is followed by this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MIAPager pager(MIABaseContainer container) {
        return (MIAPager) container.getComponentById("p").getView().findViewById(R.id.mia_pager);
    }

    private static List<MIABaseContainer> pages(MIABaseContainer container) {
        List<MIABaseContainer> pages = new ArrayList<>();
        // Page order is the order the child fragment manager lists p's fragments. The cast assumes
        // every child fragment is a container.
        for (Object page : container.getComponentById("p").getChildFragmentManager().getFragments()) pages.add((MIABaseContainer) page);
        return pages;
    }

    private static List<String> emitted(MIABaseContainer container) {
        List<String> entries = new ArrayList<>();
        // The recorder keeps raw objects, and toString turns a recorded JSONObject into text
        // comparable with entry(i).
        for (Object entry : ((Recorder) container.getComponentById("r")).taken) entries.add(entry.toString());
        return entries;
    }

    private static String entry(int index) throws Exception {
        return new JSONArray(TWO_PAGES).getJSONObject(index).toString();
    }

    /**
     * Drags from 90% of the width to 10%: for a width of 1000, x runs 900, 800, …, 200 over eight
     * moves 10 ms apart, then lifts at 100 at t+90. This is the gesture the tests expect to move a
     * scroll-enabled pager one page forward.
     */
    private static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.1f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        // Lets the settle and page-change callbacks posted by the pager run before the caller
        // checks the current item.
        idle();
    }

    @Test
    public void aTabStripPagerShowsAPageForEachEntryAndSignalsTheEntryItMovesTo() throws Exception {
        MIABaseContainer container = open("{pagination_style:'tabstrip',scroll_enabled:'1',controller_sequence:" + TWO_PAGES + "}");
        TabLayout tabs = container.getActivity().findViewById(R.id.mia_pager_component_tabs);
        // The tab strip is placed in the activity's paged_layout, not inside the pager component's
        // own view.
        assertSame(container.getActivity().findViewById(R.id.paged_layout), tabs.getParent());
        assertEquals("Events", tabs.getTabAt(0).getText());
        assertEquals("Scan", tabs.getTabAt(1).getText());

        MIAPager pager = pager(container);
        List<MIABaseContainer> pages = pages(container);
        assertEquals(2, pages.size());
        // A page's instance id is its entry's instance_id with the page index appended, e.g.
        // "events" at index 0 gives "events0".
        assertEquals("events0", pages.get(0).getInstanceId());
        assertEquals("scanner1", pages.get(1).getInstanceId());
        assertTrue(pages.get(1).getComponentById("v") instanceof MIAValue);
        assertSame(container, pages.get(0).getParent());
        assertSame(pages.get(1), container.findChildByInstanceId("scanner1"));
        // The entry's context object becomes the page's context, so "gate" reads back as "north".
        assertEquals("north", pages.get(0).getContextManager().get().optString("gate"));
        assertEquals(View.VISIBLE, pages.get(0).getView().getVisibility());
        assertTrue(pages.get(0).getView().isShown());
        // Showing the first page on opening signals nothing; only a move does.
        assertTrue(emitted(container).isEmpty());

        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        // Exactly one signal fires on the swipe, carrying the whole entry of page 1, and that
        // entry's request_type is copied onto the activity's intent.
        assertEquals(List.of(entry(1)), emitted(container));
        assertEquals("scan", container.getActivity().getIntent().getStringExtra("request_type"));

        // The pager's view made again leaves one tab strip in the screen.
        MIABaseComponent component = container.getComponentById("p");
        // Detaching and attaching p makes its view again. The count below shows the tab strip is
        // not added a second time.
        container.getChildFragmentManager().beginTransaction().detach(component).commitNow();
        container.getChildFragmentManager().beginTransaction().attach(component).commitNow();
        assertEquals(1, ((ViewGroup) container.getActivity().findViewById(R.id.paged_layout)).getChildCount());
    }

    @Test
    public void aPlainPagerLoadsOnePageForEachDataItemOfItsOneEntry() throws Exception {
        MIABaseContainer container = open("{controller_sequence:[{instance_id:'events'}]}");
        // With one entry, loadPages builds one page per item of "data", all from that entry, with
        // ids events0 and events1. Each item's title is put on the intent as "title_" plus the
        // page id.
        container.getDispatcher().dispatchMessage("p", new MessageModel(null, new JSONObject("{data:[{title:'A'},{title:'B'}]}"), "loadPages"));
        idle();
        assertNull(container.getActivity().findViewById(R.id.mia_pager_component_tabs));
        List<MIABaseContainer> pages = pages(container);
        assertEquals(2, pages.size());
        assertEquals("events0", pages.get(0).getInstanceId());
        assertEquals("events1", pages.get(1).getInstanceId());
        assertTrue(pages.get(0).getComponentById("got") instanceof Recorder);
        assertEquals("A", container.getActivity().getIntent().getStringExtra("title_events0"));
        assertEquals("B", container.getActivity().getIntent().getStringExtra("title_events1"));

        swipeLeft(pager(container));
        assertEquals(1, pager(container).getCurrentItem());
        // After the swipe, only the page shown is enabled.
        assertTrue(pages.get(1).isEnabled());
        assertFalse(pages.get(0).isEnabled());

        // No data items: no page.
        container = open("{controller_sequence:[{instance_id:'events'}]}");
        // An empty data array leaves the adapter with zero pages.
        container.getDispatcher().dispatchMessage("p", new MessageModel(null, new JSONObject("{data:[]}"), "loadPages"));
        assertEquals(0, pager(container).getAdapter().getCount());
    }

    @Test
    public void aTabOrAMessageMovesThePagerAndSignalsTheEntryWhileASwipeDoesNotWithoutScrollEnabled() throws Exception {
        // Without scroll_enabled, the swipe below leaves the pager on page 0.
        MIABaseContainer container = open("{pagination_style:'tabstrip',controller_sequence:" + TWO_PAGES + "}");
        TabLayout tabs = container.getActivity().findViewById(R.id.mia_pager_component_tabs);
        swipeLeft(pager(container));
        assertEquals(0, pager(container).getCurrentItem());

        // Selecting a tab and dispatching an integer index to "p" both move the pager. Each move
        // signals its entry, so the recorder holds entry 1 then entry 0, and the tab selection
        // follows a message-driven move.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, pager(container).getCurrentItem());
        assertEquals("scan", container.getActivity().getIntent().getStringExtra("request_type"));
        container.getDispatcher().dispatchMessage("p", 0);
        idle();
        assertEquals(0, pager(container).getCurrentItem());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(List.of(entry(1), entry(0)), emitted(container));
        assertEquals("list", container.getActivity().getIntent().getStringExtra("request_type"));

        // on_resume returns null until "dismissSegueData" is in the ObjectStore. Once it is
        // stored, the same message returns "pagerDispatchedToCurrentPage".
        assertNull(container.getDispatcher().dispatchMessage("p", new MessageModel(null, null, "container.on_resume")));
        new ObjectStore(app).store("dismissSegueData", "{}");
        assertEquals("pagerDispatchedToCurrentPage", container.getDispatcher().dispatchMessage("p", new MessageModel(null, null, "container.on_resume")));
    }

    @Test
    public void onlyTheSelectedPageIsEnabledAndTakesTheArgsForItsContext() throws Exception {
        MIABaseContainer container = open("{pagination_style:'tabstrip',controller_sequence:" + TWO_PAGES + "}");
        List<MIABaseContainer> pages = pages(container);
        MIABaseComponent value = pages.get(1).getComponentById("v");
        List<Object> got = ((Recorder) pages.get(1).getComponentById("got")).taken;
        // Only the selected page is enabled. While page 1 is disabled, its value's emit reaches
        // nothing, so "got" stays empty.
        assertTrue(pages.get(0).isEnabled());
        assertFalse(pages.get(1).isEnabled());
        value.getReceptorExplById("value.emit").getImpl().call(null);
        assertTrue(got.isEmpty());

        // Selecting page 1 by message swaps which page is enabled, and the same emit then delivers
        // "two".
        container.getDispatcher().dispatchMessage("p", 1);
        assertFalse(pages.get(0).isEnabled());
        assertTrue(pages.get(1).isEnabled());
        value.getReceptorExplById("value.emit").getImpl().call(null);
        assertEquals(List.of("two"), got);
        // r_add_args_to_controller merges its object into the context of the current page only, so
        // page 0 has no "seat".
        container.getComponentById("p").getReceptorExplById("r_add_args_to_controller").getImpl().call(new JSONObject("{seat:'12'}"));
        assertEquals("12", pages.get(1).getContextManager().get().optString("seat"));
        assertEquals("", pages.get(0).getContextManager().get().optString("seat"));
    }

    @Test
    public void aPageWithoutATitleHasAnEmptyTabAndTheOthersKeepTheirs() throws Exception {
        // An entry without controller_title gets an empty tab text. A repeated instance_id still
        // yields a distinct page id through its index suffix, "events2".
        MIABaseContainer container = open("{pagination_style:'tabstrip',controller_sequence:[{instance_id:'events',controller_title:'Events'},"
                + "{instance_id:'scanner'},{instance_id:'events',controller_title:'Again'}]}");
        TabLayout tabs = container.getActivity().findViewById(R.id.mia_pager_component_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Events", tabs.getTabAt(0).getText());
        assertEquals("", tabs.getTabAt(1).getText());
        assertEquals("Again", tabs.getTabAt(2).getText());
        assertEquals("events2", pages(container).get(2).getInstanceId());
    }
}
