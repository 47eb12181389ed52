/*
 * Drives four pieces of navigation against the shipped settings.json: the dashboard list, the tab
 * bar with its More screen, the sliding left menu, and the frame that ComponentContainerActivity
 * draws around a screen (title or logo, tutorial, map, back). Each test edits the settings JSON
 * held in a field and loads it through SettingsManager. It then builds activities with
 * Robolectric, hands them the binder of the UIService set up before the test, and idles the main
 * looper so that posted work runs. Started intents are taken one at a time from the application
 * shadow's queue, so each call to started consumes the next intent in order.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Binder of the UIService bound before each test; open gives the same binder to every activity
     * it builds.
     */
    private IBinder binder;

    /**
     * Parsed settings.json, read afresh before every test; tests change it and then call load so
     * the changes reach SettingsManager.
     */
    private JSONObject settings;

    @Before
    public void shippedSettings() throws Exception {
        settings = new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8"));
        SettingsManager.createInstance(app);
        binder = Robolectric.setupService(UIService.class).onBind(new Intent());
        // As a device does: an activity the manifest does not declare cannot be started.
        shadowOf(app).checkActivities(true);
    }

    /**
     * Writes the navigation style into app_settings and reloads the whole JSON, so any controller
     * edits made before the call take effect at the same time.
     */
    private void load(String navigation) throws Exception {
        settings.getJSONObject("app_settings").put("app_std_navigation_type", navigation);
        SettingsManager.getInstance().load(settings);
    }

    /**
     * Builds the activity through resume, delivers the service connection by hand, and idles the
     * main looper so that work posted on connection runs before the caller reads the views.
     */
    private <T extends UIServiceBaseActivity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.onServiceConnected(null, binder);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Removes and returns the next started intent, or null when none is queued; a null result is
     * how these tests show that nothing was started.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Collects each adapter item's toString in adapter order; for these lists that text is the
     * shown title.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    @Test
    public void theDashboardListsTheControllersAndOpensTheOneTapped() throws Exception {
        load("dashboard");
        DashBoardActivity dashboard = open(DashBoardActivity.class, new Intent());
        ListView list = dashboard.findViewById(R.id.controllers);
        // The scanner is not active: it opens from an event only.
        assertEquals(List.of("Events", "Login"), titles(list));

        // Position 0 is Events, the first active controller, and the dashboard opens it in a
        // ComponentContainerActivity.
        list.performItemClick(null, 0, 0);
        Intent events = started();
        assertEquals(ComponentContainerActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("events", events.getStringExtra("instance_id"));
    }

    @Test
    public void theTabBarShowsTheControllersBeforeMoreAsTabsAndMoreListsTheRest() throws Exception {
        // The edits turn the shipped order events, scanner, login into events, map, more, login,
        // scanner: index 1 becomes a map entry, index 2 becomes a more entry, and login and the
        // reactivated scanner are appended.
        JSONArray controllers = settings.getJSONArray("controllers");
        // put returns the same object, so scanner is the shipped scanner entry, now marked active
        // and kept so it can be appended at the end.
        JSONObject scanner = controllers.getJSONObject(1).put("active", "yes");
        controllers.put(1, new JSONObject("{instance_id:'map',android_controller:'MapViewController',title_key:'title_map'}"));
        controllers.put(2, new JSONObject("{instance_id:'more',controller:'moreviewcontroller',title_key:'title_more'}"));
        controllers.put(new JSONObject("{instance_id:'login',android_controller:'LoginViewController',title_key:'title_login'}")).put(scanner);
        // The new title keys are looked up in app_settings, so the Map and More labels need these
        // entries.
        settings.getJSONObject("app_settings").put("title_more", "More").put("title_map", "Map");
        load("tabbar");
        AppTabBarActivity tabBar = open(AppTabBarActivity.class, new Intent());
        TabHost tabs = tabBar.findViewById(android.R.id.tabhost);
        ShadowTabHost host = shadowOf(tabs);
        List<String> labels = new ArrayList<String>();
        // ShadowTabHost keeps the added specs in a private field, which is read by reflection to
        // get each indicator label.
        for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(host, "tabSpecs")) {
            labels.add(shadowOf(spec).getIndicatorLabel());
        }
        // Tabs stop at the more controller; the controllers that follow it become rows of the More
        // screen.
        assertEquals(List.of("Events", "Map", "More"), labels);
        // The first tab's screen opens at start.
        Intent first = started();
        assertEquals("events", first.getStringExtra("instance_id"));
        assertTrue(first.getBooleanExtra("isTab", false));

        // The map controller has no screen: its tab is refused.
        tabs.setCurrentTab(1);
        // Nothing is started, and the current tab falls back to 0.
        assertNull(started());
        assertEquals(0, tabs.getCurrentTab());

        tabs.setCurrentTab(2);
        assertEquals(2, tabs.getCurrentTab());
        Intent more = started();
        assertEquals(MIAMoreActivity.class.getName(), more.getComponent().getClassName());
        assertTrue(more.getBooleanExtra("isTab", false));
        // The More screen is built with the same intent that its tab started.
        MIAMoreActivity moreScreen = open(MIAMoreActivity.class, more);
        assertEquals("More", ((TextView) moreScreen.findViewById(R.id.text_center)).getText().toString());
        RecyclerView rows = moreScreen.findViewById(R.id.recycler);
        // RecyclerView creates its rows only after measure and layout, so an explicit 480 by 800
        // pass is run before the children are counted.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        assertEquals(2, rows.getChildCount());
        assertEquals("Login", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Scanner", ((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString());

        // The scanner needs a login: the login opens, and the row waits for it.
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Factory.of(Controller.class).getControllerClass("LoginViewController").getName(), started().getComponent().getClassName());
        // The stored 1 is the position of the Scanner row, kept so that row can open once the
        // login is done.
        assertEquals(Integer.valueOf(1), new ObjectStore(app).get(MIAMoreActivity.MORE_INTENT_TO, Integer.class));
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = started();
        assertEquals("login", login.getStringExtra("instance_id"));
        // A screen opened from a More row is marked as a child.
        assertTrue(login.getBooleanExtra("isChild", false));
        // Five controllers are loaded: events, map, more, login and scanner.
        assertEquals(5, SettingsManager.getInstance().getAllControllers().size());

        // A row whose controller has no screen opens nothing.
        controllers.put(new JSONObject("{instance_id:'map2',android_controller:'MapViewController'}"));
        // Appending map2 and reloading gives the More screen a third row, at index 2.
        load("tabbar");
        RecyclerView again = open(MIAMoreActivity.class, more).findViewById(R.id.recycler);
        again.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        again.layout(0, 0, 480, 800);
        // Row 2 is map2, whose MapViewController has no screen, so the click starts nothing.
        again.getChildAt(2).performClick();
        assertNull(started());
    }

    @Test
    public void theMenuRootOpensTheFirstControllerWithTheLeftMenuListingThem() throws Exception {
        // The sliding root finishes at once and starts the first controller flagged isNotChild, so
        // that screen shows a menu button and no back button.
        load("menu");
        SlidingNavigationActivity root = open(SlidingNavigationActivity.class, new Intent());
        assertTrue(root.isFinishing());
        Intent first = started();
        assertEquals("events", first.getStringExtra("instance_id"));
        assertTrue(first.getBooleanExtra("isNotChild", false));

        ComponentContainerActivity events = open(ComponentContainerActivity.class, first);
        assertEquals(View.GONE, events.findViewById(R.id.btn_back).getVisibility());
        View menuButton = events.findViewById(R.id.btn_menu);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        menuButton.performClick();
        // The drawer animates open; advancing the looper one second and calling computeScroll
        // settles it, so isDrawerVisible reports the final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawerLayout drawer = events.findViewById(R.id.menu_drawer);
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.LEFT));
        ListView menu = events.findViewById(R.id.left_menu);
        assertEquals(List.of("Events", "Login"), titles(menu));

        // Tapping Login finishes the current screen, starts login, and stores the tapped position
        // 1 under menu_last_pos.
        menu.performItemClick(null, 1, 1);
        assertTrue(events.isFinishing());
        assertEquals("login", started().getStringExtra("instance_id"));
        assertEquals(1, AppPreference.getInstance(app).getInt("menu_last_pos"));
    }

    @Test
    public void theFrameShowsTheTitleOrTheLogoAndOpensTheTutorialAndTheMap() throws Exception {
        load("dashboard");
        // The factory's scanner intent carries its instance id, which the frame uses to find the
        // Scanner title.
        Intent scanner = NavigationFactory.getInstance().getIntentByInstance(app, "scanner");
        ComponentContainerActivity screen = open(ComponentContainerActivity.class, scanner);
        TextView title = screen.findViewById(R.id.text_center);
        assertEquals("Scanner", title.getText().toString());
        // 0xFFFFFFFF as an ARGB int is opaque white.
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_back).getVisibility());

        screen.findViewById(R.id.tutorialButton).performClick();
        Intent tutorial = started();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial is built directly with the started intent, and its first page's text is
        // read after the looper runs.
        TutorialActivity pages = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scan a ticket", ((TextView) pages.findViewById(R.id.text)).getText().toString());

        // With a longitude of "0", the map intent gets no lng extra, and the address below shows
        // only the latitude followed by a comma and a space.
        screen.onMapClicked("45.46", "0");
        Intent map = started();
        assertEquals(LocationsOnMapActivity.class.getName(), map.getComponent().getClassName());
        assertNull(map.getStringExtra("lng"));
        LocationsOnMapActivity place = open(LocationsOnMapActivity.class, map);
        // A child screen of the dashboard navigation enters with the push transition.
        assertEquals(R.anim.activity_push_enter, shadowOf(place).getPendingTransitionEnterAnimationResourceId());
        // finish sets the pop exit transition, which is read from the shadow right afterwards.
        place.finish();
        assertEquals(R.anim.activity_pop_exit, shadowOf(place).getPendingTransitionExitAnimationResourceId());
        assertEquals("45.46, ", ((TextView) place.findViewById(R.id.currentLocaionAddress)).getText().toString());
        assertEquals("SCANNER", ((TextView) place.findViewById(R.id.currentPlaceTitle)).getText().toString());
        // A screen opened without extras opens the map too.
        open(MIAMoreActivity.class, new Intent(app, MIAMoreActivity.class)).onMapClicked("45.46", "9.19");
        assertEquals(LocationsOnMapActivity.class.getName(), started().getComponent().getClassName());

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());

        // A logo replaces the title unless the setting says NO; without a key there is a title.
        IPConstants.app_settings.put("app_navbar_uses_logo", "no");
        assertEquals(View.VISIBLE, open(ComponentContainerActivity.class, scanner).findViewById(R.id.text_center).getVisibility());
        // With yes, the title is hidden and the logo container shown; once the key is removed, the
        // title shows again.
        IPConstants.app_settings.put("app_navbar_uses_logo", "yes");
        Activity withLogo = open(ComponentContainerActivity.class, scanner);
        assertEquals(View.GONE, withLogo.findViewById(R.id.text_center).getVisibility());
        assertEquals(View.VISIBLE, withLogo.findViewById(R.id.logo_container).getVisibility());
        IPConstants.app_settings.remove("app_navbar_uses_logo");
        // An intent with only title_internal shows that text as the title and leaves the tutorial
        // button hidden.
        Activity internal = open(ComponentContainerActivity.class, new Intent(app, ComponentContainerActivity.class).putExtra("title_internal", "Door 3"));
        assertEquals("Door 3", ((TextView) internal.findViewById(R.id.text_center)).getText().toString());
        assertFalse(internal.findViewById(R.id.tutorialButton).isShown());
    }
}
