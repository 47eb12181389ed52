package com.zentetix.miacore.logger.channels;

import com.zentetix.miacore.beacons.Transition;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

/**
 * Buffers the beacon transitions the beacon service records, until send() hands them over (to
 * the log) and empties the buffer.
 */
public class BeaconChannel {

    private static BeaconChannel instance;

    private final ArrayList<Transition> events = new ArrayList<>();

    public static synchronized BeaconChannel getInstance() {
        if (instance == null) {
            instance = new BeaconChannel();
        }
        return instance;
    }

    public synchronized void add(Transition transition) {
        events.add(transition);
    }

    /**
     * Sends every buffered transition, in the order recorded, then empties the buffer.
     */
    public synchronized void send() {
        for (Transition transition : events) {
            Logger.onChannel(Channel.DEBUG, "# beacon transition : " + transition);
        }
        events.clear();
    }
}
