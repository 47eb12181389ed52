/*
 * Checks the application object's startup and its memory callbacks under Robolectric, which builds
 * the app before each test. The startup test reads the factories' registrations, a stored
 * preference, the services started in their order, and the lifecycle calls that a proxy listener
 * sees. The memory test seeds a preference, a cached file and a beacon transition, then checks
 * which trim levels reset or send them by counting log lines tagged miacore. The beacon test fills
 * the static IPConstants.ibeacons_settings, which clearSettings resets after every test.
 */
package com.zentetix.miacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;

import com.zentetix.deascanner.components.DEAAttendanceAlertMessage;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.beacons.MIABeaconService;
import com.zentetix.miacore.beacons.Region;
import com.zentetix.miacore.beacons.Transition;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.lifecycle.LifecycleListener;
import com.zentetix.miacore.lifecycle.LifecycleManager;
import com.zentetix.miacore.logger.channels.BeaconChannel;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.MIAServiceLocator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MIABundleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference file is read directly, so the assertions check the stored values.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("app_preference", Context.MODE_PRIVATE);

    @After
    public void clearSettings() {
        // A static field outlives a single test in the same run, so it is reset here to keep one
        // test's regions out of the next.
        IPConstants.ibeacons_settings = null;
    }

    @Test
    public void startSetsUpTheAppAsAndroidCreatesIt() {
        // The singleton being the Robolectric-built application shows that it is set while the app
        // is created.
        assertSame(app, MIABundle.getInstance());
        assertEquals(com.zentetix.deascanner.controllers.LoginViewActivityNew.class,
                Factory.of(Controller.class).getControllerClass("loginviewcontroller"));
        assertEquals(DEAAttendanceAlertMessage.class, Factory.of(Component.class).getComponentClass("dea.attendance_alert_message"));
        // The -1 default tells a missing key apart from the stored 0.
        assertEquals(0, preferences.getInt("menu_last_pos", -1));

        ShadowApplication shadow = shadowOf(app);
        // getNextStartedService removes the services in start order, so the shop cart service must
        // start first and the API service second.
        assertEquals(MIAShopCartService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(MIAApiService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

        List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every LifecycleListener method called on it and
        // returns null, which suits void callbacks.
        LifecycleManager.getInstance().addListener((LifecycleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LifecycleListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        // setup drives the activity through create, start and resume, and the listener must see
        // exactly those three calls, in that order.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Arrays.asList("onActivityCreated", "onActivityStarted", "onActivityResumed"), calls);
    }

    @Test
    public void memoryCallbacksFinalizeAndSendBeaconDataOnlyWhenTheUiIsHidden() throws Exception {
        // Seeding 3 makes the reset to 0 visible.
        AppPreference.getInstance(app).putInt("menu_last_pos", 3);
        File cached = new File(MIAServiceLocator.getInstance(app).getMIAOfflineCacheService().getDirectory(), "page.json");
        assertTrue(cached.createNewFile());
        // A transition with a null region is enough to queue one entry in the channel.
        BeaconChannel.getInstance().add(new Transition(null));

        // At RUNNING_LOW the preference and the offline cache are reset, but no beacon data is
        // sent.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(0, preferences.getInt("menu_last_pos", -1));
        assertFalse(cached.exists());
        assertEquals(0, beaconLines());

        // UI_HIDDEN is the level that sends the queued beacon data, which shows up as log lines.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(beaconLines() > 0);
        // After the log is cleared, a second send logs nothing, so the first send emptied the
        // channel.
        ShadowLog.clear();
        BeaconChannel.getInstance().send();
        assertEquals(0, beaconLines());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void restartingTheBeaconManagerKeepsTheActiveRegions() {
        // Two empty settings maps give two regions.
        IPConstants.ibeacons_settings = new HashMap[]{new HashMap<String, String>(), new HashMap<String, String>()};
        MIABundle.getInstance().startBeaconManager();
        MIABeaconService first = MIABeaconService.getInstance();
        assertEquals(2, first.getRegions().size());
        assertTrue(first.getActiveRegions().isEmpty());

        Region entered = first.getRegions().get(1);
        Transition transition = new Transition(entered);
        transition.setActiveRegions(new ArrayList<>(Collections.singletonList(entered)));
        // Region 1 becomes the only active region through this transition.
        first.onTransition(transition);

        // Restarting builds a new service instance; the assertions show that the active region
        // moves to it and the old instance is left with none.
        MIABundle.getInstance().startBeaconManager();
        MIABeaconService second = MIABeaconService.getInstance();
        assertNotSame(first, second);
        assertEquals(Collections.singletonList(entered), second.getActiveRegions());
        assertTrue(first.getActiveRegions().isEmpty());
    }

    private static long beaconLines() {
        // Counts the miacore log entries whose message contains "beacon transition".
        return ShadowLog.getLogsForTag("miacore").stream().filter(line -> line.msg.contains("beacon transition")).count();
    }
}
