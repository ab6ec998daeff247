/*
 * Drives InterstitialAd, SplashAd and RewardedVideoAd under Robolectric against the AdServer that
 * StandIn starts and SDK.init points at. Each test calls StandIn.init and builds an ad, whose
 * constructor already sends an /sdk/ad request. showWhenLoaded then waits for the load, calls
 * show() and starts InterstitialAdActivity from the intent show() fired. The activity's WebView is
 * driven through its shadow (page-finished, touch and navigation callbacks) and through its
 * JavaScript bridges, reached by reflection with call. Listener callbacks land in events by name,
 * so a test can assert their exact order.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private final List<String> events = new ArrayList<>();
    private Application app;
    private WebView webView;


    /** Loads the ad, shows it, and starts the activity that show() asked for. */
    private ActivityController<InterstitialAdActivity> showWhenLoaded(InterstitialAd ad) throws Exception {
        ad.setAdListener(StandIn.record(events));
        // isLoaded is polled while StandIn.until runs the main looper, so the loaded callback has
        // been recorded before show() is called.
        StandIn.until(ad::isLoaded);
        ad.show();
        assertFalse("an ad is shown once", ad.isLoaded());
        // getNextStartedActivity removes the intent from the queue, so the later call in the click
        // test sees the landing-page intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<InterstitialAdActivity> controller = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
        webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return controller;
    }

    /**
     * Invokes the first public method with this name whatever its parameter types, so args must
     * fit that method exactly. setAccessible lets the call through when the bridge's class itself
     * is not public. Throws NoSuchMethodException when no method has the name.
     */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void interstitialShowsOnceReportsAndLoadsTheNext() throws Exception {
        app = StandIn.init();
        // The landscape qualifier is set before the ad is built, yet the request still asks for
        // 640 by 960. The splash test shows that SplashAd sends the screen size instead.
        RuntimeEnvironment.setQualifiers("+land");
        InterstitialAd ad = new InterstitialAd("interstitial");
        JSONObject request = new JSONObject(StandIn.await("/sdk/ad").body);
        assertEquals(640, request.getInt("width"));
        assertEquals(960, request.getInt("height"));
        ActivityController<InterstitialAdActivity> controller = showWhenLoaded(ad);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        StandIn.until(() -> StandIn.requests("/sdk/ad").size() == 2);

        // Finishing the page sets off rendered and the impression check. One second of main-looper
        // time lets the posted check run, and the tracker's visible macro is filled in.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(StandIn.await("/track/impression").path.contains("&visible="));

        long down = System.currentTimeMillis();
        shadowOf(webView).getOnTouchListener().onTouch(webView, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 7, 9, 0));
        shadowOf(webView).getOnTouchListener().onTouch(webView, MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 7, 9, 0));
        String link = StandIn.server.getUrl() + "landing?down_x={xy_sdk_click_down_x}";
        // After a tap the navigation is taken over and returns true. The {xy_sdk_click_down_x}
        // macro becomes the down x of 7, so the started intent carries landing?down_x=7, and the
        // activity finishes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(StandIn.server.getUrl() + "landing?down_x=7", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(StandIn.await("/track/click").path.contains("&down_x=7&down_y=9"));
        assertTrue(controller.get().isFinishing());
        // The first navigation uses up the tap, so the same link without a new tap is left to the
        // WebView.
        assertFalse("a later navigation with no tap is the page's own", shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        controller.pause().stop().destroy();
        StandIn.until(() -> events.contains("closed"));
        assertEquals("loaded", events.get(0));
        // A further loaded entry may come from the next ad's load at any point, so all are dropped
        // before the order check. No left callback is expected, even though the landing intent was
        // started.
        events.removeIf("loaded"::equals);
        assertEquals(List.of("opened", "rendered", "impression", "clicked", "closed"), events);
    }

    @Test
    public void backLeavesOnlyBeforeThePageFinishedAndThePageCanClose() throws Exception {
        app = StandIn.init();
        InterstitialAd ad = new InterstitialAd("interstitial");
        // Back before onPageFinished closes the activity. The same ad can then be shown again
        // because it loaded its next ad after the first show.
        ActivityController<InterstitialAdActivity> early = showWhenLoaded(ad);
        early.get().onBackPressed();
        assertTrue(early.get().isFinishing());

        ActivityController<InterstitialAdActivity> controller = showWhenLoaded(ad);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        // Once the page has finished, back is ignored and only the page can close the ad, here
        // through the privilia bridge's dispatch with the close action.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        call(shadowOf(webView).getJavascriptInterface("privilia"), "dispatch", "close", "");
        StandIn.until(() -> controller.get().isFinishing());
    }

    @Test
    public void cachedAdExpiresAfterAnHourAndNeedsItsPreloads() throws Exception {
        app = StandIn.init();
        long now = System.currentTimeMillis();
        long minute = 60 * 1000;
        // Per unit id, the cache keeps the ad JSON under the id, its save time in milliseconds
        // under id_date, and the URLs to fetch first under id_preloads. The ages of 61 and 59
        // minutes sit on either side of the one-hour limit.
        SharedPreferences preferences = app.getSharedPreferences("privilia_cache", Context.MODE_PRIVATE);
        preferences.edit()
                .putString("stale", "{}").putLong("stale_date", now - 61 * minute)
                .putString("fresh", "{}").putLong("fresh_date", now - 59 * minute)
                .putString("unpreloaded", "{}").putLong("unpreloaded_date", now)
                .putStringSet("unpreloaded_preloads", Set.of(StandIn.server.getUrl() + "static/missing.png"))
                .commit();
        assertFalse(new InterstitialAd("stale").isLoaded());
        InterstitialAd fresh = new InterstitialAd("fresh");
        assertTrue(fresh.isLoaded());
        // an hour goes by while the loaded ad waits in memory
        preferences.edit().putLong("fresh_date", now - 61 * minute).commit();
        // isLoaded reads the stored date again on each call, so an ad already loaded in memory
        // stops counting once that date is over an hour old.
        assertFalse(fresh.isLoaded());
        // Although it was saved just now, this ad is not loaded because of its listed preload: a
        // cached ad counts only once its preloads are in place.
        assertFalse(new InterstitialAd("unpreloaded").isLoaded());
    }

    @Test
    public void splashAsksForTheScreenSizeShowsPortraitAndLoadsNoMore() throws Exception {
        app = StandIn.init();
        SplashAd ad = new SplashAd("splash");
        JSONObject request = new JSONObject(StandIn.await("/sdk/ad").body);
        assertEquals(ScreenInfo.getWidth(), request.getInt("width"));
        assertEquals(ScreenInfo.getHeight(), request.getInt("height"));
        ActivityController<InterstitialAdActivity> controller = showWhenLoaded(ad);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        // Five seconds of looper time plus a real 200 ms sleep give any background request time to
        // reach the server, so the count shows that SplashAd loaded no next ad.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertEquals(1, StandIn.requests("/sdk/ad").size());
    }

    @Test
    public void rewardedVideoTakesTheAdsOrientationAndReportsVideoEvents() throws Exception {
        app = StandIn.init();
        // No landscape qualifier is set here. The landscape lock asserted below comes from the
        // horizontal orientation in the rewarded unit's ad.
        RewardedVideoAd ad = new RewardedVideoAd("rewarded");
        List<String> video = new ArrayList<>();
        ad.setAdVideoListener(new AdVideoListener() {
            @Override
            public void onVideoLoad(VideoController.Metadata metadata) {
                video.add("load " + metadata.getDuration());
            }

            @Override
            public void onVideoStart() {
                video.add("start");
            }

            @Override
            public void onVideoEnd() {
                video.add("end");
            }
        });
        ActivityController<InterstitialAdActivity> controller = showWhenLoaded(ad);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(".play();"));

        Object page = shadowOf(webView).getJavascriptInterface("priviliaVideoEventTrigger");
        // Only load, start and end reach the AdVideoListener, which is why three entries are
        // awaited. Play and time updates add none. The duration of 30.5 gives "load 30.5".
        call(page, "callOnVideoLoad", "{\"currentTime\":0,\"duration\":30.5,\"videoWidth\":640,"
                + "\"videoHeight\":360,\"autoplay\":true,\"muted\":false,\"volume\":1}");
        call(page, "callOnVideoStart");
        call(page, "callOnVideoPlay");
        call(page, "callOnVideoTimeUpdate", 30.2, 30.5);
        call(page, "callOnVideoEnd");
        // the app clears the listener before the posted calls run: they go to the one they were for
        Field videoController = InterstitialAdActivity.class.getDeclaredField("videoController");
        videoController.setAccessible(true);
        ((VideoController) videoController.get(controller.get())).setAdVideoListener(null);
        StandIn.until(() -> video.size() == 3);
        assertEquals(List.of("load 30.5", "start", "end"), video);
        StandIn.await("/track/video_play_begin?unit=rewarded");
        // Times in the ended tracker are whole seconds: the page reported 30.2 and 30.5, and the
        // URL carries time=30 and end=30.
        assertTrue(StandIn.await("/track/video_play_ended").path
                .endsWith("&time=30&begin=0&end=30&first=1&last=1&type=1&behavior=1&status=0"));
    }

    @Test
    public void videoTypeAndStatusFollowThePlayer() throws Exception {
        app = StandIn.init();
        WebView page = new WebView(app);
        VideoController controller = new VideoController(page);
        Object trigger = shadowOf(page).getJavascriptInterface("priviliaVideoEventTrigger");
        call(trigger, "callOnVideoLoad", "{\"currentTime\":0,\"duration\":10,\"videoWidth\":640,"
                + "\"videoHeight\":360,\"autoplay\":false,\"muted\":true,\"volume\":0}");
        // Metadata is fetched once and checked after each call without idling the looper. This
        // means the bridge calls update the same object in place, at once.
        VideoController.Metadata metadata = controller.getMetadata();
        assertEquals(VideoController.Metadata.STATUS_LOADING, metadata.getStatus());
        call(trigger, "callOnVideoPlay");
        assertEquals(VideoController.Metadata.STATUS_NORMAL, metadata.getStatus());
        call(trigger, "callOnVideoPause");
        assertEquals(VideoController.Metadata.TYPE_CONTINUE_PLAY, metadata.getType());
        // A first end keeps CONTINUE_PLAY. Only a second end, after the video has ended once,
        // switches the type to REPLAY.
        call(trigger, "callOnVideoEnd");
        assertEquals(VideoController.Metadata.TYPE_CONTINUE_PLAY, metadata.getType());
        call(trigger, "callOnVideoEnd");
        assertEquals(VideoController.Metadata.TYPE_REPLAY, metadata.getType());
        call(trigger, "callOnVideoError");
        assertEquals(VideoController.Metadata.STATUS_ERROR, metadata.getStatus());

        controller.pause();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(".pause();"));
        controller.mute(true);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(".muted = true;"));
    }
}
