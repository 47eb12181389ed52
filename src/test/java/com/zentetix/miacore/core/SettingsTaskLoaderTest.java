/*
 * Runs SettingsTaskLoader on the shipped settings.json and checks the order of its callbacks. It
 * also checks where the loaded values land: IPConstants, SettingsManager's controllers and
 * beacons, the SQLite controller table, and ConfigurationUtils. The loader does its work off the
 * main thread, so the test pumps the main looper until the last callback has arrived.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTaskLoaderTest {

    @Test
    public void theShippedSettingsFileFillsTheSettingsStores() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsManager.createInstance(activity.getApplicationContext());
        // Callbacks append here in arrival order; the exact list asserted below shows that
        // onResourcesDescriptorLoaded and onError do not fire.
        final List<String> told = new ArrayList<String>();
        new SettingsTaskLoader(activity, new BaseAsyncTask.OnBaseAsyncTaskListener() {
            public void onPreExecute() { told.add("pre"); }
            public void onPostExecute() { told.add("post"); }
        }, new SettingsTaskLoader.OnSettingsListener() {
            public void onSettingsLoadingComplete() { told.add("complete"); }
            public void onResourcesDescriptorLoaded() { told.add("descriptor"); }
            public void onError() { told.add("error"); }
        }, new SettingsTaskLoaderCallbacks() {
            public void onSettingsTaskLoaded() { told.add("loaded"); }
        }).run();
        // Waits for the final callback, for no longer than the 5 s that MainLooper.runUntil
        // allows.
        MainLooper.runUntil(() -> told.contains("loaded"));

        assertEquals(Arrays.asList("pre", "post", "complete", "loaded"), told);
        assertEquals("dashboard", IPConstants.getKeySafely("app_std_navigation_type"));
        // For an absent key, getKeySafely gives an empty string rather than null.
        assertEquals("", IPConstants.getKeySafely("no_such_setting"));
        assertEquals(0, SettingsManager.getInstance().getBeaconsSettings().length);
        assertEquals("scanner", SettingsManager.getInstance().getAllControllers().get(1).get("instance_id"));
        assertEquals("YES", SQLiteHelper.getInstance(activity).getControllerByInstanceId("scanner").get("has_login"));
        // An id containing a quote and an OR clause finds no row instead of matching every
        // controller.
        assertNull(SQLiteHelper.getInstance(activity).getControllerByInstanceId("no' OR '1'='1"));
        Intent scanner = new Intent().putExtra("instance_id", "scanner");
        assertTrue(ConfigurationUtils.getConfiguration(scanner, activity).getJSONArray("components").toString().contains("\"mia.attendance_tickets\""));
        // Either instance_id or controller_instance_id on the intent selects the controller's
        // configuration.
        Intent byController = new Intent().putExtra("controller_instance_id", "scanner");
        assertTrue(ConfigurationUtils.getConfiguration(byController, activity).getJSONArray("components").toString().contains("\"mia.attendance_tickets\""));
    }
}
