/*
 * Base Application class. On create it stores itself as a static singleton, sets the Glide tag id
 * and the Roboto fonts, and initializes the utilities, factories, lifecycle manager, logger, and
 * the permission and navigation singletons. It then starts the cart, API and attendance services.
 * It listens to the lifecycle manager it registers with the system, so termination, memory
 * trimming and low memory all reset the saved menu position and finalize the offline cache.
 * Trimming at the UI-hidden level also sends beacon data. startBeaconManager rebuilds the beacon
 * service and carries over the regions it was tracking.
 */
package com.zentetix.miacore;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.beacons.MIABeaconService;
import com.zentetix.miacore.beacons.Region;
import com.zentetix.miacore.beacons.Transition;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.lifecycle.LifecycleListener;
import com.zentetix.miacore.lifecycle.LifecycleManager;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.logger.channels.BeaconChannel;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.services.MIAServiceLocator;
import com.zentetix.miacore.utils.ApplicationUtils;
import com.zentetix.miacore.utils.InstallationUtils;
import com.tsengvn.typekit.Typekit;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reporting is only configured here. It starts when ableCrashReport() calls ACRA.init.
 */
@ReportsCrashes(
        formKey = "Report",
        mailTo = "crash-reports@mailhost.example"
)
public class MIABundle extends MultiDexApplication implements LifecycleListener {
    /**
     * Set at the start of onCreate and null before that, so getInstance(), ableCrashReport() and
     * startBeaconManager() depend on onCreate having run.
     */
    private static MIABundle instance;

    @Override
    public void onCreate() {
        super.onCreate();
        MIABundle.instance = this;

        // Glide keeps its request in the view tag with this id, which leaves each view's default
        // tag free. This must run before any Glide load.
        ViewTarget.setTagId(R.id.glide_image_tag);

        // Registers the four Roboto styles from the assets folder as Typekit's normal, bold,
        // italic and bold-italic typefaces.
        Typekit.getInstance()
                .addNormal(Typekit.createFromAsset(this, "fonts/Roboto-Regular.ttf"))
                .addBold(Typekit.createFromAsset(this, "fonts/Roboto-Bold.ttf"))
                .addItalic(Typekit.createFromAsset(this, "fonts/Roboto-Italic.ttf"))
                .addBoldItalic(Typekit.createFromAsset(this, "fonts/Roboto-BoldItalic.ttf"));


        InstallationUtils.initialize();
        ApplicationUtils.setReleaseMode(this.getApplicationContext());
        // Subclasses add their custom providers after super.onCreate() returns, so the factories
        // are already initialized by then.
        Factory.initialize();

        // The manager must exist before this listener is added and before it is registered for
        // system callbacks below.
        LifecycleManager.initialize();
        LifecycleManager.getInstance().addListener(this);

        Logger.initialize(this.getApplicationContext());

        PermissionManager.setInstance(new PermissionManager());
        NavigationFactory.setInstance(new NavigationFactory());

        // Resets the stored menu position to 0 at every launch. finalizePreferences does the same
        // on exit and under memory pressure.
        AppPreference.getInstance(this).putInt("menu_last_pos", 0);

        // Level 20 received when application backgrounded, you need to register this component to allow the beacons events when backgrounded
        registerComponentCallbacks(LifecycleManager.getInstance());
        // Receive activity lifecycle callbacks
        registerActivityLifecycleCallbacks(LifecycleManager.getInstance());

        // Start services
        MIAShopCartService.startService(this.getApplicationContext());
        MIAApiService.startService(this.getApplicationContext());
        MIAAttendancesService.startService(this.getApplicationContext(), null);
    }

    /**
     *  (Re)start the beacon service, keeping the currently active regions
     */
    public void startBeaconManager() {
        // If no beacon service exists yet, the new service gets whatever active regions this fresh
        // Transition holds.
        Transition transition = new Transition(null);

        if(MIABeaconService.getInstance() != null) {
            // The region list is copied before destroy(), so the new service tracks the same
            // regions as the old one. The cast expects getActiveRegions() to return an ArrayList.
            ArrayList<Region> listRegions = (ArrayList<Region>) MIABeaconService.getInstance().getActiveRegions().clone();
            transition.setActiveRegions(listRegions);
            MIABeaconService.getInstance().destroy();
        }

        MIABeaconService.createFromMap(
                MIABundle.getInstance().getApplicationContext(),
                IPConstants.ibeacons_settings,
                transition.getActiveRegions()
        );
    }

    @Override
    public void onTerminate() {
        // Preferences and cache are finalized before the framework's own termination runs.
        this.finalizeAll();
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onAppTrimMemory(int level) {
        // finalizeAll runs at every trim level passed in. Beacon data is sent only at
        // TRIM_MEMORY_UI_HIDDEN (value 20), the level reported when the app's UI is no longer
        // visible.
        this.finalizeAll();

        // Send beacon data when the app is backgrounded
        if(level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            BeaconChannel.getInstance().send();
        }
    }

    @Override
    public void onAppConfigurationChanged(Configuration configuration) {}

    @Override
    public void onAppLowMemory() {
        this.finalizeAll();
    }

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static MIABundle getInstance() {
        return instance;
    }

    /*
     * Enable crash reporting
     */
    public static void ableCrashReport() {
        // Reads the stored instance, so this is only meaningful after onCreate.
        ACRA.init(MIABundle.instance);
    }

    /**
     *  Execute all finalization methods...
     */
    private void finalizeAll() {
        this.finalizePreferences();
        this.finalizeCache();
    }

    private void finalizePreferences() {
        AppPreference.getInstance(this).putInt("menu_last_pos", 0);
    }

    private void finalizeCache() {
        try {
            // A failure here is printed and swallowed, so a cache error does not escape the
            // lifecycle callbacks that call finalizeAll.
            MIAServiceLocator.getInstance(this).getMIAOfflineCacheService().finalizeService();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
