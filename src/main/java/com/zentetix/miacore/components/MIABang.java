/*
 * Turns fragment and activity lifecycle events into bang signals for its screen. onCreate
 * registers with LifecycleManager (onDestroy removes it) and marks the component not yet
 * instantiated; onComponentsReady then sets instantiated and fires the first willAppear,
 * willAppearOnce and didAppear. After that, onResume and onPause fire the appear and disappear
 * bangs, steered by two flags that the lifecycle callbacks set: activityGoneBackground when this
 * fragment's activity saves its state, and appGoneBackground when a UI-hidden memory trim follows.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.lifecycle.LifecycleListener;
import com.zentetix.miacore.lifecycle.LifecycleManager;

@Signals({
    @Signal({"bang.loadbang", "loadBang"}),
    @Signal({"bang.willappear_bang", "willAppear"}),
    @Signal({"bang.willappear_bang_once", "willAppearOnce"}),
    @Signal({"bang.didappear_bang", "didAppear"}),
    @Signal({"bang.willdisapper_bang", "willDisappear"}),
    @Signal({"bang.diddisapper_bang", "didDisappear"}),
    @Signal({"bang.did_become_active", "onBecomeActive"}),
})
public class MIABang extends MIABaseComponent implements LifecycleListener {


    //Properties
    boolean instantiated = false;
    // Set only by onAppTrimMemory and cleared by the next onResume, which then fires
    // onBecomeActive in place of willAppear.
    boolean appGoneBackground = false;
    // True from this activity saving its instance state until its next resume, or until a
    // UI-hidden trim turns it into appGoneBackground; while true, onPause fires no disappear bangs
    // and onResume no willAppear.
    boolean activityGoneBackground = false;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Register with lifecycle package
        LifecycleManager.getInstance().addListener(this);

        //Component
        setRetainInstance(true);
        instantiated = false;
        componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Load Bang
        if (!instantiated) {
            // Only while onComponentsReady has not yet run; after it, a resume fires
            // onBecomeActive or willAppear instead.
            fireSignal("loadBang", null);
        } else {

            //App Did Come From Background
            if (appGoneBackground) {
                // Cleared first so that the next plain resume goes back to firing willAppear.
                appGoneBackground = false;
                fireSignal("onBecomeActive", null);
            } else if (!activityGoneBackground) {
                fireSignal("willAppear", null);
            }

        }


    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        instantiated = true;
        // willAppearOnce and didAppear fire only here, so they follow the components becoming
        // ready rather than each resume.
        fireSignal("willAppear", null);
        fireSignal("willAppearOnce", null);
        fireSignal("didAppear", null);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (instantiated) {
            if (!activityGoneBackground) {
                fireSignal("willDisappear", null);
                fireSignal("didDisappear", null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LifecycleManager.getInstance().removeListener(this);
    }

    @Override
    public Object onMessageReceived(String uid, String event_loop_uid, Object message) {
        return null;
    }















    /**
     * Lifecycle Listener events
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only callbacks for this fragment's own activity touch the flag; other activities in the
        // app leave it alone.
        if (activity == getActivity()) {
            activityGoneBackground = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity == getActivity()) {
            activityGoneBackground = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onAppTrimMemory(int level) {
        // Only a UI-hidden trim after this activity saved its state counts as the app leaving the
        // foreground; a trim at any other level, or while the activity has not saved its state,
        // leaves both flags unchanged.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && activityGoneBackground) {
            appGoneBackground = true;
            activityGoneBackground = false;
        }
    }

    @Override
    public void onAppLowMemory() {

    }

    @Override
    public void onAppConfigurationChanged(Configuration newConfig) {

    }
}
