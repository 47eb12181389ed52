package com.zentetix.miacore.core;

import android.content.Context;
import android.location.LocationManager;

/**
 * The location service of a screen that shows places on a map.
 */
public class GPSTracker {

    private final LocationManager locationManager;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
