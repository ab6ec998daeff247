package com.privilia.ads.sdk;

/**
 * Gets the ad, or the error that stopped the request; one of the two is null.
 */
@FunctionalInterface
interface AdCallback {
    void action(AdResponse response, Exception error);
}
