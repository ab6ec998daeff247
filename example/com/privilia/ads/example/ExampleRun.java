package com.privilia.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privilia.ads.sdk.AdView;
import com.privilia.ads.sdk.InterstitialAdActivity;
import com.privilia.ads.stub.AdServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric against the stand-in ad server, playing the WebView
 * engine's part and the user's, and prints what the app's listeners and the stand-in saw.
 * Started by `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /** Lets the app's main thread run, 10 ms at a time, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        int steps = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        } while (!condition.getAsBoolean() && ++steps < 2000);
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the example did not get there");
        }
    }

    /** The engine: the page that the SDK loaded starts and finishes. */
    private static void pageFinished(WebView webView) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
    }

    private static Intent started(Class<? extends Activity> activity) throws InterruptedException {
        Intent[] intent = new Intent[1];
        until(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (null != next) {
                System.out.println("[app] started " + next);
            }
            if (null != next && activity.getName().equals(next.getComponent().getClassName())) {
                intent[0] = next;
            }
            return null != intent[0];
        });
        return intent[0];
    }

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        System.setProperty("privilia.server", server.getUrl());
        System.setProperty("privilia.server.key", server.getPublicKey());
        System.out.println("[stand-in] " + server.getUrl() + " public key " + server.getPublicKey());

        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        app.windowFocusChanged(true);
        ViewGroup layout = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        AdView banner = (AdView) layout.getChildAt(0);
        WebView webView = (WebView) banner.getChildAt(0);

        until(() -> null != shadowOf(webView).getLastLoadDataWithBaseURL());
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        System.out.println("[engine] banner page " + html);
        pageFinished(webView);
        until(() -> server.getRequests().stream().anyMatch(r -> r.path.startsWith("/track/impression?unit=banner")));

        // the user taps the banner's link
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        href.find();
        long down = System.currentTimeMillis();
        shadowOf(webView).getOnTouchListener().onTouch(webView, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 20, 0));
        shadowOf(webView).getOnTouchListener().onTouch(webView, MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 41, 21, 0));
        System.out.println("[user] taps " + href.group(1));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, href.group(1));
        until(() -> server.getRequests().stream().anyMatch(r -> r.path.startsWith("/track/click?unit=banner")));

        // the interstitial, shown once loaded, is closed by its page
        Intent interstitial = started(InterstitialAdActivity.class);
        ActivityController<InterstitialAdActivity> shown = Robolectric.buildActivity(InterstitialAdActivity.class, interstitial).setup();
        WebView page = (WebView) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        pageFinished(page);
        until(() -> server.getRequests().stream().anyMatch(r -> r.path.startsWith("/track/impression?unit=interstitial")));
        Object privilia = shadowOf(page).getJavascriptInterface("privilia");
        Method dispatch = privilia.getClass().getMethod("dispatch", String.class, String.class);
        dispatch.setAccessible(true);
        System.out.println("[engine] interstitial page calls privilia.dispatch('close', '')");
        dispatch.invoke(privilia, "close", "");
        until(() -> shown.get().isFinishing());
        shown.pause().stop().destroy();
        until(() -> server.getLogs().size() > 3);
        Thread.sleep(500);

        System.out.println();
        System.out.println("[stand-in] requests, in order:");
        for (AdServer.Request request : server.getRequests()) {
            System.out.println("  " + request.method + " " + request.path);
            if (request.path.equals("/sdk/ad")) {
                System.out.println("    " + request.body);
            }
        }
        System.out.println("[stand-in] log entries the SDK posted, decrypted:");
        for (JSONObject entry : server.getLogs()) {
            System.out.println("  " + entry.getString("level") + " " + entry.getJSONObject("extra").optString("tag")
                    + ": " + entry.getString("message"));
        }
    }
}
