/*
 * Drives AdActivity under Robolectric with a landing URL as its data and checks its WebView. The
 * WebView loads that URL and keeps https navigation inside itself. Other schemes are handed to an
 * outside activity, and Back walks the page history before finishing.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @Test
    public void browsesWebLinksInsideOpensOtherSchemesOutsideAndBackGoesBack() throws Exception {
        Application app = StandIn.init();
        String landing = StandIn.server.getUrl() + "landing";
        Intent intent = new Intent(app, AdActivity.class).setData(Uri.parse(landing)).putExtra("data", "{}");
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        AdActivity activity = controller.get();
        // The WebView is taken as the first child of the content view; the cast fails if the
        // activity puts anything else there first.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(landing, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView loads the https link itself. true for the tel: link means the
        // activity took it and started another activity with it as data.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://ad.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());

        // With history to return to, Back calls goBack once and leaves the activity running;
        // without it, Back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
