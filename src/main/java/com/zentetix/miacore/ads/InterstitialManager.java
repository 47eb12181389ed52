/*
 * Keeps a first-in first-out queue of interstitial ads. enqueue appends an ad; pop removes the
 * oldest and shows it only if it has finished loading.
 */
package com.zentetix.miacore.ads;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;

public class InterstitialManager {
    private static InterstitialManager instance = null;
    private ArrayList<PublisherInterstitialAd> publisherInterstitialAds;

    public InterstitialManager() {
        this.publisherInterstitialAds = new ArrayList<>();
    }

    /**
     * Creates the shared instance on the first call. The public constructor can still make
     * separate managers, each with its own queue.
     */
    public static InterstitialManager getInstance() {
        if(InterstitialManager.instance == null) {
            InterstitialManager.instance = new InterstitialManager();
        }

        return InterstitialManager.instance;
    }

    public void enqueue(PublisherInterstitialAd _ad) {
        this.publisherInterstitialAds.add(_ad);
    }

    /**
     * Does nothing on an empty queue. A null or not-yet-loaded ad is still removed, so it is
     * dropped without being shown.
     */
    public void pop() {
        if(this.publisherInterstitialAds.size() > 0) {
            PublisherInterstitialAd m_Ad = this.publisherInterstitialAds.remove(0);
            if(m_Ad != null && m_Ad.isLoaded()) {
                m_Ad.show();
            }
        }
    }
}
