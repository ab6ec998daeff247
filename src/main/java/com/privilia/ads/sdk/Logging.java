/*
 * Mirrors each call to android.util.Log and, once a remote configuration has set a threshold, also
 * posts the message as JSON to the server. The static block runs on first use of the class. It
 * attaches a crypto handler and User-Agent to a shared HTTP client, collects app, device and
 * screen fields into a base map, and posts that map to the configuration endpoint. The reply sets
 * the level threshold and hands a bundle list to AppInfo. Every public wrapper prints locally
 * first, then calls log(), which checks the threshold, adds the base map to the per-call data, and
 * posts asynchronously.
 */
package com.privilia.ads.sdk;

import android.net.Uri;
import android.util.Log;

import com.privilia.ads.sdk.http.CryptHandler;
import com.privilia.ads.sdk.http.HttpClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Logging {
    static final String DEBUG = "DEBUG";
    static final String INFO = "INFO";
    static final String WARN = "WARN";
    static final String ERROR = "ERROR";

    static final String LEVEL = "level";

    /**
     * Shared by the configuration request and every remote log post. The static block sets it up
     * before either request is sent.
     */
    private static final HttpClient client = new HttpClient();
    private static final Map<String, String> extra = new HashMap<>();
    /**
     * Indexed by android.util.Log priority constants, so levels[Log.INFO] (4) gives "INFO" and
     * levels[Log.ERROR] (6) gives "ERROR". The callers only pass 3 to 6, so the blank slots
     * 0 to 2 are never read.
     */
    private static final String[] levels = new String[]{
            "", "", "", DEBUG, INFO, WARN, ERROR
    };
    /**
     * Remote threshold as an android.util.Log priority, where 0 means remote logging is off. It is
     * volatile so that a value written by the configuration callback is seen by the threads that
     * log.
     */
    private static volatile int level = 0;

    static {
        // The handler and header are attached before the first post below, so the configuration
        // request and later log posts are both sent with them.
        client.use(new CryptHandler());
        client.setHeader("User-Agent", DeviceInfo.getUserAgent());

        Uri configUri = Uri.parse(SDK.SERVER).buildUpon().appendEncodedPath("sdk/configuration").build();

        // Filled once here. log() copies it into a new JSONObject for each entry, so per-call
        // fields such as datetime and tag never end up in this map.
        extra.put("app_name", AppInfo.getName());
        extra.put("app_bundle", AppInfo.getBundle());
        extra.put("app_version", AppInfo.getVersion());
        extra.put("sdk_version", SDK.VERSION);
        extra.put("imei", DeviceInfo.getImei());
        extra.put("imsi", DeviceInfo.getImsi());
        extra.put("plmn", DeviceInfo.getPlmn());
        extra.put("android_id", DeviceInfo.getAndroidId());
        extra.put("model", DeviceInfo.getModel());
        extra.put("make", DeviceInfo.getMake());
        extra.put("brand", DeviceInfo.getBrand());
        extra.put("language", DeviceInfo.getLanguage());
        extra.put("connection_type", DeviceInfo.getConnectionType());
        extra.put("mac", DeviceInfo.getMac());
        extra.put("os", DeviceInfo.getOS());
        extra.put("os_version", DeviceInfo.getOSVersion());
        extra.put("screen_width", Integer.toString(ScreenInfo.getWidth()));
        extra.put("screen_height", Integer.toString(ScreenInfo.getHeight()));
        extra.put("screen_dpi", Integer.toString(ScreenInfo.getDPI()));
        extra.put("screen_px_ratio", Float.toString(ScreenInfo.getPxRatio()));

        // The post is asynchronous, so the static block finishes before the threshold is known.
        // Log calls made in the meantime see level 0 and stay local.
        client.postAsync(configUri.toString(), new JSONObject(extra).toString(), (response, error) -> {
            if (error == null) {
                try {
                    // Reads logging.level from the response body. A missing key throws
                    // JSONException, which skips both the threshold and the bundle list below and
                    // leaves the level as it was.
                    String level = response.getJSONObject().getJSONObject("logging").getString(LEVEL);
                    if (level.equalsIgnoreCase(DEBUG)) {
                        Logging.level = Log.DEBUG;
                    } else if (level.equalsIgnoreCase(INFO)) {
                        Logging.level = Log.INFO;
                    } else if (level.equalsIgnoreCase(WARN)) {
                        Logging.level = Log.WARN;
                    } else if (level.equalsIgnoreCase(ERROR)) {
                        Logging.level = Log.ERROR;
                    } else {
                        // Any unrecognized value, such as VERBOSE, sets 0 and so turns remote
                        // logging off.
                        Logging.level = 0;
                    }
                    // Runs only after the level was parsed, so a body without a logging object
                    // never reaches AppInfo.
                    AppInfo.setBundles(response.getJSONObject().getJSONArray("bundles_needed_to_check"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds and posts one entry. Every public wrapper calls it after its local Log call. level
     * must be 3 to 6, because it indexes levels.
     */
    private static void log(int level, String tag, String message, Throwable tr, Map<String, Object> extra) {
        // This early return is needed: with the threshold at 0, the check below would pass for
        // every level.
        if (Logging.level == 0) return;
        // A higher priority passes. With the threshold at WARN (5), WARN 5 and ERROR 6 are posted,
        // and INFO 4 and DEBUG 3 are dropped.
        if (level >= Logging.level) {
            try {
                // Caller entries are put after datetime, tag, exception and stack, so a caller key
                // with one of those names replaces that value.
                JSONObject extraJsonObject = new JSONObject(Logging.extra).put("datetime", new Date()).put("tag", tag);
                if (tr != null) {
                    extraJsonObject.put("exception", tr.getMessage());
                    extraJsonObject.put("stack", Log.getStackTraceString(tr));
                }
                if (extra != null) {
                    for (Map.Entry<String, Object> e : extra.entrySet()) {
                        extraJsonObject.put(e.getKey(), e.getValue());
                    }
                }
                // The payload has three keys: level as a name, the plain message, and extra
                // holding the device fields plus the per-call data.
                JSONObject json = new JSONObject()
                        .put("level", levels[level])
                        .put("message", message)
                        .put("extra", extraJsonObject);

                String loggingUrl = Uri.parse(SDK.SERVER).buildUpon().appendEncodedPath("sdk/logging").toString();
                // The callback reports through android.util.Log directly rather than through this
                // class, so a failed post does not start another remote post.
                client.postAsync(loggingUrl, json.toString(), (response, error) -> {
                    if (error != null) {
                        Log.e("Logging", error.getLocalizedMessage(), error);
                    } else {
                        Log.v("Logging", response.getCode() + ":" + response.getMessage());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Verbose calls print at verbose locally but are sent remotely as DEBUG, since levels has no
     * verbose name. Each wrapper returns whatever android.util.Log returned.
     */
    static int v(String tag, String msg) {
        int i = Log.v(tag, msg);
        log(Log.DEBUG, tag, msg, null, null);
        return i;
    }

    static int v(String tag, String msg, Map<String, Object> extra) {
        int i = Log.v(tag, msg);
        log(Log.DEBUG, tag, msg, null, extra);
        return i;
    }

    static int v(String tag, String msg, Throwable tr) {
        int i = Log.v(tag, msg, tr);
        log(Log.DEBUG, tag, msg, tr, null);
        return i;
    }

    static int v(String tag, String msg, Throwable tr, Map<String, Object> extra) {
        int i = Log.v(tag, msg, tr);
        log(Log.DEBUG, tag, msg, tr, extra);
        return i;
    }

    static int d(String tag, String msg) {
        int i = Log.d(tag, msg);
        log(Log.DEBUG, tag, msg, null, null);
        return i;
    }

    static int d(String tag, String msg, Map<String, Object> extra) {
        int i = Log.d(tag, msg);
        log(Log.DEBUG, tag, msg, null, extra);
        return i;
    }

    static int d(String tag, String msg, Throwable tr) {
        int i = Log.d(tag, msg, tr);
        log(Log.DEBUG, tag, msg, tr, null);
        return i;
    }

    static int d(String tag, String msg, Throwable tr, Map<String, Object> extra) {
        int i = Log.d(tag, msg, tr);
        log(Log.DEBUG, tag, msg, tr, extra);
        return i;
    }

    static int i(String tag, String msg) {
        int i = Log.i(tag, msg);
        log(Log.INFO, tag, msg, null, null);
        return i;
    }

    static int i(String tag, String msg, Map<String, Object> extra) {
        int i = Log.i(tag, msg);
        log(Log.INFO, tag, msg, null, extra);
        return i;
    }

    static int i(String tag, String msg, Throwable tr) {
        int i = Log.i(tag, msg, tr);
        log(Log.INFO, tag, msg, tr, null);
        return i;
    }

    static int i(String tag, String msg, Throwable tr, Map<String, Object> extra) {
        int i = Log.i(tag, msg, tr);
        log(Log.INFO, tag, msg, tr, extra);
        return i;
    }

    static int w(String tag, String msg) {
        int i = Log.w(tag, msg);
        log(Log.WARN, tag, msg, null, null);
        return i;
    }

    static int w(String tag, String msg, Map<String, Object> extra) {
        int i = Log.w(tag, msg);
        log(Log.WARN, tag, msg, null, extra);
        return i;
    }

    static int w(String tag, String msg, Throwable tr) {
        int i = Log.w(tag, msg, tr);
        log(Log.WARN, tag, msg, tr, null);
        return i;
    }

    static int w(String tag, String msg, Throwable tr, Map<String, Object> extra) {
        int i = Log.w(tag, msg, tr);
        log(Log.WARN, tag, msg, tr, extra);
        return i;
    }

    /**
     * The localized message of tr becomes the remote message, so tr must not be null or this line
     * throws NullPointerException.
     */
    static int w(String tag, Throwable tr) {
        int i = Log.w(tag, tr);
        log(Log.WARN, tag, tr.getLocalizedMessage(), tr, null);
        return i;
    }

    static int w(String tag, Throwable tr, Map<String, Object> extra) {
        int i = Log.w(tag, tr);
        log(Log.WARN, tag, tr.getLocalizedMessage(), tr, extra);
        return i;
    }

    static int e(String tag, String msg) {
        int i = Log.e(tag, msg);
        log(Log.ERROR, tag, msg, null, null);
        return i;
    }

    static int e(String tag, String msg, Map<String, Object> extra) {
        int i = Log.e(tag, msg);
        log(Log.ERROR, tag, msg, null, extra);
        return i;
    }

    static int e(String tag, String msg, Throwable tr) {
        int i = Log.e(tag, msg, tr);
        log(Log.ERROR, tag, msg, tr, null);
        return i;
    }

    static int e(String tag, String msg, Throwable tr, Map<String, Object> extra) {
        int i = Log.e(tag, msg, tr);
        log(Log.ERROR, tag, msg, tr, extra);
        return i;
    }

    /**
     * Locally, the localized message of tr is also used as the message text, the same string that
     * is sent remotely. tr must not be null.
     */
    static int e(String tag, Throwable tr) {
        int i = Log.e(tag, tr.getLocalizedMessage(), tr);
        log(Log.ERROR, tag, tr.getLocalizedMessage(), tr, null);
        return i;
    }

    static int e(String tag, Throwable tr, Map<String, Object> extra) {
        int i = Log.e(tag, tr.getLocalizedMessage(), tr);
        log(Log.ERROR, tag, tr.getLocalizedMessage(), tr, extra);
        return i;
    }

    /**
     * These overloads print through Log.wtf locally and are sent remotely as ERROR, the highest
     * name in levels.
     */
    static int a(String tag, String msg) {
        int i = Log.wtf(tag, msg);
        log(Log.ERROR, tag, msg, null, null);
        return i;
    }

    static int a(String tag, String msg, Map<String, Object> extra) {
        int i = Log.wtf(tag, msg);
        log(Log.ERROR, tag, msg, null, extra);
        return i;
    }

    static int a(String tag, String msg, Throwable tr) {
        int i = Log.wtf(tag, msg, tr);
        log(Log.ERROR, tag, msg, tr, null);
        return i;
    }

    static int a(String tag, String msg, Throwable tr, Map<String, Object> extra) {
        int i = Log.wtf(tag, msg, tr);
        log(Log.ERROR, tag, msg, tr, extra);
        return i;
    }

    static int a(String tag, Throwable tr) {
        int i = Log.wtf(tag, tr);
        log(Log.ERROR, tag, tr.getLocalizedMessage(), tr, null);
        return i;
    }

    static int a(String tag, Throwable tr, Map<String, Object> extra) {
        int i = Log.wtf(tag, tr);
        log(Log.ERROR, tag, tr.getLocalizedMessage(), tr, extra);
        return i;
    }
}
