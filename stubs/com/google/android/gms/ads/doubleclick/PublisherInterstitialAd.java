package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for the ad service's full-screen ad. An ad service is not rebuilt: no ad is ever
 * loaded, so nothing is shown.
 */
public class PublisherInterstitialAd {

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
