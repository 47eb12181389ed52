package com.zentetix.miacore.mcommerce;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The shop cart service, started with the app.
 */
public class MIAShopCartService extends Service {

    /**
     * Set in onCreate, so getService() returns null until the service has been created.
     */
    private static MIAShopCartService service;

    public static void startService(Context context) {
        context.startService(new Intent(context, MIAShopCartService.class));
    }

    public static MIAShopCartService getService() {
        return service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
