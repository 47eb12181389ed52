package com.zentetix.miacore.beacons;

import android.content.Context;

import com.zentetix.miacore.logger.channels.BeaconChannel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the beacon regions of the settings and the regions the device is in. It does not scan:
 * the beacons themselves are devices, whose transitions reach it through onTransition, which
 * records them on the BeaconChannel.
 */
public class MIABeaconService {

    private static MIABeaconService instance;

    private final ArrayList<Region> regions = new ArrayList<>();
    private ArrayList<Region> activeRegions;

    private MIABeaconService(HashMap<String, String>[] settings, ArrayList<Region> activeRegions) {
        if (settings != null) {
            for (HashMap<String, String> region : settings) {
                regions.add(new Region(region));
            }
        }
        this.activeRegions = activeRegions != null ? activeRegions : new ArrayList<Region>();
    }

    /**
     * Creates the service from the beacon settings, starting with the given active regions (none
     * when null), and makes it the instance.
     */
    public static MIABeaconService createFromMap(Context context, HashMap<String, String>[] settings, ArrayList<Region> activeRegions) {
        instance = new MIABeaconService(settings, activeRegions);
        return instance;
    }

    /**
     * Null until createFromMap has run, and again after destroy.
     */
    public static MIABeaconService getInstance() {
        return instance;
    }

    /**
     * The regions of the settings.
     */
    public ArrayList<Region> getRegions() {
        return regions;
    }

    /**
     * The regions the device is in; the live list.
     */
    public ArrayList<Region> getActiveRegions() {
        return activeRegions;
    }

    /**
     * Takes the active regions of the transition and records it for the beacon channel.
     */
    public void onTransition(Transition transition) {
        activeRegions = transition.getActiveRegions();
        BeaconChannel.getInstance().add(transition);
    }

    /**
     * Empties the active regions and drops the instance.
     */
    public void destroy() {
        activeRegions.clear();
        if (instance == this) {
            instance = null;
        }
    }
}
