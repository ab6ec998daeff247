package com.privilia.ads.sdk;

/**
 * Same as InterstitialAd apart from ad type REWARDED_VIDEO. Both overrides delegate unchanged.
 */
public class RewardedVideoAd extends InterstitialAd {

    public RewardedVideoAd(String adUnitId) {
        super(adUnitId);
        setAdType(REWARDED_VIDEO);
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
