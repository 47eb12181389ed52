package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.zentetix.miacore.utils.Utils;

public class UIServiceBaseActivity extends NFCBaseActivity implements ServiceConnection
{
    /**
     * These fields are static and shared by every activity of this type, so the last connection or
     * disconnection wins.
     */
    public static UIService uiservice;

    /* Has the UI Service been bound yet? */
    public static boolean uiServiceBound = false;

    /* An intent started before the service was connected, launched through it once connected. */
    private Intent pendingIntent;

    /**
     * Mark this activity as the visible one.
     *
     * @param savedInstanceState
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onStart sets it again each time the activity comes back to the front.
        UIService.setVisibleActivity(this);
    }

    /**
     * When we start the activity ensure that we also start the
     * UIService or login will not work properly!
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        UIService.setVisibleActivity(this);

        try
        {
            Intent uiIntent = new Intent(this, UIService.class);
            // onBind cannot run until this method returns on the main thread, so the activity is
            // registered once connected (onServiceConnected), when the history exists.
            bindService(uiIntent, this, BIND_ADJUST_WITH_ACTIVITY | BIND_AUTO_CREATE);
            startService(uiIntent);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unbind ourselves from the UIService if we are stopping.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            UIService.unregisterActivity(this);
            Intent uiIntent = new Intent(this, UIService.class);
            // Because the service is also bound by other activities, it is destroyed only after
            // stopService and once no activity remains bound.
            stopService(uiIntent);
            unbindService(this);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that quick successive calls to startActivity are
     * handled one at a time through the UIService.
     */
    @Override
    synchronized public void startActivity(Intent intent)
    {
        // With "rawLaunch" the intent is started directly; until the service is connected, it waits
        // for the connection.
        if (intent != null)
        {
            /* If the ui service is bound let's funnel the item through the UIService so that
             * it can launch the login when it is needed.
             */
            if (uiServiceBound && uiservice != null && Utils.hasBundleValue(intent, "rawLaunch") == false)
            {
                // The service starts the intent from its own context with the new-task flag, so
                // this call does not re-enter this override.
                uiservice.launchActivity(intent);
            }

            /* If we pass rawLaunch the intent is started directly by the base activity
             * instead of going through the UIService.
             */
            else if (Utils.hasBundleValue(intent, "rawLaunch"))
            {
                super.startActivity(intent);
            }

            /* Otherwise it goes through the UIService once this activity is connected to it. */
            else
            {
                pendingIntent = intent;
            }
        }
    }

    public static UIService getUIService()
    {
        return uiservice;
    }

    /**
     * The bound UIService, for a caller that holds an open navigation root.
     */
    public UIService getUiService()
    {
        return uiservice;
    }

    /**
     * Keep a reference to the UIService once bound, register this activity with it and, unless
     * this is the splash screen, launch the first pending intent from its push stack.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        if (service instanceof UIService.LocalUIServiceBinder)
        {
            UIService.LocalUIServiceBinder binder = (UIService.LocalUIServiceBinder)service;
            uiservice = binder.getService();
            uiServiceBound = true;
            UIService.registerActivity(this);

            onUIServiceBound();

            // Splash activities, marked by "isSplash", leave the push stack untouched.
            if (!Utils.hasBundleValue(getIntent(), "isSplash"))
            {
                /* Launch the first pending intent and drop the rest. */
                uiservice.showPushFromStack();
            }

            if (pendingIntent != null)
            {
                uiservice.launchActivity(pendingIntent);
                pendingIntent = null;
            }
        }
    }

    /**
     * Runs at each connection to the UIService, before a pending push is shown, so that what it
     * opens lies under the push. Does nothing here.
     */
    protected void onUIServiceBound()
    {
    }

    /**
     * Null out the UIService when we disconnect from it.
     *
     * @param componentName
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        // This also clears the reference for every other activity, so their startActivity calls
        // wait for the service to reconnect.
        uiservice = null;
        uiServiceBound = false;
    }
}
