/*
 * Exercises UIService's launches and static helpers. A has_login extra sends the user to the login
 * controller first. Achievement dialogs show one at a time. A level stack of activities can be
 * cleared below the top one, and external links open. The second test binds the real service to
 * UIServiceBaseActivity instances and walks their lifecycles. It checks which activity counts as
 * visible, and that a startActivity made while unbound is replayed once the service reconnects.
 * State lives in static fields of UIService and UIServiceBaseActivity, so the order of calls
 * within each test matters.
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
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UIServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theServiceGatesLoginShowsAchievementsKeepsLevelsAndOpensLinks() throws Exception {
        UIService service = Robolectric.setupService(UIService.class);
        service.onBind(new Intent());
        Activity under = Robolectric.buildActivity(NFCBaseActivity.class).setup().get();
        Activity visible = Robolectric.buildActivity(Activity.class).setup().get();
        // The visible activity is the one the service launches from and the one it records as the
        // activity under the login.
        UIService.setVisibleActivity(visible);

        // has_login yes makes the service start the login controller first, and then the requested
        // dashboard with FLAG_ACTIVITY_NEW_TASK as its only flag.
        service.launchActivity(new Intent(app, DashBoardActivity.class).putExtra("has_login", "yes"));
        Class<?> login = Factory.of(Controller.class).getControllerClass("LoginViewController");
        assertEquals(login.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DashBoardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals(visible, UIService.getActivityUnderLogin());
        service.launchActivity(new Intent(app, SmartClipActivity.class));
        assertEquals(SmartClipActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Each launch queues exactly one intent, so the queue is empty after SmartClip.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A screen started for a result keeps its task, so its result comes back to the caller.
        service.launchActivityForResult(new Intent(app, SmartClipActivity.class), 7);
        // The for-result launch goes through the visible activity with no flags set.
        assertEquals(0, shadowOf(visible).getNextStartedActivityForResult().intent.getFlags());

        // showActionDialog returns true when it shows the dialog; the dialog is posted, so the
        // looper is idled before it is read.
        assertTrue(UIService.showActionDialog("Well done", "Ten scans today", "10", "none", "none"));
        ShadowLooper.idleMainLooper();
        AchievementDialog dialog = (AchievementDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ten scans today", ((TextView) dialog.findViewById(R.id.achievement_message)).getText().toString());
        assertEquals("10", ((TextView) dialog.findViewById(R.id.achievement_value)).getText().toString());
        // While an achievement dialog is showing, another call returns false; after a dismiss, it
        // returns true again.
        assertFalse(UIService.showActionDialog("Again", "", "1", "", ""));
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(UIService.showActionDialog("Again", "", "1", "", ""));

        UIService.addActivityToLevelStack(under);
        UIService.addActivityToLevelStack(visible);
        // Finishes every activity on the stack except the last one added.
        UIService.clearLevelStackUnderCurrent();
        assertTrue(under.isFinishing());
        assertFalse(visible.isFinishing());

        // The url is read from a gson LinkedTreeMap at args.target_url, and the started intent's
        // data is that url.
        LinkedTreeMap<String, Object> args = new LinkedTreeMap<String, Object>();
        args.put("target_url", "https://tickets.example/event/5");
        HashMap<String, Object> action = new HashMap<String, Object>();
        action.put("args", args);
        assertTrue(UIService.launchExternalUrlFromService(action));
        assertEquals("https://tickets.example/event/5", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theScreenBackInFrontIsTheVisibleOneAndScreensStartIntentsWhileTheServiceIsGone() throws Exception {
        // Makes bindService really bind UIService so the activities' connections run; the property
        // is cleared in finally so later tests keep the default.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            // Resets the static connection state that another test may have left behind.
            UIServiceBaseActivity.uiservice = null;
            UIServiceBaseActivity.uiServiceBound = false;
            ActivityController<UIServiceBaseActivity> first = Robolectric.buildActivity(UIServiceBaseActivity.class).setup();
            ActivityController<UIServiceBaseActivity> second = Robolectric.buildActivity(UIServiceBaseActivity.class).setup();
            first.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            // The connection arrives only once the looper is idled.
            assertTrue(UIServiceBaseActivity.uiServiceBound);
            // Back: the second screen closes and the first comes to the front again.
            second.pause();
            first.restart().resume();
            second.stop().destroy();
            // After the second screen is paused and destroyed, the resumed first screen is the
            // visible one.
            assertEquals(first.get(), UIService.getVisibleActivity());

            // The app goes to the background: the service goes with the last binding.
            first.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            // With the last activity stopped, the binding is dropped and getUIService gives null.
            assertNull(UIServiceBaseActivity.getUIService());
            first.get().startActivity(new Intent(app, SmartClipActivity.class));
            // While unbound, startActivity starts nothing right away.
            assertNull(shadowOf(app).getNextStartedActivity());
            // Back in front, the screen opens through the service once connected again.
            first.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // After the restart and an idled looper, the held intent is started.
            assertEquals(SmartClipActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }
}
