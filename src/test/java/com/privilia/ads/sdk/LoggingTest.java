/*
 * Checks what Logging sends to /sdk/logging, read back decrypted from the server StandIn starts.
 * configured waits until the server's configuration has been applied, seen as a non-empty bundle
 * list, so the DEBUG level it carries is in force before a test logs. setLevel then overrides that
 * level directly.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Before
    public void configured() throws Exception {
        StandIn.init();
        // the stand-in's configuration sets DEBUG
        StandIn.until(() -> AppInfo.getBundles().length() > 0);
    }

    /**
     * Writes Logging's static level. The Log constants give the order, and 0 turns sending off.
     */
    private static void setLevel(int level) throws Exception {
        Field field = Logging.class.getDeclaredField("level");
        field.setAccessible(true);
        field.setInt(null, level);
    }

    private static boolean posted(String message) {
        return StandIn.requests("/sdk/logging").stream().anyMatch(r -> r.body.contains(message));
    }

    @Test
    public void postsEntriesEncryptedWithTheirContext() throws Exception {
        // The tag, the exception's message and each map entry go into the entry's extra object,
        // beside the app bundle and SDK.VERSION.
        Logging.e("AdView", "went wrong", new IllegalStateException("cause"), Map.of("unit", "banner"));
        JSONObject entry = new JSONObject(StandIn.await("/sdk/logging").body);
        assertEquals("ERROR", entry.getString("level"));
        assertEquals("went wrong", entry.getString("message"));
        JSONObject extra = entry.getJSONObject("extra");
        assertEquals("AdView", extra.getString("tag"));
        assertEquals("banner", extra.getString("unit"));
        assertEquals("cause", extra.getString("exception"));
        assertEquals("com.privilia.ads.sdk", extra.getString("app_bundle"));
        assertEquals(SDK.VERSION, extra.getString("sdk_version"));
    }

    @Test
    public void sendsOnlyAtOrAboveTheLevelAndNothingAtZero() throws Exception {
        setLevel(Log.WARN);
        Logging.i("Tag", "below the level");
        Logging.w("Tag", "at the level");
        setLevel(0);
        Logging.e("Tag", "logging off");
        setLevel(Log.DEBUG);
        Logging.v("Tag", "verbose goes as debug");
        StandIn.until(() -> posted("at the level") && posted("verbose goes as debug"));
        // Absence can only be checked after a wait: by 200 ms after the awaited entries arrived,
        // the suppressed ones would have had time to arrive too.
        Thread.sleep(200);
        assertTrue(!posted("below the level") && !posted("logging off"));
    }
}
