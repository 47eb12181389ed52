package com.zentetix.miacore.beacons;

import java.util.HashMap;

/**
 * A beacon region, as one entry of the beacon settings (IPConstants.ibeacons_settings) describes it.
 */
public class Region {

    private final HashMap<String, String> settings;

    public Region(HashMap<String, String> settings) {
        this.settings = settings;
    }

    /**
     * The settings entry this region was built from.
     */
    public HashMap<String, String> getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return String.valueOf(settings);
    }
}
