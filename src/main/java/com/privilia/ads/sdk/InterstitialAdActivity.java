/*
 * Shows one ad from InterstitialAd in a full-screen WebView and reports its events through the ad
 * unit's shared trigger. onCreate reads the unit id, JSON and options from the intent. It finishes
 * at once if no trigger is registered or the JSON won't parse. Otherwise it sets the orientation,
 * wires up the WebView clients, JavaScript bridge and touch listener, and loads the ad. The first
 * finished page injects script and reports an impression one second later. A navigation right
 * after a tracked tap becomes a click, which is opened, reported and usually closes the activity.
 */
package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public final class InterstitialAdActivity extends Activity {

    private WebView webView;
    private AdResponse response;
    private String adUnitId;
    private AdEventTrigger trigger;
    private FullScreenHelper fullScreenHelper;
    /**
     * Makes the impression logic run for the first finished page only.
     */
    private AtomicBoolean impressed = new AtomicBoolean(false);
    /**
     * Set by touchListener on a quick tap and consumed by the next navigation.
     */
    private AtomicBoolean clicked = new AtomicBoolean(false);
    /**
     * Time the ad was rendered, or 0 until then; clicks report their delay measured from it.
     */
    private long lastImpressionReportTime = 0;
    private long lastClickTime = 0;
    /**
     * Tap coordinates in WebView pixels, written by the touch listener and read when the click URL
     * is built.
     */
    private volatile int clickDownX = 0;
    private volatile int clickDownY = 0;
    private volatile int clickUpX = 0;
    private volatile int clickUpY = 0;
    private VideoController videoController;
    private int orientation;
    private PriviLiaObject priviLiaObject = new PriviLiaObject();

    /**
     * A false result makes shouldOverrideUrlLoading skip the click report and block the
     * navigation.
     */
    private boolean isOpen(String url) {
        return AdHelper.open(this, this.trigger, this.adUnitId, this.response, url, false);
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!impressed.compareAndSet(false, true)) {
                return;
            }
            if (webView != null) {
                // Script is injected only once, on the first finished page.
                AdHelper.injectJavaScript(webView, response);
                lastImpressionReportTime = System.currentTimeMillis();
                trigger.callOnAdRendered();
                // One second after rendering, the on-screen rectangle, visibility and focus are
                // measured and sent with the impression report; the null check covers a WebView
                // destroyed in the meantime.
                webView.postDelayed(() -> {
                    if (webView != null) {
                        trigger.callOnAdImpressionFinished();
                        Rect rect = new Rect();
                        Point point = new Point();
                        boolean visible = webView.getGlobalVisibleRect(rect, point);
                        response.impressionTrackReport(webView.getWidth(), webView.getHeight(), rect.left, rect.right, rect.top, rect.bottom, point.x, point.y, visible, webView.isShown(), hasWindowFocus());
                    }
                }, 1000);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            trigger.callOnAdImpressionReceivedError(error.getErrorCode(), error.getDescription().toString());
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            trigger.callOnAdImpressionReceivedError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        }

        @SuppressWarnings("DeprecatedIsStillUsed")
        @Deprecated
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On M and later the newer onReceivedError overload reports the error, so this one
            // returns to avoid reporting it twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            trigger.callOnAdImpressionReceivedError(errorCode, description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // javascript: URLs are passed straight through and never count as clicks.
            if (url.toLowerCase().startsWith("javascript:")) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // Only the first navigation that follows a tap recorded by touchListener is treated as
            // an ad click. reportingInterval stays -1 if no impression time has been recorded.
            if (response != null && clicked.getAndSet(false)) {
                long reportingInterval = -1;
                if (lastImpressionReportTime > 0) {
                    reportingInterval = System.currentTimeMillis() - lastImpressionReportTime;
                }
                // Fills the click macros in the URL; for example, a tap 1500 ms after rendering
                // passes 1500, while a tap before any rendering passes -1.
                url = AdResponse.macroReplace(url, webView.getWidth(), webView.getHeight(), clickDownX, clickDownY, clickUpX, clickUpY, reportingInterval);
                if (!isOpen(url)) {
                    return true;
                }
                response.clickTrackReport(webView.getWidth(), webView.getHeight(), clickDownX, clickDownY, clickUpX, clickUpY, reportingInterval);
                // The activity stays open for the download actions; any other action closes it
                // after the click.
                if (response.getAction() != AdResponse.ACTION_DOWNLOAD_APP && response.getAction() != AdResponse.ACTION_GDT_DOWNLOAD) {
                    finish();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Exposed to page script under the name privilia; the sizes it returns are in
     * density-independent pixels.
     */
    private class PriviLiaObject {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void dispatch(String event, String data) {
            // Forwards events from the page to this ad unit's trigger.
            InterstitialAdActivity.this.trigger.dispatch(event, data);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public int getWidth() {
            WebView webView = InterstitialAdActivity.this.webView;
            if(webView == null) {
                return 0;
            }
            // The width is divided by the density and rounded up; for example, 1080 px at density
            // 2.625 gives 411.43, which becomes 412.
            return (int) Math.ceil(webView.getWidth() / InterstitialAdActivity.this.getResources().getDisplayMetrics().density);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public int getHeight() {
            WebView webView = InterstitialAdActivity.this.webView;
            if(webView == null) {
                return 0;
            }
            return (int) Math.ceil(webView.getHeight() / InterstitialAdActivity.this.getResources().getDisplayMetrics().density);
        }
    }

    private final WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onCloseWindow(WebView window) {
            finish();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Fullscreen video goes through FullScreenHelper, which lays the given view over the
            // root view.
            InterstitialAdActivity.this.fullScreenHelper.showCustomView(view, callback);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            InterstitialAdActivity.this.fullScreenHelper.hideCustomView();
            super.onHideCustomView();
        }
    };

    /**
     * Downloads started by the page are handed to DownloadHelper together with the ad response.
     */
    private DownloadListener downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        DownloadHelper.download(Uri.parse(url), response);
    };

    /**
     * Detects quick taps. A down within 300 ms of the previous down is swallowed as a double tap.
     * An up within 200 ms of the last down marks a click and stores the up position; for example,
     * a down at 0 and an up at 150 ms is a click, while an up at 250 ms is not. Otherwise,
     * returning false lets the WebView handle the touch.
     */
    private View.OnTouchListener touchListener = (view, event) -> {
        long now = System.currentTimeMillis();
        long last = lastClickTime;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastClickTime = now;
                clickDownX = (int) event.getX();
                clickDownY = (int) event.getY();
                //skip double click
                if (now - last < 300) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (now - last < 200) {
                    clickUpX = (int) event.getX();
                    clickUpY = (int) event.getY();
                    clicked.set(true);
                    view.performClick();
                }
                break;
        }
        return false;
    };
    @SuppressLint({"MissingSuperCall", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        View decorView = window.getDecorView();
        ViewGroup rootView = window.findViewById(android.R.id.content);
        Intent intent = getIntent();
        boolean immersiveModeEnabled = intent.getBooleanExtra("immersive", true);
        // Immersive mode also hides the navigation bar; otherwise only the status bar is hidden.
        if (immersiveModeEnabled){
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        adUnitId = intent.getStringExtra("ad_unit_id");
        // The trigger exists only if an InterstitialAd for this unit was created in this process;
        // without one the activity cannot report events, so it closes.
        trigger = InterstitialAd.triggers.get(adUnitId);
        if (trigger == null) {
            finish();
            return;
        }
        // Lets page script close the ad through the close custom action.
        trigger.setAdCustomListener("close", arg -> finish());
        try {
            response = new AdResponse(intent.getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
		
        // Splash ads are always portrait, rewarded video uses the ad's own orientation, and any
        // other type keeps the app's current landscape or portrait.
        int adType = intent.getIntExtra("ad_type",InterstitialAd.INTERSTITIAL);
		switch(adType){
			case InterstitialAd.SPLASH:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case InterstitialAd.REWARDED_VIDEO:
				orientation = response.getOrientation();
				break;
			default:
				orientation = SDK.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;		
		}
        // Any exception from the orientation request is ignored, and the activity keeps its
        // current orientation.
        try{
            if (getRequestedOrientation() != orientation){
                setRequestedOrientation(orientation);		
			}
        } catch (Exception ignored){
        }
		
        webView = new WebView(this);
        rootView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenHelper = new FullScreenHelper(webView);
		
		
        AdHelper.init(webView);
        AdHelper.init(webView.getSettings());
        webView.addJavascriptInterface(priviLiaObject, "privilia");
        webView.setOnTouchListener(touchListener);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        videoController = new VideoController(webView);
        videoController.init(response);
        // Passes on a video listener set through InterstitialAd for this unit, if there is one.
        if (InterstitialAd.adVideoListeners.containsKey(adUnitId)) {
            videoController.setAdVideoListener(InterstitialAd.adVideoListeners.get(adUnitId));
        }

        // Reset so that a click before the new page renders reports an interval of -1.
        lastImpressionReportTime = 0;
        // WebView JavaScript timers are shared across the process, so they are resumed here in
        // case another WebView paused them.
        webView.resumeTimers();
        // URL ads load straight from their address; any other ad loads the HTML that
        // CacheManager.preload returns.
        if (response.isHtmlUrl()) {
            webView.loadUrl(response.getHtmlUrl());
        } else {
            String html = CacheManager.preload(response);
            webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
        }
        trigger.callOnAdOpened();
        AndroidBug5497Workaround.assistActivity(this);
    }


    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Once that is empty, the activity closes only for
        // URL ads or while the first page hasn't finished; otherwise back is ignored and the ad
        // has to close itself.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (!impressed.get() || response.isHtmlUrl() ) {
                super.onBackPressed();    
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroyed and cleared here, so delayed callbacks see null and onDestroy's own cleanup
        // runs only if this step did not.
        webView.destroy();
        webView = null;
    }


    @Override
    protected void onDestroy() {
        if (trigger != null) {
            // Reported whenever the activity is destroyed after a trigger was found.
            trigger.callOnAdClosed();
        }
        if (webView != null) {
            AdHelper.destroy(webView);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AdHelper.pause(webView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdHelper.resume(webView);
        // Video ads restart playback on every resume.
        if (response.hasVideo()) {
            this.runOnUiThread(() -> videoController.play());
        }
        // Registers the close action again on every resume, so it finishes this instance even if
        // the shared trigger was changed in the meantime.
        trigger.setAdCustomListener("close", arg -> finish());
        try{
            // Only a fixed landscape or portrait value is applied again; any other value taken
            // from the response is left as onCreate set it.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                if (getRequestedOrientation() != orientation){
                    setRequestedOrientation(orientation);
                }                
            }
        } catch (Exception ignored){
        }
    }
}
