package com.zentetix.miacore.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Receives the activity and memory callbacks of the Application that LifecycleManager forwards to
 * its listeners.
 */
public interface LifecycleListener {

    void onActivityCreated(Activity activity, Bundle bundle);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle bundle);

    void onActivityDestroyed(Activity activity);

    /**
     * The level is that of ComponentCallbacks2.onTrimMemory.
     */
    void onAppTrimMemory(int level);

    void onAppConfigurationChanged(Configuration configuration);

    void onAppLowMemory();
}
