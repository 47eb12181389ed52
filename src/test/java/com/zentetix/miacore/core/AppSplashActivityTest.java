/*
 * Robolectric tests take the splash screen from launch through loading the app settings and
 * connecting to UIService, then check which screen it opens next: the main navigation, a login, an
 * intermediate smart clip screen, a Bluetooth LE dialog followed by a location request, or a
 * settings error dialog. Most tests call launch(), edit the loaded settings, then call bind(), so
 * the edits are in place when the splash decides what to open. Started intents come off the shadow
 * application's queue one per getNextStartedActivity call, so the assertions follow the order of
 * starts.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppSplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set by each bind(), so screens the splash opens later can be connected to the same UIService
     * the splash used.
     */
    private IBinder binder;

    @Before
    public void fresh() {
        // These are static fields that outlive a single test, so a service or settings left by an
        // earlier test, or by an earlier pass of the loop in
        // aPushOpensOverTheFirstScreenOfTheTabBarAndOfTheMenu, could otherwise reach this one.
        UIServiceBaseActivity.uiservice = null;
        UIServiceBaseActivity.uiServiceBound = false;
        // Must start null: launch() waits for a non-null value, and with stale settings that wait
        // would return at once.
        IPConstants.app_settings = null;
        AppPreference.getInstance(app).putBoolean("ble_adv_ok", false);
        // Granted up front; the beacon test expects the location request to be the last permission
        // asked for, and the login test expects no request at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainLooper.sign(app);
    }

    @After
    public void realServicesOff() {
        // Only the launcher test sets this property; clearing it after each test keeps the other
        // tests on the bind() path.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theLauncherLoadsTheSettingsThenOpensTheMainNavigation() throws Exception {
        // This test never calls bind(), so the splash has to get its UIService connection on its
        // own while this property is set.
        System.setProperty("robolectric.bindRealServices", "true");
        // A leftover post-login navigation entry; with no login required at start-up the splash
        // removes it, as the last assertion checks.
        new ObjectStore(app).store("storedNavigationClassForPostLogin", "from an earlier start");
        // Resolving the manifest's launcher entry and casting the result also checks that the
        // launcher activity is AppSplashActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppSplashActivity splash = (AppSplashActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Loading the settings and moving to the next screen happen asynchronously, so the main
        // looper is run until the splash finishes.
        MainLooper.runUntil(splash::isFinishing);

        assertEquals(DashBoardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, splash.findViewById(R.id.loadingBox).getVisibility());
        MemCacheableImageView background = splash.findViewById(R.id.background_container);
        assertEquals(16, background.getDrawable().getIntrinsicHeight());
        assertEquals("DEA Scanner", new ObjectStore(app).get("application_name", String.class));
        assertFalse(new ObjectStore(app).contains("storedNavigationClassForPostLogin"));
    }

    @Test
    public void settingsThatFailToLoadShowAnErrorWhoseRetryStartsTheSplashAgain() throws Exception {
        AppSplashActivity splash = launch(new Intent());
        // launch() has already loaded settings; clearing them before bind() makes the splash see
        // them as failed to load.
        IPConstants.app_settings = null;
        bind(splash);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_error_message), shadowOf(dialog).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Retry starts the settings load again, so the test waits for the settings to reappear.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.runUntil(() -> IPConstants.app_settings != null);
        assertTrue(IPConstants.app_settings != null);
    }

    @Test
    public void smartClipGoesOnToTheMainNavigation() throws Exception {
        AppSplashActivity splash = launch(new Intent());
        // With this flag the splash opens SmartClipActivity instead of the navigation, naming
        // itself as the parent and finishing.
        IPConstants.app_settings.put("app_std_smart_clip_adv", "yes");
        bind(splash);

        Intent clip = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartClipActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals("splash", clip.getStringExtra("parent"));
        assertTrue(splash.isFinishing());
        SmartClipActivity screen = Robolectric.buildActivity(SmartClipActivity.class, clip).setup().get();
        // Connecting the clip screen to the same binder makes it go on to DashBoardActivity and
        // close.
        screen.onServiceConnected(null, binder);
        assertEquals(DashBoardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void beaconsWithoutBluetoothLeShowTheDialogThenAskForTheLocation() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        AppSplashActivity splash = launch(new Intent());
        // One beacon region makes the beacon settings non-empty, which together with the missing
        // Bluetooth LE leads to the no_ble dialog.
        HashMap<String, String> region = new HashMap<String, String>();
        region.put("uuid", "f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        IPConstants.ibeacons_settings = new HashMap[]{region};
        bind(splash);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_ble_title), shadowOf(dialog).getTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The positive button stores ble_adv_ok as true and leads to a fine location request,
        // which arrives asynchronously.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.runUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        assertTrue(AppPreference.getInstance(app).getBoolean("ble_adv_ok"));

        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The splash stays while the question is open, and closes once the navigation opens.
        assertFalse(splash.isFinishing());
        // Answers the request with results of 0, which is PackageManager.PERMISSION_GRANTED, after
        // which the splash opens the navigation and closes.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        assertEquals(DashBoardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginAtStartUpOpensTheLoginAndKeepsTheNavigationForAfterIt() throws Exception {
        AppSplashActivity splash = launch(new Intent());
        // Requiring a login at start-up makes the login controller the only screen started, with
        // no permission request.
        IPConstants.app_settings.put("app_std_require_login_at_startup", "Yes");
        bind(splash);

        Class<?> login = Factory.of(Controller.class).getControllerClass("LoginViewController");
        assertEquals(login.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        ObjectStore store = new ObjectStore(app);
        // The navigation that would have opened is kept under these keys for the login screen to
        // open after logging in; here the bundle is empty.
        assertEquals(DashBoardActivity.class.getName(), store.get("storedNavigationClassForPostLogin", String.class));
        assertEquals(new HashMap<String, Object>(), store.get("storedNavigationBundleForPostLogin", HashMap.class));
    }

    @Test
    public void pushExtrasReachTheNavigationAndThePushStackAndTheReadReceiptIsSent() throws Exception {
        // The i value comes back in the read receipt; c arrives in the navigation without its
        // trailing viewcontroller, and id arrives as uniqid.
        Intent push = new Intent().putExtra("c", "componentcontainerviewcontroller").putExtra("id", "77")
                .putExtra("controller_instance_id", "scanner").putExtra("controller_context", "{\"eid\":\"5\"}").putExtra("i", "900");
        // Port 0 lets the system pick a free port, which is read back below to build the pusher
        // URL.
        HttpServer server = StandInServer.start(0, new File("stubs/server/products.json"));
        AppSplashActivity splash = launch(push);
        // The read receipt goes to this pusher URL, so it has to point at the test server.
        IPConstants.app_settings.put("app_std_pusher_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/pusher.php");
        bind(splash);

        Intent navigation = shadowOf(app).getNextStartedActivity();
        assertEquals(DashBoardActivity.class.getName(), navigation.getComponent().getClassName());
        assertEquals("componentcontainer", navigation.getStringExtra("c"));
        assertEquals("componentcontainer", navigation.getStringExtra("ctrl"));
        assertEquals("77", navigation.getStringExtra("uniqid"));
        assertEquals("scanner", navigation.getStringExtra("controller_instance_id"));
        assertEquals("YES", navigation.getStringExtra("isPushOpened"));
        Map<?, ?> params = JSONParser.getInstance().parse(navigation.getStringExtra("pushDetailParams"), HashMap.class);
        assertEquals("true", params.get("isPush"));

        DashBoardActivity root = Robolectric.buildActivity(DashBoardActivity.class, navigation).setup().get();
        // Once connected, the navigation replays the push: the scanner needs a login, so the login
        // starts first and the ComponentContainerActivity target follows with has_login YES.
        root.onServiceConnected(null, binder);
        Class<?> login = Factory.of(Controller.class).getControllerClass("LoginViewController");
        assertEquals(login.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent target = shadowOf(app).getNextStartedActivity();
        assertEquals(ComponentContainerActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("{\"eid\":\"5\"}", target.getStringExtra("controller_context"));
        assertEquals("YES", target.getStringExtra("has_login"));

        // The receipt is sent in the background, so the test waits until the server has recorded
        // one before stopping it.
        MainLooper.runUntil(() -> !StandInServer.readReceipts().isEmpty());
        server.stop(0);
        Map<String, String> receipt = StandInServer.readReceipts().get(0);
        assertEquals("900", receipt.get("i"));
        assertEquals("android", receipt.get("platform"));
        assertEquals(Utils.getDeviceToken(app), receipt.get("dtoken"));
        assertTrue(receipt.get("dtoken").length() > 0);
    }

    @Test
    public void aPushOpensOverTheFirstScreenOfTheTabBarAndOfTheMenu() throws Exception {
        // Each navigation type gets its own pass; fresh() is called by hand so every pass starts
        // from the state a new test would have.
        for (String navigation : new String[]{"tabbar", "menu"}) {
            fresh();
            AppSplashActivity splash = launch(new Intent().putExtra("controller_instance_id", "scanner").putExtra("controller_context", "{\"eid\":\"5\"}"));
            IPConstants.app_settings.put("app_std_navigation_type", navigation);
            bind(splash);
            Intent root = shadowOf(app).getNextStartedActivity();
            UIServiceBaseActivity screen = Robolectric.buildActivity(Class.forName(root.getComponent().getClassName()).asSubclass(UIServiceBaseActivity.class), root).setup().get();
            screen.onServiceConnected(null, binder);
            // The most recent first: the scanner needs a login, which opens over it.
            assertEquals(Factory.of(Controller.class).getControllerClass("LoginViewController").getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            Intent pushed = shadowOf(app).getNextStartedActivity();
            // navigation is the failure message, so a failing pass names its navigation type.
            assertEquals(navigation, "scanner", pushed.getStringExtra("instance_id"));
            assertEquals("{\"eid\":\"5\"}", pushed.getStringExtra("controller_context"));
            assertEquals("true", pushed.getStringExtra("isPush"));
            assertEquals(navigation, "events", shadowOf(app).getNextStartedActivity().getStringExtra("instance_id"));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    /**
     * Starts the splash; its settings load, then wait for the UI service (bind).
     */
    private AppSplashActivity launch(Intent intent) throws Exception {
        AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class, intent).setup().get();
        MainLooper.runUntil(() -> IPConstants.app_settings != null);
        return splash;
    }

    /**
     * Does what the system would do on binding: builds UIService, passes its binder to
     * onServiceConnected, then waits until the splash either closes or shows a dialog.
     */
    private void bind(AppSplashActivity splash) throws Exception {
        binder = Robolectric.setupService(UIService.class).onBind(new Intent());
        splash.onServiceConnected(null, binder);
        MainLooper.runUntil(() -> splash.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }
}
