package com.zentetix.deascanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.SessionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (see README): runs the app in Robolectric from its manifest as Android starts
 * it (the Application, then the launcher, with its services really bound), allows each permission
 * it asks for, and prints each screen it opens, with its visible texts, until the main navigation
 * (the dashboard of the shipped settings) opens; then it opens each of the navigation's entries
 * (the active controllers of the settings) and prints each screen they open once it shows the
 * server's reply, logging in as a stand-in user where a login screen opens, then the scanner of the
 * first event. An activity the manifest does not declare is refused, as on a device.
 * Not part of the test command: its name is not a test name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {


    @Test
    public void start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        // As a device does: an activity the manifest does not declare cannot be started.
        shadowOf(app).checkActivities(true);
        // The system's permission screen, which a device has, answered below as the user would.
        Intent permissionScreen = new Intent("android.content.pm.action.REQUEST_PERMISSIONS").setPackage("org.robolectric.permissioncontroller");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(permissionScreen, new ResolveInfo());
        // The Application started its API service before Robolectric was told to bind real
        // services: start it again, as the app does, now that it binds.
        MIAApiService.startService(app);
        MainLooper.sign(app);
        System.out.println("Application: " + app.getClass().getName());

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Screen: " + screen.getClass().getName() + " " + texts(screen.getWindow().getDecorView(), new ArrayList<String>()));
            if (screen.getClass() == NavigationHelper.getNavActivity()) {
                System.out.println("The main navigation is open; each of its entries opens in turn.");
                ListView entries = screen.findViewById(R.id.controllers);
                // The first entry again at the end: it needs the session the walk logged in with.
                Activity last = null;
                for (int i = 0; i <= entries.getAdapter().getCount(); i++) {
                    int entry = i % entries.getAdapter().getCount();
                    System.out.println("Entry: " + entries.getAdapter().getItem(entry));
                    entries.performItemClick(null, entry, entry);
                    for (Intent opened = shadowOf(app).getNextStartedActivity(); opened != null; opened = shadowOf(app).getNextStartedActivity()) {
                        if (opened.getComponent() != null) {
                            last = show(opened);
                        }
                    }
                }
                // The scanner, which no entry offers, opens for the event tapped on the events screen.
                System.out.println("Tap: the first event");
                MIABaseContainer events = (MIABaseContainer) ((FragmentActivity) last).getSupportFragmentManager().getFragments().get(0);
                ((RecyclerView) events.getComponentById("list").getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
                show(shadowOf(app).getNextStartedActivity());
                return;
            }
            ShadowActivity.PermissionsRequest answered = null;
            while (!screen.isFinishing()) {
                final ShadowActivity.PermissionsRequest before = answered;
                MainLooper.runUntil(() -> screen.isFinishing() || shadowOf(screen).getLastRequestedPermission() != before);
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                if (asked == before) {
                    break;
                }
                System.out.println("Allowed: " + Arrays.toString(asked.requestedPermissions));
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                answered = asked;
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        throw new AssertionError("The app stopped before its main navigation.");
    }

    /**
     * Opens the screen of the intent and prints it once it shows the server's reply (at most
     * MainLooper's 5 s); a login screen is filled in with a stand-in user and sent.
     */
    private static Activity show(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> before = texts(screen.getWindow().getDecorView(), new ArrayList<String>());
        MainLooper.runUntil(() -> !texts(screen.getWindow().getDecorView(), new ArrayList<String>()).equals(before));
        System.out.println("Screen: " + screen.getClass().getName() + " " + texts(screen.getWindow().getDecorView(), new ArrayList<String>()));
        if (screen instanceof LoginViewActivityNew) {
            ((EditText) screen.findViewById(R.id.login_username)).setText("gate1");
            ((EditText) screen.findViewById(R.id.login_password)).setText("north-gate");
            screen.findViewById(R.id.login_button).performClick();
            MainLooper.runUntil(screen::isFinishing);
            System.out.println("Logged in as gate1: " + SessionProvider.haveLoginToken(screen) + " " + texts(screen.getWindow().getDecorView(), new ArrayList<String>()));
        }
        return screen;
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
