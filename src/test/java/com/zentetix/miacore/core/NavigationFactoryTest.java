/*
 * Loads the shipped settings.json into SettingsManager and checks three things in one test. The
 * app_std_navigation_type setting picks the root activity class. NavigationFactory turns
 * controller instance ids and controller class names into intents. An intent with a permissions
 * extra is held back until the permission request is answered. Every step shares the
 * SettingsManager singleton and IPConstants.app_settings, so each assertion depends on the
 * settings that the lines before it changed.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationFactoryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSettingsNameTheNavigationRootAndTheControllersScreens() throws Exception {
        // createInstance must run before getInstance; load then fills IPConstants.app_settings,
        // which the following assertions read and overwrite in place.
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8")));
        assertEquals(DashBoardActivity.class, NavigationHelper.getNavActivity());
        IPConstants.app_settings.put("app_std_navigation_type", "Menu");
        // Here the value is "Menu", while NavigationTest loads "menu"; both select the sliding
        // activity, so the match ignores case.
        assertEquals(SlidingNavigationActivity.class, NavigationHelper.getNavActivity());
        IPConstants.app_settings.put("app_std_navigation_type", "tabbar");
        assertEquals(AppTabBarActivity.class, NavigationHelper.getNavActivity());
        assertTrue(NavigationHelper.isTabBarNavigation());

        NavigationFactory factory = NavigationFactory.getInstance();
        Class<?> login = Factory.of(Controller.class).getControllerClass("LoginViewController");
        Intent byInstance = factory.getIntentByInstance(app, "login");
        assertEquals(login.getName(), byInstance.getComponent().getClassName());
        assertEquals("title_login", byInstance.getStringExtra("title_key"));
        assertEquals(ComponentContainerActivity.class.getName(), factory.getIntentByInstance(app, "scanner").getComponent().getClassName());
        // An unknown instance id and a null one both give null rather than throwing.
        assertNull(factory.getIntentByInstance(app, "nosuch"));
        assertNull(factory.getIntentByInstance(app, null));
        // getIntentByName looks a controller up by its class's simple name, and the intent it
        // builds carries that controller's instance id.
        assertEquals("login", factory.getIntentByName(app, login.getSimpleName()).getStringExtra("instance_id"));
        assertNull(factory.getIntentByName(app, "NoSuchViewController"));

        // Clearing the list that getControllers returns leaves SettingsManager's own list
        // untouched; it still holds the three shipped controllers.
        factory.getControllers(app).clear();
        assertEquals(3, SettingsManager.getInstance().getAllControllers().size());

        NFCBaseActivity activity = Robolectric.buildActivity(NFCBaseActivity.class).setup().get();
        // The extra names a permission group, which the factory expands to the camera permission
        // and requests before it starts the screen.
        factory.startActivityAfterPermissionRequests(activity, byInstance.putExtra("permissions", Manifest.permission_group.CAMERA));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // -1 is PackageManager.PERMISSION_DENIED; the login screen is still started once the
        // answer comes, even though it is a denial.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertEquals(login.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
