package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void preloadsAndTheScriptAreCachedAndTheHtmlPointsAtThem() throws Exception {
        Application app = StandIn.init();
        AdResponse response = StandIn.ad("banner");
        String image = response.getPreloads()[0];
        CacheManager.cache(response.getJsPath());
        CacheManager.cache(response.getPreloads());
        // Caching completes later than the calls return, so the test waits until both get calls
        // give a path.
        StandIn.until(() -> null != CacheManager.get(image) && null != CacheManager.get(response.getJsPath()));

        String file = CacheManager.get(image);
        assertTrue(file.startsWith("file://" + app.getFilesDir()));
        byte[] png = Files.readAllBytes(new File(file.substring("file://".length())).toPath());
        // Bytes 1 to 3 of a PNG file read PNG, so the cached file holds the downloaded image.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        String html = CacheManager.preload(response);
        // The cached path replaces the remote image URL in the HTML.
        assertTrue(html.contains(file) && !html.contains(image));

        WebView webView = new WebView(app);
        AdHelper.injectJavaScript(webView, response);
        // The script keeps its query: the cached path, then '?', then the params split off the
        // script URL.
        String script = CacheManager.get(response.getJsPath()) + "?" + response.getJsParams();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("js.src='" + script + "'"));
    }

    @Test
    public void cleanDeletesFilesNotUsedForADay() throws Exception {
        Application app = StandIn.init();
        long now = System.currentTimeMillis();
        long hour = 60 * 60 * 1000;
        CacheDBAdapter db = new CacheDBAdapter(app).open();
        // stale was created 25 h ago and last used 2 h ago, so it is deleted. recent was created
        // 25 h ago but used just now, so it is kept. young was used 2 h ago but created only 1 h
        // ago, so it is kept too.
        File stale = entry(db, "https://ad.example/stale.png", now - 25 * hour, now - 2 * hour);
        File recent = entry(db, "https://ad.example/recent.png", now - 25 * hour, now);
        File young = entry(db, "https://ad.example/young.png", now - hour, now - 2 * hour);
        Field lastCleanTime = CacheDBAdapter.class.getDeclaredField("lastCleanTime");
        lastCleanTime.setAccessible(true);
        // The static lastCleanTime is set to 0 through reflection, as if no clean had run yet.
        lastCleanTime.setLong(null, 0);
        // Close guard errors are reset so the check at the end counts only what clean leaves open.
        ShadowCloseGuard.reset();

        db.clean();
        assertFalse(stale.exists());
        assertNull(db.query("https://ad.example/stale.png"));
        assertTrue(recent.exists() && young.exists());
        assertNotNull(db.query("https://ad.example/young.png"));
        assertEquals("cursors left open", List.of(), ShadowCloseGuard.getErrors());
    }

    private static File entry(CacheDBAdapter db, String url, long date, long lastAccessed) throws Exception {
        // Each row points at a real temporary file, so deletion can be checked on disk.
        File file = File.createTempFile("cache", ".png");
        CacheDBAdapter.Result result = new CacheDBAdapter.Result();
        result.url = url;
        result.date = date;
        result.lastAccessed = lastAccessed;
        result.filename = file.getPath();
        db.update(result);
        return file;
    }
}
