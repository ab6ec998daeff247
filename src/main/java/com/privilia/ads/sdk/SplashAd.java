package com.privilia.ads.sdk;

/**
 * InterstitialAd with ad type SPLASH. Nothing else differs.
 */
public class SplashAd extends InterstitialAd {

    public SplashAd(String adUnitId) {
        super(adUnitId);
        setAdType(SPLASH);
    }

}
