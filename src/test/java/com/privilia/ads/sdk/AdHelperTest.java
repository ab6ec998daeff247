/*
 * Checks how AdHelper.open chooses what to start for an ad response. It runs under Robolectric
 * with activity checks on, so only links given a ResolveInfo can be opened. The helper open builds
 * a response from an action code and two URLs, calls AdHelper.open and returns the next started
 * intent. Meanwhile the trigger's listener records event names into events, so their order can be
 * checked.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    private final List<String> events = new ArrayList<>();
    private final AdEventTrigger trigger = new AdEventTrigger();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = StandIn.init();
        // only the links made resolvable below have an app to open them
        shadowOf(app).checkActivities(true);
        trigger.setAdListener(StandIn.record(events));
    }

    /**
     * Registers a viewer activity for ACTION_VIEW on exactly this URI, which is what lets
     * startActivity on that link succeed.
     */
    private void resolvable(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    /** Opens the link as an ad with the action, deeplink and target given; returns what was started. */
    private Intent open(int action, String deeplink, String target, String link) throws Exception {
        AdResponse response = new AdResponse(new JSONObject().put("action", action)
                .put("deeplink_url", deeplink).put("target_url", target).toString());
        // Every open here must report true; a false return stops the test before the started
        // intent is read.
        assertTrue(AdHelper.open(app, trigger, "unit", response, link, true));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensByActionOutsideTheApp() throws Exception {
        resolvable("https://ad.example/landing");
        resolvable("tel:10086");
        assertEquals("https://ad.example/landing", open(2, "", "", "https://ad.example/landing").getDataString());
        assertEquals("tel:10086", open(4, "", "", "tel:10086").getDataString());
        // Each successful open yields three events, opened, left and clicked, in that order, so
        // two opens give six. The wait lets all of them arrive before the list is compared.
        StandIn.until(() -> events.size() == 6);
        assertEquals(List.of("opened", "left", "clicked", "opened", "left", "clicked"), events);
    }

    @Test
    public void browserActionWithoutABrowserOpensInTheApp() throws Exception {
        // No ResolveInfo exists for this link, so with action 2 the helper starts AdActivity with
        // the link as data instead.
        Intent intent = open(2, "", "", "https://ad.example/no-browser");
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://ad.example/no-browser", intent.getDataString());
    }

    @Test
    public void deeplinkFallsBackToTheTargetThenToTheLink() throws Exception {
        resolvable("example://open");
        resolvable("https://ad.example/target");
        resolvable("https://ad.example/landing");
        assertEquals("example://open", open(7, "example://open", "https://ad.example/target", "https://ad.example/landing").getDataString());
        assertEquals("https://ad.example/target", open(7, "example://gone", "https://ad.example/target", "https://ad.example/landing").getDataString());
        assertEquals("https://ad.example/landing", open(7, "example://gone", "https://ad.example/gone", "https://ad.example/landing").getDataString());
        // a link that is itself a deeplink goes first
        assertEquals("example://open", open(7, "", "https://ad.example/target", "example://open").getDataString());
    }

    @Test
    public void anUnknownActionOpensNothing() throws Exception {
        // Action 42 matches no known action, so open returns false and starts no activity at all.
        AdResponse response = new AdResponse("{\"action\":42}");
        assertFalse(AdHelper.open(app, trigger, "unit", response, "https://ad.example/landing", true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
