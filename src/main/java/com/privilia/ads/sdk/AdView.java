/*
 * Hosts a WebView inside this layout and drives one ad slot through request, render, impression
 * report, click handling and optional refresh. loadAd posts requestAd, which sizes the WebView and
 * calls AdRequest.request with adCallback; on success adCallback stores the response and, when
 * autoShow is set, calls render. render waits for visibility if reporting automatically, then
 * loads the page; onPageFinished injects script, fixes the layout, marks it rendered and may
 * schedule impressionReport. A quick tap sets clicked so the next navigation is handled as a
 * click. The loading and loaded flags gate every request, including those from focus, visibility
 * and carousel refresh.
 */
package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 代表一个Ad View
 */

public class AdView extends RelativeLayout {
    /**
     * Holds every listener set through this view; the WebView callbacks, the page bridge and the
     * close action all report events through it.
     */
    private final AdEventTrigger trigger = new AdEventTrigger();
    private final AnimationHelper animationHelper = new AnimationHelper();
    private WebView webView;
    private String adUnitId;
    private AdSize adSize;
    /**
     * Set only by adCallback on success and null until then, which shouldOverrideUrlLoading checks
     * before treating a navigation as a click.
     */
    private AdResponse response;
    private FullScreenHelper fullScreenHelper;

    private final PriviLiaObject priviLiaObject = new PriviLiaObject();

    /**
     * Page downloads go to DownloadHelper with whatever response is current at that moment.
     */
    private final DownloadListener downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> DownloadHelper.download(Uri.parse(url), response);

    /**
     * A page calling window.close hides the view unless onCloseListener returns true; full-screen
     * video views are passed to fullScreenHelper.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            if (null == onCloseListener || !onCloseListener.onClose()) {
                setVisibility(GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            fullScreenHelper.showCustomView(view, callback);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            fullScreenHelper.hideCustomView();
            super.onHideCustomView();
        }
    };

    /**
     * Retry delay in milliseconds after a failed request. It doubles while below 30000: 1000,
     * 2000, 4000, 8000, 16000, 32000, then stays at 32000. Reset to 1000 on success.
     */
    private AtomicInteger interval = new AtomicInteger(1000);
    /**
     * Set when a page finishes and cleared when one starts; makes onPageFinished work once per
     * page and gates impression and click handling.
     */
    private AtomicBoolean impressed = new AtomicBoolean(false);
    /**
     * Set once per render in onPageFinished's posted step; render clears it.
     */
    private AtomicBoolean rendered = new AtomicBoolean(false);
    /**
     * Ensures at most one impression report per render.
     */
    private AtomicBoolean reported = new AtomicBoolean(false);
    /**
     * Makes resizeWebView run once per ad size; setAdSize clears it.
     */
    private AtomicBoolean resized = new AtomicBoolean(false);
    /**
     * Set by a quick tap and consumed by the next navigation.
     */
    private AtomicBoolean clicked = new AtomicBoolean(false);
    /**
     * Time of the impression report for the current render, 0 if none yet; used to compute the
     * click interval.
     */
    private long lastImpressionReportTime = 0;

    /**
     * Time of the last ACTION_DOWN; ACTION_UP compares against it.
     */
    private long lastClickTime = 0;
    private volatile int clickDownX = 0, clickDownY = 0, clickUpX = 0, clickUpY = 0;

    /**
     * Both block requestAd; loading also stays true during the carousel delay.
     */
    private volatile boolean loading = false;
    private volatile boolean loaded = false;
    private volatile boolean autoShow = true;
    private volatile boolean autoReport = true;
    private volatile boolean carouselModeEnabled = false;
    private volatile boolean animationEnabled = false; // 默认禁用动画
    /**
     * Created without a Looper, so it uses the constructing thread's looper; all posted work runs
     * there.
     */
    private final Handler handler = new Handler();

    private VideoController videoController;

    /**
     * webView报表
     */
    public void impressionReport() {
        // Requires a live WebView, a finished page and a completed render; the compare-and-set
        // then lets only the first caller per render through.
        if (null == webView || !impressed.get() || !rendered.get()) {
            return;
        }
        if (!reported.compareAndSet(false, true)) {
            return;
        }

        // Stamped before reporting so clicks after this point can measure their delay from the
        // impression.
        lastImpressionReportTime = System.currentTimeMillis();
        trigger.callOnAdImpressionFinished();

        Rect rect = new Rect();
        Point point = new Point();
        boolean visible = webView.getGlobalVisibleRect(rect, point);
        response.impressionTrackReport(webView.getWidth(), webView.getHeight(), rect.left, rect.right, rect.top, rect.bottom, point.x, point.y, visible, webView.isShown(), hasWindowFocus());
    }

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener touchListener = (v, event) -> {
        long now = System.currentTimeMillis();
        long last = lastClickTime;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastClickTime = now;
                clickDownX = (int) event.getX();
                clickDownY = (int) event.getY();

                if (now - last < 300L) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (now - last < 200L) {
                    clickUpX = (int) event.getX();
                    clickUpY = (int) event.getY();

                    clicked.set(true);
                    v.performClick();
                }
                break;
        }

        return false;
    };

    /**
     * Receives the result of AdRequest.request from requestAd.
     */
    private AdCallback adCallback = (response, error) -> {
        // The view may have been destroyed while the request was in flight; while it is attached,
        // destroy() leaves webView set but clears videoController.
        if (null == webView || null == videoController) {
            return;
        }

        if (null == error) {
            // Script and preload resources are handed to CacheManager before the page can be built
            // from them.
            CacheManager.cache(response.getJsPath());
            CacheManager.cache(response.getPreloads());

            loading = false;
            loaded = true;
            // Clears a tap left over from the previous ad so it cannot count as a click on the new
            // one.
            clicked.set(false);
            this.response = response;
            trigger.callOnAdLoaded();
            // video controller初始化
            videoController.init(response);

            interval.set(1000);

            // Without autoShow the ad stays loaded until show or render is called.
            if (autoShow) {
                render(autoReport);
            }
        } else {
            // Cleared so the retry below, and later focus or visibility calls, can request again.
            loading = false;
            trigger.callOnAdFailedToLoad(error);

            // Retries with backoff; if something else loaded or started a request meanwhile,
            // requestAd returns without acting.
            int delay = interval.get();
            if (delay < 30000) {
                interval.set(delay * 2);
            }
            handler.postDelayed(this::requestAd, delay);
        }
    };

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing this lets the coming onPageFinished run its one-time work for the new page.
            impressed.set(false);
            if (null == webView) {
                return;
            }
            if (animationEnabled) {
                animationHelper.prepareAnimation(webView, getContext());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Later finish calls for the same page are ignored.
            if (!impressed.compareAndSet(false, true)) {
                return;
            }

            if (null == webView) {
                return;
            }

            if (animationEnabled) {
                animationHelper.startAnimation(webView, getContext());
            }

            AdHelper.injectJavaScript(webView, response);

            // Posted so the layout change and rendered event happen after this callback returns.
            handler.post(() -> {
                if (null == webView) {
                    return;
                }

                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                // A NaN aspect ratio replaces the 1x1 placeholder from resizeWebView with full
                // width and wrapped height; otherwise only dimensions the container wraps are
                // switched to wrap, keeping the computed sizes.
                if (Float.isNaN(adSize.getAspectRatio())) {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
                webView.setLayoutParams(layoutParams);

                if (!rendered.compareAndSet(false, true)) {
                    return;
                }

                trigger.callOnAdRendered();

                // Without autoReport the caller must call impressionReport itself.
                if (autoReport) {
                    handler.postDelayed(AdView.this::impressionReport, 1000); // delay 1s to trigger the report
                }
            });
        }

        // Reports errors on API 23 and up; the legacy overload below returns there so an error is
        // not reported twice.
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

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            trigger.callOnAdImpressionReceivedError(errorCode, description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load rather than proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // javascript: URLs keep the WebView's default handling and are never clicks.
            if (url.toLowerCase().startsWith("javascript:")) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // With no loaded ad or no preceding tap, the navigation is treated as part of the
            // page, not a click. A tap counts for the one navigation that follows it.
            if (null == response || !clicked.getAndSet(false)) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // A tap before the page has finished and rendered blocks the navigation and reports
            // nothing.
            if (!impressed.get() || !rendered.get()) {
                return true;
            }

            // Milliseconds since the impression report, or -1 if none this render: a report at
            // 10000 and a click at 13500 give 3500.
            long reportingInterval = -1L;
            if (lastImpressionReportTime > 0L) {
                reportingInterval = System.currentTimeMillis() - lastImpressionReportTime;
            }
            // Fills the URL's macros with the view size, tap coordinates and that interval.
            url = AdResponse.macroReplace(url,
                    webView.getWidth(),
                    webView.getHeight(),
                    clickDownX,
                    clickDownY,
                    clickUpX,
                    clickUpY,
                    reportingInterval
            );
            // Only a URL that AdHelper.open accepts is reported as a click; in both cases
            // returning true stops the WebView loading it.
            if (!isOpen(url)) {
                return true;
            }

            response.clickTrackReport(
                    webView.getWidth(),
                    webView.getHeight(),
                    clickDownX,
                    clickDownY,
                    clickUpX,
                    clickUpY,
                    reportingInterval
            );

            return true;
        }
    };

    /**
     * Renders and reports the impression automatically once the ad is visible.
     */
    public void show() {
        render(true);
    }

    /**
     * Renders without automatic impression reporting; the caller must call impressionReport.
     */
    public void render() {
        render(false);
    }

    private void render(boolean autoReport) {
        // Does nothing until an ad is loaded and while the WebView exists.
        if (!loaded || null == webView) {
            return;
        }

        rendered.set(false);
        // Native or manually shown ads are sized here, since requestAd only sizes fixed-ratio ads
        // with autoShow.
        if (Float.isNaN(adSize.getAspectRatio()) || !autoShow) {
            resizeWebView();
        }
        handler.post(() -> {
            if (null == webView) {
                return;
            }

            Rect rect = new Rect();
            // With autoReport the load waits, polling every 100 ms, until the view is visible on
            // screen and its window has focus.
            if (autoReport && (!getLocalVisibleRect(rect) || !webView.isShown() || !hasWindowFocus())) {
                handler.postDelayed(() -> render(autoReport), 100);
                return;
            }
            // Stored so onPageFinished knows whether to schedule the report.
            this.autoReport = autoReport;
            reported.set(false);
            lastImpressionReportTime = 0;
            webView.resumeTimers();
            // Loads the ad URL directly, or HTML built by CacheManager.preload under an
            // about:blank base.
            if (response.isHtmlUrl()) {
                webView.loadUrl(response.getHtmlUrl());
            } else {
                String html = CacheManager.preload(response);
                webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
            }
            carousel();
        });
    }

    private void carousel() {
        // Seconds to milliseconds: 30 becomes 30000. Zero or less means no refresh and leaves
        // loading untouched.
        int delay = response.getBannerRefreshIntervalAfterSeconds() * 1000;
        if (delay > 0) {
            // Holding loading true blocks focus and visibility requests until the refresh fires.
            loading = true;
            handler.postDelayed(() -> {
                loading = false;
                // With carousel mode off, loaded stays true and no further request is made.
                if (carouselModeEnabled) {
                    loaded = false;
                    requestAd();
                }
            }, delay);
        }
    }

    public AdView(Context context) {
        super(context);
        init(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private boolean isOpen(String url) {
        return AdHelper.open(getContext(), trigger, adUnitId, response, url, true);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void init(Context context, AttributeSet attrs) {
        webView = new WebView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Each press reports a scroll callback with an unchanged position.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) { // 按下时触发一次滚动回调
                    onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
                }
                return super.onTouchEvent(ev);
            }
        };

        // Both helpers are bound to this WebView instance.
        videoController = new VideoController(webView);
        fullScreenHelper = new FullScreenHelper(webView);
        AdHelper.init(webView);
        AdHelper.init(webView.getSettings());
        // Page scripts reach PriviLiaObject as the global "privilia".
        webView.addJavascriptInterface(priviLiaObject, "privilia");
        webView.setOnTouchListener(touchListener);
        webView.setDownloadListener(downloadListener);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdView);
        // Added at 0x0; resizeWebView and onPageFinished set its real size.
        addView(webView, new LayoutParams(0, 0));

        // The page's "close" event behaves like window.close.
        trigger.setAdCustomListener("close", data -> {
            if (null == onCloseListener || !onCloseListener.onClose()) {
                setVisibility(GONE);
            }
        });

        // ad_width and ad_height, both nonzero, take precedence over ad_size; ad_size values 0 to
        // 7 pick a constant, and any other value, including the default -1, leaves adSize null so
        // requestAd does nothing until setAdSize.
        if (null != typedArray) {
            // 自定义adSize
            int adWidth = typedArray.getInt(R.styleable.AdView_ad_width, 0);
            int adHeight = typedArray.getInt(R.styleable.AdView_ad_height, 0);
            if (adWidth != 0 && adHeight != 0) {
                adSize = new AdSize(adWidth, adHeight);
            }

            // 设置ad unit id
            adUnitId = typedArray.getString(R.styleable.AdView_ad_unitId);

            if (null == adSize) {
                int size = typedArray.getInt(R.styleable.AdView_ad_size, -1);
                switch (size) {
                    case 0:
                        adSize = AdSize.BANNER;
                        break;

                    case 1:
                        adSize = AdSize.NATIVE;
                        break;

                    case 2:
                        adSize = AdSize.NATIVE_2TO1;
                        break;

                    case 3:
                        adSize = AdSize.NATIVE_3TO2;
                        break;

                    case 4:
                        adSize = AdSize.NATIVE_16TO9;
                        break;

                    case 5:
                        adSize = AdSize.NATIVE_4TO3;
                        break;

                    case 6:
                        adSize = AdSize.NATIVE_1TO1;
                        break;

                    case 7:
                        adSize = AdSize.NATIVE_11TO4;
                        break;
                }
            }

            typedArray.recycle();
        }
    }

    /**
     * 通过setAdSize和xml attr设置的adUnitId加载广告，自动show
     */
    public void loadAd(String adUnitId) {
        loadAd(adUnitId, true);
    }

    /**
     * 通过setAdSize和xml attr设置的adUnitId加载广告
     *
     * @param autoShow 是否自动显示在屏幕上，设置为false则必须调用show方法
     */
    public void loadAd(String adUnitId, boolean autoShow) {
        // Only the first call with no unit id already set has any effect; a null argument throws.
        if (null != this.adUnitId) {
            return;// 同一个AdView不可重复请求loadAd方法
        }
        if (null == adUnitId) {
            throw new IllegalArgumentException("adUnitId can't be null");
        }
        this.adUnitId = adUnitId;
        this.autoShow = autoShow;
        loading = false;
        loaded = false;

        handler.post(this::requestAd);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A no-op while loading or loaded, or until unit id, size and WebView exist, so focus and
     * visibility can call it freely.
     */
    private void requestAd() {
        if (loading || loaded) {
            return;
        }

        if (null == adUnitId || null == adSize || null == webView) {
            return;
        }

        loading = true;

        int width = adSize.getWidthInPixels();
        int height = adSize.getHeightInPixels();
        // Native sizes request with the NATIVE_2TO1 pixel size.
        if (Float.isNaN(adSize.getAspectRatio())) {
            width = AdSize.NATIVE_2TO1.getWidthInPixels();
            height = AdSize.NATIVE_2TO1.getHeightInPixels();
        }

        if (!Float.isNaN(adSize.getAspectRatio()) && autoShow) {
            resizeWebView();
        }
        // A measured WebView wider and taller than 1 pixel sends its real size; the 1x1 native
        // placeholder never does.
        if (webView.getWidth() > 1 && webView.getHeight() > 1) {
            width = webView.getWidth();
            height = webView.getHeight();
        }
        AdRequest.request(adUnitId, width, height, adCallback);
    }

    private void resizeWebView() {
        // Runs once until setAdSize clears the flag.
        if (!resized.compareAndSet(false, true)) {
            return;
        }
        ViewGroup.LayoutParams rootParams = getLayoutParams();
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // 注意:以下代码由于AdView构建方式不同,会出现rootParams是空的现象
        if (null == rootParams) {
            // A view without layout params is treated as a native ad.
            adSize = AdSize.NATIVE;  // 原生广告
        }

        if (Float.isNaN(adSize.getAspectRatio())) { // 原生广告
            // 1x1 placeholder; onPageFinished switches it to full width and wrapped height.
            params.width = 1;
            params.height = 1;
        } else if ((rootParams.width == LayoutParams.WRAP_CONTENT) && (rootParams.height == LayoutParams.WRAP_CONTENT)) { // 情况一
            // Both sides wrap: use the ad size's own pixels.
            params.width = adSize.getWidthInPixels();
            params.height = adSize.getHeightInPixels();
        } else {// 情况二
            // Real screen size stands in for a side set to MATCH_PARENT, which is negative, when
            // the other side must be derived from it.
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(dm);
            } else {
                display.getMetrics(dm);
            }

            int width = dm.widthPixels;
            int height = dm.heightPixels;

            if (rootParams.width == LayoutParams.WRAP_CONTENT) {
                // Width follows height: height 300 at ratio 2 gives width 600; with MATCH_PARENT
                // height, screen height 1920 at ratio 0.5 gives 960.
                params.height = rootParams.height;
                if (params.height < 0) {
                    params.width = (int) (height * adSize.getAspectRatio());
                } else {
                    params.width = (int) (params.height * adSize.getAspectRatio());
                }
            } else if (rootParams.height == LayoutParams.WRAP_CONTENT) {
                // Height follows width: width 1080 at ratio 2 gives 540.
                params.width = rootParams.width;
                if (params.width < 0) {
                    params.height = (int) (width / adSize.getAspectRatio());
                } else {
                    params.height = (int) (params.width / adSize.getAspectRatio());
                }
            } else {
                // Neither side wraps: copy the container's values.
                params.width = rootParams.width;
                params.height = rootParams.height;
            }
        }

        webView.setLayoutParams(params);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        // Clearing resized makes the next request or render size the WebView for the new size.
        this.adSize = adSize;
        resized.set(false);
    }

    protected boolean isCarouselModeEnabled() {
        return carouselModeEnabled;
    }

    protected void setCarouselModeEnabled(boolean carouselModeEnabled) {
        this.carouselModeEnabled = carouselModeEnabled;
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public AdListener getAdListener() {
        return trigger.getAdListener();
    }

    public void setAdListener(AdListener adListener) {
        trigger.setAdListener(adListener);
    }

    public AdDefaultCustomListener getAdDefaultCustomListener() {
        return trigger.getAdDefaultCustomListener();
    }

    public void setAdDefaultCustomListener(AdDefaultCustomListener listener) {
        trigger.setAdDefaultCustomListener(listener);
    }

    public AdCustomListener getAdCustomListener(String name) {
        return trigger.getAdCustomListener(name);
    }

    public void setAdCustomListener(String name, AdCustomListener listener) {
        trigger.setAdCustomListener(name, listener);
    }

    public void removeAdCustomListener(String name) {
        trigger.removeAdCustomListener(name);
    }

    private OnCloseListener onCloseListener;

    public OnCloseListener getOnCloseListener() {
        return onCloseListener;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible while focused retries a request; once loading or loaded this does
        // nothing.
        if (visibility == VISIBLE && hasWindowFocus()) {
            requestAd();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // requestAd只会在loaded为false且loading为false时生效
            requestAd();
            // onAdClosed fires on every focus gain, whether or not a click came first.
            trigger.callOnAdClosed();
        }
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // Forwarded to the WebView first so it renders with the same layer type as the container.
        // There is none yet while the base constructor applies android:layerType, nor after detach.
        if (null != webView) {
            // Forwarded first so the WebView renders with the same layer type as the container.
            webView.setLayerType(layerType, paint);
        }
        super.setLayerType(layerType, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The WebView is destroyed and nulled, and no new one is created; callbacks and posted
        // tasks check for null and stop.
        super.onDetachedFromWindow();
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * 销毁ad view，之后此ad view就不能用了
     */
    public void destroy() {
        // While attached, the WebView is left for onDetachedFromWindow to destroy; below KitKat it
        // is never destroyed here.
        if (null != webView) {
            AdHelper.destroy(webView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isAttachedToWindow()) {
                webView.destroy();
                webView = null;
            }
        }

        // Listeners are cleared even when the WebView remains.
        trigger.setAdListener(null);
        trigger.setAdDefaultCustomListener(null);
        trigger.removeAllAdCustomListener();

        if (null != videoController) {
            videoController.setAdVideoListener(null);
            // Clearing this makes adCallback ignore any response still in flight.
            videoController = null;
        }
        onCloseListener = null;
    }

    /**
     * 暂停WebView的一切操作
     */
    public void pause() {
        // After detach there is no WebView left.
        if (null != webView) {
            AdHelper.pause(webView);
        }
    }

    /**
     * 重启WebView的一切操作
     */
    public void resume() {
        if (null != webView) {
            AdHelper.resume(webView);
        }
    }

    /**
     * Returning true means the listener handles the close; false or no listener hides the view.
     */
    public interface OnCloseListener {

        boolean onClose();
    }

    protected VideoController getVideoController() {
        return videoController;
    }

    /**
     * Exposed to page scripts; JavascriptInterface methods are called on a WebView background
     * thread, not the UI thread.
     */
    private class PriviLiaObject {
        @JavascriptInterface
        public void dispatch(String eventName, String data) {
            trigger.dispatch(eventName, data);
        }

        @JavascriptInterface
        public int getWidth() {
            // Read once: the UI thread may clear the field meanwhile.
            WebView webView = AdView.this.webView;
            if (null == webView) {
                return 0;
            }
            // Pixels to density-independent pixels, rounded up: 1081 px at density 3 is 360.33,
            // returned as 361.
            return (int) Math.ceil(webView.getWidth() / getResources().getDisplayMetrics().density);
        }

        @JavascriptInterface
        public int getHeight() {
            WebView webView = AdView.this.webView;
            if (null == webView) {
                return 0;
            }
            return (int) Math.ceil(webView.getHeight() / getResources().getDisplayMetrics().density);
        }
    }
}
