/*
 * Exercises AdView end to end inside a plain Robolectric activity. The view asks for an ad over
 * HTTP, loads the answer into its WebView, and reports impressions and clicks to tracker paths.
 * The test plays the WebView engine itself: it fires page start and finish on the client, feeds
 * touches to the view's touch listener and calls shouldOverrideUrlLoading. What reached the server
 * is read back through StandIn.await and StandIn.requests, and listener events are recorded by
 * name into events so their order can be asserted.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private final List<String> events = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;
    private WebView webView;


    @Before
    public void setUp() throws Exception {
        StandIn.init();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // a detached view ignores the answers still on their way
        controller.pause().stop().destroy();
    }

    /** The view as the layout declares it. */
    private AdView xml(String unitId) {
        // Builds the view from an attribute set, as inflating a layout would, with a unit id and
        // the BANNER size.
        return new AdView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ad_unitId, unitId).addAttribute(R.attr.ad_size, "BANNER").build());
    }

    /** Shows the view at 320x50 px in the activity, whose window then gains focus. */
    private AdView show(AdView view) {
        // The listener is set before the view is attached and its window focused, so events from
        // the first request are all recorded.
        view.setAdListener(StandIn.record(events));
        activity.setContentView(view, new ViewGroup.LayoutParams(320, 50));
        controller.windowFocusChanged(true);
        // The view's first child is taken as its WebView, and the tests read this instance's
        // shadow.
        webView = (WebView) view.getChildAt(0);
        return view;
    }

    /** Plays the engine: the page that render() loaded starts and finishes. */
    private String pageFinished() throws Exception {
        // Waits for HTML to reach loadDataWithBaseURL before firing the page callbacks. It then
        // waits for the rendered event and returns the first href in that HTML, which is the ad's
        // click link.
        StandIn.until(() -> null != shadowOf(webView).getLastLoadDataWithBaseURL());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        StandIn.until(() -> events.contains("rendered"));
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(href.find());
        return href.group(1);
    }

    private boolean touch(int action, long downTime) {
        // Both coordinates are 5, which is why the click tracker and the opened link later carry 5
        // for down and up.
        MotionEvent event = MotionEvent.obtain(downTime, System.currentTimeMillis(), action, 5, 5, 0);
        return shadowOf(webView).getOnTouchListener().onTouch(webView, event);
    }

    @Test
    public void xmlViewAsksOnFocusRendersAndReportsOneImpression() throws Exception {
        // the base constructor sets a layout's layer type before the view has its WebView
        new AdView(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.layerType, "software").build());
        AdView view = show(xml("banner"));
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs() || webView.getSettings().getAllowUniversalAccessFromFileURLs());
        JSONObject request = new JSONObject(StandIn.await("/sdk/ad").body);
        assertEquals("banner", request.getString("ad_unit_id"));
        // The requested size is the 320x50 px layout from show, and the body also carries device,
        // screen, battery, sensor and geo blocks.
        assertEquals(320, request.getInt("width"));
        assertEquals(50, request.getInt("height"));
        assertEquals("Android", request.getJSONObject("device").getString("os"));
        assertEquals(320, request.getJSONObject("screen").getInt("width"));
        assertTrue(request.getJSONObject("battery").has("temperature"));
        assertTrue(request.getJSONObject("sensor").has("gyroscope_z"));
        assertTrue(request.getJSONObject("geo").has("latitude"));

        pageFinished();
        assertEquals(List.of("loaded", "rendered"), events);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("?unit=banner&request_id="));
        // Advancing the main looper one second past rendering lets the impression be sent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String impression = StandIn.await("/track/impression").path;
        // Every placeholder must be filled, so no '{' may remain. shown and focus read true
        // because the view is attached to a window that has focus.
        assertTrue(impression, impression.contains("&shown=true&focus=true&ts=") && !impression.contains("{"));

        // A further call adds no request within 200 ms: one impression per ad.
        view.impressionReport();
        Thread.sleep(200);
        assertEquals(1, StandIn.requests("/track/impression").size());
    }

    @Test
    public void codeBuiltViewWaitsForShow() throws Exception {
        AdView view = show(new AdView(activity));
        // At the 320 px width from show, NATIVE_16TO9 asks for 320 * 9 / 16 = 180 px of height.
        view.setAdSize(AdSize.NATIVE_16TO9);
        // With false, the answer is loaded but not shown: isLoaded turns true, yet no HTML reaches
        // the WebView until show() is called.
        view.loadAd("banner", false);
        JSONObject request = new JSONObject(StandIn.await("/sdk/ad").body);
        assertEquals(180, request.getInt("height"));
        StandIn.until(view::isLoaded);
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        view.show();
        // The click link in the shown page begins with StandIn.server's landing path.
        assertTrue(pageFinished().startsWith(StandIn.server.getUrl() + "landing"));
    }

    @Test
    public void tapOpensTheClickInAppAndReportsIt() throws Exception {
        show(xml("banner"));
        String link = pageFinished();
        long down = System.currentTimeMillis();
        // A down and an up with the same down time form a quick tap, which marks the next
        // navigation to the click link as a click.
        touch(MotionEvent.ACTION_DOWN, down);
        touch(MotionEvent.ACTION_UP, down);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), opened.getComponent().getClassName());
        // The landing link's own macros are filled from the tap, giving down_x and up_y both 5.
        assertEquals(StandIn.server.getUrl() + "landing?down_x=5&up_y=5", opened.getDataString());
        String click = StandIn.await("/track/click").path;
        assertTrue(click, click.contains("&down_x=5&down_y=5&up_x=5&up_y=5&interval=-1&ts="));
        StandIn.until(() -> events.contains("clicked"));
        assertTrue(events.contains("opened"));
        assertFalse("a later navigation with no tap is the page's own", shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
    }

    @Test
    public void viewDestroyedWhileAttachedIgnoresTheAnswerOnItsWayAndLaterCalls() throws Exception {
        AdView view = show(xml("banner"));
        // Destroyed before the ad answer arrives. After the answer comes and the looper idles, the
        // view must still report nothing loaded.
        view.destroy();
        StandIn.await("/sdk/ad");
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(view.isLoaded());

        // removed from its layout, it has no WebView left
        ((ViewGroup) view.getParent()).removeView(view);
        view.pause();
        view.resume();
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Test
    public void onlyAQuickSingleTapIsAClick() throws Exception {
        show(xml("banner"));
        String link = pageFinished();
        long down = System.currentTimeMillis();
        // The press is not consumed, so the WebView still gets it. Held for 250 ms it is too long
        // to count as a tap, so the next navigation stays the page's own.
        assertFalse(touch(MotionEvent.ACTION_DOWN, down));
        Thread.sleep(250);
        touch(MotionEvent.ACTION_UP, down);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After 300 ms more the double-press window has closed. A quick tap followed by an
        // immediate second press then shows the guard.
        Thread.sleep(300);
        down = System.currentTimeMillis();
        touch(MotionEvent.ACTION_DOWN, down);
        touch(MotionEvent.ACTION_UP, down);
        assertTrue("a second press within 300 ms is swallowed", touch(MotionEvent.ACTION_DOWN, System.currentTimeMillis()));
    }

    @Test
    public void failedRequestRetriesAfterDoublingDelaysUpTo32Seconds() throws Exception {
        show(xml("no-such-unit"));
        // Expected waits after each failure, doubling from 1 s and held at 32 s, so the sixth and
        // seventh waits are both 32000 ms.
        int[] delays = {1000, 2000, 4000, 8000, 16000, 32000, 32000};
        for (int i = 0; i < delays.length; i++) {
            int failures = i + 1;
            StandIn.until(() -> events.size() == failures);
            // Advancing 20 ms short of the wait must not send the retry, so the count still equals
            // the failures. Only afterwards does one more request appear.
            ShadowLooper.idleMainLooper(delays[i] - 20, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            assertEquals(failures, StandIn.requests("/sdk/ad").size());
            StandIn.until(() -> StandIn.requests("/sdk/ad").size() == failures + 1);
        }
        // The no-such-unit id fails every time, so every recorded event is failed.
        assertTrue(events.stream().allMatch("failed"::equals));
    }

    @Test
    public void pageEventsReachTheirListenersAndCloseHidesTheView() throws Exception {
        AdView view = show(new AdView(activity));
        List<String> got = new ArrayList<>();
        // The named listener takes its own event. The default listener takes any name that has
        // none, so share reaches it with its data.
        view.setAdCustomListener("reward", data -> got.add("reward " + data));
        view.setAdDefaultCustomListener((name, data) -> got.add(name + " " + data));
        // The page reaches the view through a JavaScript interface named privilia with a
        // dispatch(name, data) method. It is called here by reflection, as a page script would
        // call it.
        Object page = shadowOf(webView).getJavascriptInterface("privilia");
        Method dispatch = page.getClass().getMethod("dispatch", String.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(page, "reward", "10");
        dispatch.invoke(page, "share", "x");
        StandIn.until(() -> got.size() == 2);
        assertEquals(List.of("reward 10", "share x"), got);

        // A close listener returning true keeps the view visible when the page closes its window.
        view.setOnCloseListener(() -> true);
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.setOnCloseListener(null);
        // With no close listener, a close event from the page hides the view with GONE.
        dispatch.invoke(page, "close", "");
        StandIn.until(() -> view.getVisibility() == View.GONE);

        view.pause();
        view.resume();
        assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasOnResumeCalled());
        // destroy removes the WebView child and clears the ad listener.
        view.destroy();
        assertEquals(0, view.getChildCount());
        assertNull(view.getAdListener());
    }

    @Test
    public void carouselAsksForTheNextAdAfterTheRefreshInterval() throws Exception {
        AdView view = show(xml("carousel"));
        view.setCarouselModeEnabled(true);
        pageFinished();
        // In carousel mode no second request goes out within 29 seconds of looper time; the next
        // one follows after that.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(1, StandIn.requests("/sdk/ad").size());
        StandIn.until(() -> StandIn.requests("/sdk/ad").size() == 2);
    }
}
