package com.privilia.ads.sdk;

/**
 * Receives the page events that no AdCustomListener is set for.
 */
@FunctionalInterface
public interface AdDefaultCustomListener {
    void on(String name, String data);
}
