/*
 * Shows a WebView's custom view, such as fullscreen video, over the whole root view and hides it
 * again, hiding the system bars while it is up. A WebChromeClient drives showCustomView and
 * hideCustomView. The customView field records whether a view is showing, so a second show is
 * refused and a hide with nothing shown does nothing. setFullscreen keeps one runnable that the
 * visibility listener can repost, and the disable branch removes both that listener and any
 * pending run.
 */
package com.privilia.ads.sdk;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * For custom view in WebView
 */

final class FullScreenHelper {

    /**
     * Fills the parent in both directions, so the custom view covers the whole root view.
     */
    private static final ViewGroup.LayoutParams COVER_SCREEN_PARAMS =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private WebView webView;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Kept in a field so the disable branch can remove the same runnable that the listener posted.
     */
    private Runnable fullscreenCallback;

    FullScreenHelper(WebView webView) {
        this.webView = webView;
    }

    @SuppressWarnings("deprecation")
    private void setFullscreen(ViewGroup contentView, boolean enabled) {
        if (enabled) {
            fullscreenCallback = () -> contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            fullscreenCallback.run();
            contentView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // When the low-profile flag is cleared (the system bars have come back), the flags
                // are reset and full screen is applied again one second later.
                if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                    contentView.setSystemUiVisibility(0);
                    contentView.postDelayed(fullscreenCallback, 1000);
                }
            });
        } else {
            contentView.setOnSystemUiVisibilityChangeListener(null);
            contentView.removeCallbacks(fullscreenCallback);
            contentView.setSystemUiVisibility(0);
        }
    }

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view can show at a time; a second request is told at once that its view
        // is hidden.
        if (this.customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        ViewGroup contentView = (ViewGroup)this.webView.getRootView();
        if (contentView != null) {
            contentView.addView(view, COVER_SCREEN_PARAMS);
            this.customView = view;
            customView.setBackgroundColor(Color.BLACK);
            setFullscreen(contentView, true);
            // The WebView stays in the layout but is not drawn while the custom view covers it.
            webView.setVisibility(View.INVISIBLE);
            this.customViewCallback = callback;
        }
    }

    void hideCustomView() {
        if (this.customView == null) {
            return;
        }

        ViewGroup contentView = (ViewGroup)this.webView.getRootView();
        if (contentView != null) {
            contentView.removeView(this.customView);
            this.webView.setVisibility(View.VISIBLE);
            setFullscreen(contentView, false);
            this.customView = null;
            // Reports the hide back through the callback that the WebView passed to
            // showCustomView.
            this.customViewCallback.onCustomViewHidden();
        }
    }
}
