/*
 * Shared fixture for the SDK tests. Its static initializer starts one AdServer for the JVM and
 * sets the privilia.server properties from it. Because init is a static method of this class, the
 * class is initialized, and the properties set, before the first SDK.init. init then clears SDK's
 * inited flag and records the server's request count, so requests and await see only the current
 * test's traffic. until pumps the main looper until a condition holds.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.privilia.ads.stub.AdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in ad server for the tests, started once, and SDK.init on each test's application.
 */
final class StandIn {
    static final AdServer server;
    /**
     * Size of the server's request list just after the last SDK.init. Earlier entries belong to
     * earlier tests.
     */
    private static int from;

    static {
        try {
            server = AdServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // One installed package and one absent one, so tests can see SDK keep only the installed
        // one.
        server.setBundlesNeededToCheck("com.privilia.ads.sdk", "com.example.absent");
        System.setProperty("privilia.server", server.getUrl());
        System.setProperty("privilia.server.key", server.getPublicKey());
    }

    /**
     * SDK.init on this test's application, as in a new process; only requests from here on are
     * looked at.
     */
    static Application init() throws Exception {
        // The static flag stays set across tests in one JVM, so it is cleared here to let SDK.init
        // run as in a fresh process.
        Field inited = SDK.class.getDeclaredField("inited");
        inited.setAccessible(true);
        ((AtomicBoolean) inited.get(null)).set(false);
        Application app = RuntimeEnvironment.getApplication();
        SDK.init(app);
        from = server.getRequests().size();
        return app;
    }

    /** Runs the main looper, 10 ms a step, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit. fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each step moves the looper's clock on 10 ms, running the tasks due by then. The real
            // 5 ms sleep lets network threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** The requests since init whose path starts with the prefix. */
    static List<AdServer.Request> requests(String prefix) {
        List<AdServer.Request> all = server.getRequests();
        // getRequests returns a new list on each call, so the subList view and removeIf change
        // only that copy.
        all = all.subList(from, all.size());
        all.removeIf(r -> !r.path.startsWith(prefix));
        return all;
    }

    /** Waits, running the main looper, for the first request since init under the prefix. */
    static AdServer.Request await(String prefix) throws InterruptedException {
        until(() -> !requests(prefix).isEmpty());
        return requests(prefix).get(0);
    }

    /** The stand-in's ad for the unit, fetched as AdView and InterstitialAd fetch theirs. */
    static AdResponse ad(String unitId) throws InterruptedException {
        AdResponse[] ad = new AdResponse[1];
        // The 320 by 50 size is fixed. An error leaves ad[0] null, so a failed fetch ends in
        // until's timeout.
        AdRequest.request(unitId, 320, 50, (response, error) -> ad[0] = response);
        until(() -> null != ad[0]);
        return ad[0];
    }

    /** An AdListener that adds the name of each callback it gets to the list. */
    static AdListener record(List<String> events) {
        return new AdListener() {
            @Override
            public void onAdRendered() {
                events.add("rendered");
            }

            @Override
            public void onAdImpressionFinished() {
                events.add("impression");
            }

            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdFailedToLoad(Exception e) {
                events.add("failed");
            }

            @Override
            public void onAdOpened() {
                events.add("opened");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onAdLeftApplication() {
                events.add("left");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        };
    }
}
