package com.zentetix.miacore.beacons;

import java.util.ArrayList;

/**
 * A change of the regions the device is in: the region entered or left (null when none changed)
 * and the regions active after the change.
 */
public class Transition {

    private final Region region;
    private ArrayList<Region> activeRegions = new ArrayList<>();

    public Transition(Region region) {
        this.region = region;
    }

    public Region getRegion() {
        return region;
    }

    public ArrayList<Region> getActiveRegions() {
        return activeRegions;
    }

    public void setActiveRegions(ArrayList<Region> activeRegions) {
        this.activeRegions = activeRegions;
    }

    @Override
    public String toString() {
        return "region " + region + ", active " + activeRegions;
    }
}
