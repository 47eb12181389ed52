/*
 * Chooses the window animation each Android activity plays as it enters and leaves, using a
 * process-wide count of pushed activities to decide. overrideEnterTransition counts an activity up
 * and overrideExitTransition counts it down, so each entry call needs a matching exit call for the
 * count, and with it the push and pop animations, to stay right. The navigation mode reported by
 * NavigationHelper and the activity's container kind select the case, while login, registration,
 * splash and dashboard screens are handled apart. Two string fields sit alongside as plain
 * last-value holders.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.FacebookRegistrationActivity;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.RegistrationViewActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;

public class ActivityUtils {
    /**
     * Shared by every activity in the process; it counts non-tab activities that have entered and
     * not yet exited, and never goes below zero.
     */
    private static int activityStackSize = 0;
    /**
     * Written and read only through the setters and getters below; no transition logic here
     * depends on these two fields.
     */
    private static String lastCCResumed = null;
    private static String lastCCPaused = null;

    public static void incrementStackSize(){
        activityStackSize++;
    }
    public static void decrementStackSize(){
        activityStackSize--;
        // Clamped so that an exit with no counted entry cannot push the count negative, which
        // would delay push animations for the activities that follow.
        if(activityStackSize<0){
            activityStackSize = 0;
        }
    }

    public static int getStackSize(){
        return activityStackSize;
    }

    public static void overrideEnterTransition(Activity activity) {
        // Null, splash and dashboard activities keep the system default transition: this empty
        // branch neither overrides the animation nor touches the count.
        if (activity==null || activity instanceof AppSplashActivity || activity instanceof DashBoardActivity) {
        } else if (activity instanceof LoginViewActivity || activity instanceof LoginViewActivityNew || activity instanceof RegistrationViewActivity || activity instanceof RegistrationViewActivityNew || activity instanceof FacebookRegistrationActivity) {
            // Passing 0 for both the enter and exit resources turns the animation off.
            activity.overridePendingTransition(0, 0);
        } else {
            if (NavigationHelper.isDashBoardNavigation()) {

                boolean isChildContainer = NavigationHelper.isChildContainer(activity);
                boolean isTabContainer = NavigationHelper.isTabContainer(activity);
                boolean isPushContainer = NavigationHelper.isPushContainer(activity);

                //controlling stack size count
                if (!isTabContainer) {
                    incrementStackSize();
                }

                // The count already includes this activity, so the first non-child activity (count
                // 1) enters without animation and the second (count 2) slides in, while a child
                // container slides in as soon as the count reaches 1.
                if ((activityStackSize > 1 && !isChildContainer) || (activityStackSize > 0 && isChildContainer)) {
                    // Tab containers are not counted, and push containers are counted but do not
                    // animate.
                    if (isTabContainer || isPushContainer) {
                        activity.overridePendingTransition(0, 0);
                    } else {
                        activity.overridePendingTransition(R.anim.activity_push_enter, 0);
                    }

                } else {
                    activity.overridePendingTransition(0, 0);
                }
            } else if (NavigationHelper.isMenuNavigation()) {

                boolean isChildContainer = NavigationHelper.isChildContainer(activity);
                boolean isTabContainer = NavigationHelper.isTabContainer(activity);
                boolean isSplashActivity = activity instanceof AppSplashActivity;
                boolean isPushContainer = NavigationHelper.isPushContainer(activity);


                //controlling stack size count
                if (isChildContainer && !isTabContainer && !isSplashActivity) {
                    incrementStackSize();
                }

                if (isChildContainer && !isTabContainer && !isSplashActivity) {
                    if (isPushContainer) {
                        activity.overridePendingTransition(0, 0);
                    } else {
                        activity.overridePendingTransition(R.anim.activity_push_enter, 0);
                    }

                } else {
                    activity.overridePendingTransition(0, 0);
                }


            } else {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    public static void overrideExitTransition(Activity activity) {
        if (activity==null || activity instanceof AppSplashActivity || activity instanceof DashBoardActivity) {
        } else if (activity instanceof LoginViewActivity || activity instanceof LoginViewActivityNew || activity instanceof RegistrationViewActivity || activity instanceof RegistrationViewActivityNew || activity instanceof FacebookRegistrationActivity) {
            activity.overridePendingTransition(0, 0);
        } else {

            boolean isTabContainer = NavigationHelper.isTabContainer(activity);

            // Checked before the decrement so the leaving activity still counts: with a count of 1
            // it plays the pop animation, and the count then drops to 0.
            if (activityStackSize > 0 && !isTabContainer) {
                activity.overridePendingTransition(0, R.anim.activity_pop_exit);
            }

            // Every non-tab activity decrements here, whatever the navigation mode did to the
            // count on entry.
            if (!isTabContainer) {
                decrementStackSize();
            }
        }
    }

    public static void setLastCCResumed(String cc){
        lastCCResumed = cc;
    }
    public static void setLastCCPaused(String cc){
        lastCCPaused = cc;
    }
    public static String getLastCCResumed(){
        return lastCCResumed;
    }
    public static String getLastCCPaused(){
        return lastCCPaused;
    }
}
