/*
 * Static helpers that prepare, pause, resume and tear down the ad WebViews, inject the ad script
 * into a loaded page, and carry out a click according to the ad's action. open maps
 * AdResponse.getAction to a route. It may open a URI in another app through openOutApp, show it in
 * AdActivity through openInApp, hand it to DownloadHelper or call gdtDownload. openOutApp raises
 * onAdOpened (when asked) and onAdLeftApplication only after startActivity returns. A failed
 * attempt therefore throws ActivityNotFoundException without firing events, which lets open try
 * the next candidate. Every recognised action ends with onAdClicked.
 */
package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

@SuppressWarnings("SpellCheckingInspection")
final class AdHelper {
    /**
     * Bundled asset used when the response is not an HTML URL and CacheManager has nothing for its
     * script path.
     */
    private static final String DEFAULT_JS = "file:///android_asset/privilia.js";

    /**
     * Turns off scrolling, scroll bars and fading edges and makes the background transparent, so
     * only the ad's own content shows over the host layout; drawing uses a hardware layer.
     */
    static void init(final WebView webView) {
        webView.setScrollContainer(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setDrawingCacheEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    static void init(final WebSettings webSettings) {
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17, media may start playing without a user gesture.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Wrapped so that a failure to set TEXT_AUTOSIZING is logged and the remaining settings
        // still apply.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logging.e("AdHelper.init.setLayoutAlgorithm", e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, http resources load inside https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * Detaches every client and listener and the "privilia" bridge and removes the view from its
     * parent. It never calls WebView.destroy; AdActivity does that in onDetachedFromWindow.
     */
    static void destroy(final WebView webView) {
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.setOnTouchListener(null);
        webView.setDownloadListener(null);
        webView.removeJavascriptInterface("privilia");
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
    }

    static void pause(final WebView webView) {
        webView.onPause();
    }

    static void resume(final WebView webView) {
        webView.onResume();
        // resumeTimers is process-wide, so it undoes a pauseTimers made through any WebView.
        webView.resumeTimers();
    }

    static void injectJavaScript(final WebView webView, final AdResponse adResponse) {
        // HTML-URL responses use getJsUrl unchanged. Other responses take the cached script or the
        // bundled asset and append "?" plus getJsParams. Example: with params "a=1" and no cache
        // hit, src becomes DEFAULT_JS + "?a=1".
        String jsUrl = adResponse.getJsUrl();

        if (!adResponse.isHtmlUrl()) {
            jsUrl = CacheManager.get(adResponse.getJsPath());
            if (jsUrl != null) {
                jsUrl += "?" + adResponse.getJsParams();
            } else {
                jsUrl = DEFAULT_JS + "?" + adResponse.getJsParams();
            }
        }

        // The script element is added only once readyState is complete: immediately if the page
        // already is, otherwise from a readystatechange listener, so document.body exists when it
        // is appended.
        final String url = "javascript:(function() {" +
                "    var inject = function() {" +
                "        var js = document.createElement('script');" +
                "        js.src='" + jsUrl + "';" +
                "        document.body.appendChild(js);" +
                "    };" +
                "    if (document.readyState == 'complete') {" +
                "        inject();" +
                "    } else {" +
                "        document.addEventListener('readystatechange', function() {" +
                "            if (document.readyState == 'complete') {" +
                "                inject();" +
                "            }" +
                "        });" +
                "    }" +
                "})();";
        webView.loadUrl(url);
    }

    static boolean open(final Context context, final AdEventTrigger trigger, final String unitId, final AdResponse adResponse, final String adEventUrl, final boolean callOnAdOpened) {
        final Uri uri = Uri.parse(adEventUrl);

        // Returns true and reports a click for every known action, even when no app could open the
        // link; only an unknown action returns false without onAdClicked.
        switch (adResponse.getAction()) {
            case AdResponse.ACTION_DIAL:
            case AdResponse.ACTION_OPEN_MAP:
                // A missing dialer or map app is only logged; there is no fallback.
                try {
                    openOutApp(context, trigger, uri, callOnAdOpened);
                } catch (final ActivityNotFoundException e) {
                    Logging.e("Open Map or Diag", e, new HashMap<String, Object>() {{
                        put("link_in_html", uri.toString());
                        put("deeplink_url", adResponse.getDeepLinkUrl());
                        put("target_url", adResponse.getTargetUrl());
                    }});
                }
                break;
            case AdResponse.ACTION_OPEN_DEEPLINK:
                Logging.d("DeepLink", "Open DeepLink", new HashMap<String, Object>() {{
                    put("link_in_html", uri.toString());
                    put("deeplink_url", adResponse.getDeepLinkUrl());
                    put("target_url", adResponse.getTargetUrl());
                }});
                // For an http(s) link the deep link is tried first, then the target URL, then the
                // link itself. Null or empty URLs are skipped, and each success breaks out of the
                // switch.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    if (adResponse.getDeepLinkUrl() != null && !adResponse.getDeepLinkUrl().isEmpty()) {
                        try {
                            openOutApp(context, trigger, Uri.parse(adResponse.getDeepLinkUrl()), callOnAdOpened);
                            break;
                        } catch (final ActivityNotFoundException e) {
                            // ignore exception
                        }
                    }
                    if (adResponse.getTargetUrl() != null && !adResponse.getTargetUrl().isEmpty()) {
                        try {
                            openOutApp(context, trigger, Uri.parse(adResponse.getTargetUrl()), callOnAdOpened);
                            break;
                        } catch (final ActivityNotFoundException e) {
                            // ignore exception
                        }
                    }
                    try {
                        openOutApp(context, trigger, uri, callOnAdOpened);
                    } catch (final ActivityNotFoundException e) {
                        Logging.e("DeepLink", e, new HashMap<String, Object>() {{
                            put("link_in_html", uri.toString());
                            put("deeplink_url", adResponse.getDeepLinkUrl());
                            put("target_url", adResponse.getTargetUrl());
                        }});
                    }
                    break;
                }
                // A non-http link, such as a custom scheme, is tried directly first. Then come the
                // deep link and the target URL, and finally the link once more, with that last
                // failure logged.
                try {
                    openOutApp(context, trigger, uri, callOnAdOpened);
                    break;
                } catch (final ActivityNotFoundException e) {
                    // ignore exception
                }
                if (adResponse.getDeepLinkUrl() != null && !adResponse.getDeepLinkUrl().isEmpty()) {
                    try {
                        openOutApp(context, trigger, Uri.parse(adResponse.getDeepLinkUrl()), callOnAdOpened);
                        break;
                    } catch (final ActivityNotFoundException e) {
                        // ignore exception
                    }
                }
                if (adResponse.getTargetUrl() != null && !adResponse.getTargetUrl().isEmpty()) {
                    try {
                        openOutApp(context, trigger, Uri.parse(adResponse.getTargetUrl()), callOnAdOpened);
                        break;
                    } catch (final ActivityNotFoundException e) {
                        // ignore exception
                    }
                }
                try {
                    openOutApp(context, trigger, uri, callOnAdOpened);
                } catch (final ActivityNotFoundException e) {
                    Logging.e("DeepLink", e, new HashMap<String, Object>() {{
                        put("link_in_html", uri.toString());
                        put("deeplink_url", adResponse.getDeepLinkUrl());
                        put("target_url", adResponse.getTargetUrl());
                    }});
                }
                break;
            case AdResponse.ACTION_OPEN_IN_BROWSER:
                // Falls back to the in-app page when no browser handles the URI.
                try {
                    openOutApp(context, trigger, uri, callOnAdOpened);
                } catch (final ActivityNotFoundException e) {
                    openInApp(context, trigger, unitId, adResponse, adEventUrl, callOnAdOpened);
                }
                break;
            case AdResponse.ACTION_OPEN_IN_APP:
                openInApp(context, trigger, unitId, adResponse, adEventUrl, callOnAdOpened);
                break;
            // Video and mini-app actions open nothing here but still count as a click.
            case AdResponse.ACTION_PLAY_VIDEO:
                break;
            case AdResponse.ACTION_DOWNLOAD_APP:
                // Download
                DownloadHelper.download(uri, adResponse);
                break;
            case AdResponse.ACTION_OPEN_MINI_APP:
                break;
            case AdResponse.ACTION_GDT_DOWNLOAD:
                // GDT
                adResponse.gdtDownload(adEventUrl);
                break;
            default:
                Logging.a("AdView", "Invalid Action Value: " + adResponse.getAction());
                return false;
        }

        trigger.callOnAdClicked();

        return true;
    }

    static void startActivity(final Context context, final Intent intent) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void openInApp(final Context context, final AdEventTrigger trigger, final String unitId, final AdResponse adResponse, final String adEventUrl, final boolean callOnAdOpened) {
        final Uri adEventUri = Uri.parse(adEventUrl);
        if (adEventUrl.toLowerCase().startsWith("http://") || adEventUrl.toLowerCase().startsWith("https://")) {
            final Intent adActivityIntent = new Intent(context, AdActivity.class);
            adActivityIntent.setData(adEventUri);
            adActivityIntent.putExtra("data", adResponse.getJSON().toString());

            AdHelper.startActivity(context, adActivityIntent);

            // Opening in-app raises onAdOpened only; onAdLeftApplication is not called, because
            // the user stays in the app.
            if (callOnAdOpened) {
                trigger.callOnAdOpened();
            }
            return;
        }

        // Other schemes go to an external app; if none exists, the failure is logged with the unit
        // id and no event fires.
        try {
            openOutApp(context, trigger, adEventUri, callOnAdOpened);
        } catch (final ActivityNotFoundException e) {
            Logging.w("AdView.openInApp", e, new HashMap<String, Object>() {{
                put("unitId", unitId);
            }});
        }
    }

    private static void openOutApp(final Context context, final AdEventTrigger trigger, final Uri uri, final boolean callOnAdOpened) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(uri);

        AdHelper.startActivity(context, intent);

        // Reached only when startActivity did not throw.
        if (callOnAdOpened) {
            trigger.callOnAdOpened();
        }
        trigger.callOnAdLeftApplication();
    }
}
