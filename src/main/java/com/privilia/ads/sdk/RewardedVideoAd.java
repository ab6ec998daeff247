package com.privilia.ads.sdk;

/**
 * Same as InterstitialAd apart from ad type 2. Both overrides delegate unchanged.
 */
public class RewardedVideoAd extends InterstitialAd {

    public RewardedVideoAd(String adUnitId) {
        super(adUnitId);
        setAdType(2);
    }

    @Override
    public AdVideoListener getAdVideoListener() {
        return super.getAdVideoListener();
    }

    @Override
    public void setAdVideoListener(AdVideoListener adVideoListener) {
        super.setAdVideoListener(adVideoListener);
    }
}
