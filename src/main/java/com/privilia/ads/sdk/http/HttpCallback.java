package com.privilia.ads.sdk.http;

/**
 * Gets the response, or the exception that stopped the request; one of the two is null.
 */
@FunctionalInterface
public interface HttpCallback {
    void action(HttpResponse response, Exception e);
}
