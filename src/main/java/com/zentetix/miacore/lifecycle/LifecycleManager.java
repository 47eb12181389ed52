/*
 * Forwards every Android activity-lifecycle, trim-memory, low-memory and configuration-change
 * callback it receives to a list of registered listeners. The app reaches it through a
 * process-wide instance that exists only after initialize() has been called. Listeners are added
 * and removed with addListener and removeListener. Each callback walks the list in registration
 * order and skips null entries.
 */
package com.zentetix.miacore.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Stays null until initialize() runs, so getInstance() returns null before then. Each later
     * initialize() swaps in a fresh manager with an empty list, so listeners registered on the old
     * instance stop receiving events.
     */
    private static LifecycleManager instance;
    /**
     * An ArrayList, so listeners are notified in the order they were added. Adding the same
     * listener twice means it is called twice per event.
     */
    private List<LifecycleListener> listeners;

    public static void initialize(){

        instance = new LifecycleManager();
    }

    public static LifecycleManager getInstance(){

        return instance;
    }

    private LifecycleManager(){

        listeners = new ArrayList<>();
    }

    public void addListener(LifecycleListener listener){

        if(listeners != null && listener != null)
            listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry. A listener added twice needs two
     * removals to stop receiving events.
     */
    public void removeListener(LifecycleListener listener){

        if(listeners != null && listener != null)
            listeners.remove(listener);
    }

    @Override
    public void onActivityStopped(Activity activity) {

        if(listeners != null){

            // Listeners must not be added or removed from inside a callback. The for-each iterator
            // over this ArrayList would throw ConcurrentModificationException.
            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onActivityCreated(activity, bundle);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onActivitySaveInstanceState(activity, bundle);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onActivityDestroyed(activity);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                // The platform's onTrimMemory is relayed under the listener name onAppTrimMemory,
                // with the level passed through unchanged.
                if(listener != null)
                    listener.onAppTrimMemory(level);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onAppConfigurationChanged(configuration);
            }
        }
    }

    @Override
    public void onLowMemory() {

        if(listeners != null){

            for(LifecycleListener listener : listeners){

                if(listener != null)
                    listener.onAppLowMemory();
            }
        }
    }
}
