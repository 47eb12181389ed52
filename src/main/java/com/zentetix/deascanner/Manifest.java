/*
 * Holds the app's custom permission names as string constants, grouped in the nested permission
 * class.
 */
package com.zentetix.deascanner;

/**
 * Manifest entries
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.deascuola.events.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "it.deascuola.events.permission.MAPS_RECEIVE";
    }

}
