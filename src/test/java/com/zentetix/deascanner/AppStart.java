package com.zentetix.deascanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.NavigationHelper;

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
 * (the dashboard of the shipped settings) opens; then it opens the navigation's first entry and
 * prints it once it shows the server's reply.
 * Not part of the test command: its name is not a test name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        MainLooper.sign(app);
        System.out.println("Application: " + app.getClass().getName());

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Screen: " + screen.getClass().getName() + " " + texts(screen.getWindow().getDecorView(), new ArrayList<String>()));
            if (screen.getClass() == NavigationHelper.getNavActivity()) {
                System.out.println("The main navigation is open; its first entry opens.");
                ListView entries = screen.findViewById(R.id.controllers);
                entries.performItemClick(entries.getChildAt(0), 0, 0);
                Intent first = shadowOf(app).getNextStartedActivity();
                Activity opened = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                // The shipped first entry (events) fills itself from the server's reply: wait for
                // it (at most MainLooper's 5 s), then print the screen.
                List<String> before = texts(opened.getWindow().getDecorView(), new ArrayList<String>());
                MainLooper.runUntil(() -> !texts(opened.getWindow().getDecorView(), new ArrayList<String>()).equals(before));
                System.out.println("Screen: " + opened.getClass().getName() + " " + texts(opened.getWindow().getDecorView(), new ArrayList<String>()));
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
