package com.privilia.ads.sdk;

/**
 * InterstitialAd with ad type 1. Nothing else differs.
 */
public class SplashAd extends InterstitialAd {

    public SplashAd(String adUnitId) {
        super(adUnitId);
        setAdType(1);
    }

}
