/*
 * Wraps one ad server response held as a parsed JSON object. The constructor caches eight tracker
 * URL lists under their field names, while the getters read other fields from the same JSON each
 * time and fall back to "", 0, false or a default action when a field is absent. The reporting
 * methods copy a cached list and fill {xy_...} macros from view geometry, click points or video
 * metadata. trackReport then adds the click id and timestamps and sends one request per URL
 * through one shared client. gdtDownload may set the click id and target URL on this response
 * before downloading, so reports sent after that see the new values.
 */
package com.privilia.ads.sdk;

import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.privilia.ads.sdk.http.HttpClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdResponse {
    // response fields
    static final String REQUEST_ID = "request_id";
    static final String HTML_SNIPPET = "html_snippet";
    static final String BANNER_REFRESH_INTERVAL_AFTER_SECONDS = "banner_refresh_interval_after_seconds";
    static final String IS_HTML_SNIPPET_RENDERED_BY_OUR_SERVER_SIDE = "is_html_snippet_rendered_by_our_server_side";
    static final String ACTION = "action";
    static final String TARGET_URL = "target_url";
    static final String DEEPLINK_URL = "deeplink_url";
    static final String HTML_URL = "html_url";
    static final String APP_NAME = "app_name";
    static final String APP_BUNDLE = "app_bundle";
    static final String HAS_VIDEO = "has_video";
    static final String ORIENTATION = "orientation";
    static final String PRELOADS = "preloads";
    static final String JS_SCRIPT_URL = "js_script_url";

    // tracking report fields
    static final String IMPRESSION_TRACKERS = "impression_trackers";
    static final String CLICK_TRACKERS = "click_trackers";
    static final String DOWNLOAD_BEGIN_TRACKERS = "download_begin_trackers";
    static final String DOWNLOAD_ENDED_TRACKERS = "download_ended_trackers";
    static final String INSTALLED_TRACKERS = "installed_trackers";
    static final String VIDEO_PLAY_BEGIN_TRACKERS = "video_play_begin_trackers";
    static final String VIDEO_PLAY_BREAK_TRACKERS = "video_play_break_trackers";
    static final String VIDEO_PLAY_ENDED_TRACKERS = "video_play_ended_trackers";
    /**
     * Zero-length result for absent arrays, returned to every caller as the same instance; having
     * no slots, it cannot be altered through any of them.
     */
    static final String[] emptyArray = new String[]{};

    // action types
    static final int ACTION_OPEN_IN_APP = 1;
    static final int ACTION_OPEN_IN_BROWSER = 2;
    static final int ACTION_OPEN_MAP = 3;
    static final int ACTION_DIAL = 4;
    static final int ACTION_PLAY_VIDEO = 5;
    static final int ACTION_DOWNLOAD_APP = 6;
    static final int ACTION_OPEN_DEEPLINK = 7;
    static final int ACTION_OPEN_MINI_APP = 8;
    static final int ACTION_GDT_DOWNLOAD = 9;

    /**
     * One client for all instances, so tracker requests and download requests all go out with the
     * header set in the static block below.
     */
    private static final HttpClient client = new HttpClient();

    static {
        // Runs once when the class loads, so the header is in place before any request is sent
        // from this class.
        client.setHeader("User-Agent", DeviceInfo.getUserAgent());
    }

    /**
     * Filled only in the constructor, with eight keys. A key that was not put here makes get
     * return null rather than throw.
     */
    private final Map<String, String[]> trackers = new ConcurrentHashMap<>();
    /**
     * setTargetUrl and setAppBundle write back into this object, so the getters return the updated
     * values afterwards.
     */
    private JSONObject json;
    /**
     * Null until set. While null, trackReport leaves {xy_gdt_click_id} in the URL, and gdtDownload
     * reads a new id from the server.
     */
    private String clickId;

    void setClickId(String clickId) {
        this.clickId = clickId;
    }

    String getClickId() {
        return this.clickId;
    }

    /**
     * Throws JSONException when data is not a JSON object, so no instance exists for an unparsable
     * response. A tracker field that is missing or not an array becomes the empty array, which
     * keeps the puts legal because ConcurrentHashMap rejects null values.
     */
    AdResponse(String data) throws JSONException {
        json = new JSONObject(data);

        // cache the tracker lists
        trackers.put(IMPRESSION_TRACKERS, jsonArrayToArray(json.optJSONArray(IMPRESSION_TRACKERS)));
        trackers.put(CLICK_TRACKERS, jsonArrayToArray(json.optJSONArray(CLICK_TRACKERS)));
        trackers.put(VIDEO_PLAY_BEGIN_TRACKERS, jsonArrayToArray(json.optJSONArray(VIDEO_PLAY_BEGIN_TRACKERS)));
        trackers.put(VIDEO_PLAY_ENDED_TRACKERS, jsonArrayToArray(json.optJSONArray(VIDEO_PLAY_ENDED_TRACKERS)));
        trackers.put(VIDEO_PLAY_BREAK_TRACKERS, jsonArrayToArray(json.optJSONArray(VIDEO_PLAY_BREAK_TRACKERS)));
        trackers.put(DOWNLOAD_BEGIN_TRACKERS, jsonArrayToArray(json.optJSONArray(DOWNLOAD_BEGIN_TRACKERS)));
        trackers.put(DOWNLOAD_ENDED_TRACKERS, jsonArrayToArray(json.optJSONArray(DOWNLOAD_ENDED_TRACKERS)));
        trackers.put(INSTALLED_TRACKERS, jsonArrayToArray(json.optJSONArray(INSTALLED_TRACKERS)));
    }

    /**
     * Copies element by element with optString, so a non-string element becomes its string form:
     * ["a", 5] gives {"a", "5"}. A null input returns the shared emptyArray instead of a new
     * array.
     */
    static String[] jsonArrayToArray(final JSONArray array) {
        if (array == null) {
            return emptyArray;
        }
        final String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    /**
     * Only HTTP 200 is acted on, and other codes are dropped silently. A request that fails, or a
     * non-zero "ret", is logged and stops the download.
     */
    void gdtDownload(String url) {
        // err is checked first, and r is only used once err is null.
        client.get(url, (r, err) -> {
            if (null != err) {
                // The double-brace HashMap is an anonymous subclass, so getTargetUrl() inside it
                // resolves to this AdResponse.
                Logging.e("GDT_DOWNLOAD", err, new HashMap<String, Object>() {{
                    put("target_url", getTargetUrl());
                }});
                return;
            }
            if (r.getCode() == 200) {
                try {
                    JSONObject j = r.getJSONObject();
                    // getInt throws when "ret" is missing or not numeric; the catch below then
                    // logs it like any parse failure.
                    final int ret = j.getInt("ret");
                    if (ret != 0) {
                        Logging.e("GDT_DOWNLOAD", ret + ":" + j.optString("msg"), new HashMap<String, Object>() {{
                            put("target_url", getTargetUrl());
                        }});
                        return;
                    }

                    // With no click id yet, the "data" object supplies both the link and the id.
                    // Both are stored on this response before the download, so later trackers can
                    // fill {xy_gdt_click_id}. With an id already set, the current target URL is
                    // downloaded and "data" is not read.
                    if (getClickId() == null) {
                        j = j.getJSONObject("data");
                        setTargetUrl(j.getString("dstlink"));
                        setClickId(j.getString("clickid"));
                        // Inside a lambda, this still means the enclosing AdResponse, so
                        // DownloadHelper receives the response that was just updated.
                        DownloadHelper.download(Uri.parse(getTargetUrl()), this);
                    } else {
                        DownloadHelper.download(Uri.parse(getTargetUrl()), this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logging.e("GDT_DOWNLOAD", e, new HashMap<String, Object>() {{
                        put("target_url", getTargetUrl());
                    }});
                }
            }
        });
    }

    /**
     * For each URL, fills the click id once one is set, then the second and millisecond
     * timestamps, then sends the URL. The clock is read separately for each URL, so two URLs in
     * one call can carry different values if a second passes between them. An empty array sends
     * nothing.
     */
    private void trackReport(String[] trackers) {
        for (String tracker : trackers) {
            if (getClickId() != null)
                tracker = tracker.replace("{xy_gdt_click_id}", getClickId());

            // replace timestamp macros
            tracker = tracker.replace("{xy_sdk_timestamp}", Long.toString(System.currentTimeMillis() / 1000));
            tracker = tracker.replace("{xy_sdk_timestamp_millisecond}", Long.toString(System.currentTimeMillis()));

            // tracker is reassigned in the loop, so it cannot be captured by the lambda or the
            // anonymous map; this effectively final copy can.
            final String finalTracker = tracker;
            Logging.d("TrackReport", tracker);
            client.getAsync(tracker, (r, err) -> {
                if (err != null) {
                    Logging.e("TrackReport", err, new HashMap<String, Object>() {{
                        put("tracker_url", finalTracker);
                        // r can arrive together with err, so the HTTP code, message and body are
                        // logged only when r is present.
                        if (r != null) {
                            put("http_code", r.getCode());
                            put("http_message", r.getMessage());
                            put("http_body", r.getDataString());
                        }
                    }});
                } else {
                    Logging.d("TrackReport", r.getCode() + ":" + r.getMessage(), new HashMap<String, Object>() {{
                        put("tracker_url", finalTracker);
                        put("http_code", r.getCode());
                        put("http_message", r.getMessage());
                        put("http_body", r.getDataString());
                    }});
                }
            });
        }
    }

    JSONObject getJSON() {
        return json;
    }

    /**
     * getString throws when request_id is absent; that is logged and "" is returned. The optString
     * getters also return "" for an absent field, but log nothing.
     */
    String getRequestId() {
        try {
            return json.getString(REQUEST_ID);
        } catch (JSONException e) {
            Logging.e("AdResponse.getRequestId", e);
            return "";
        }
    }

    String getHtmlSnippet() {
        try {
            return json.getString(HTML_SNIPPET);
        } catch (JSONException e) {
            Logging.e("AdResponse.getHtmlSnippet", e);
            return "";
        }
    }

    String getHtmlUrl() {
        return json.optString(HTML_URL);
    }

    /**
     * optString yields "" for an absent html_url, so this is true only when the field holds a
     * non-empty value.
     */
    boolean isHtmlUrl() {
        return !getHtmlUrl().isEmpty();
    }

    boolean isHTMLSnippetRenderedByOurServerSide() {
        return json.optBoolean(IS_HTML_SNIPPET_RENDERED_BY_OUR_SERVER_SIDE);
    }

    /**
     * optInt yields 0 when the field is absent or cannot be read as a number.
     */
    int getBannerRefreshIntervalAfterSeconds() {
        return json.optInt(BANNER_REFRESH_INTERVAL_AFTER_SECONDS);
    }

    /**
     * A missing or non-numeric action is logged and treated as ACTION_OPEN_IN_APP (1). Otherwise
     * the raw integer is returned, to be compared against the ACTION_* constants.
     */
    int getAction() {
        try {
            return json.getInt(ACTION);
        } catch (JSONException e) {
            Logging.e("AdResponse.getAction", e);
            return ACTION_OPEN_IN_APP;
        }
    }

    String getTargetUrl() {
        return json.optString(TARGET_URL);
    }

    /**
     * gdtDownload relies on this write-back: later calls to getTargetUrl return the value written
     * here.
     */
    void setTargetUrl(String targetUrl) {
        try {
            json.put(TARGET_URL, targetUrl);
        } catch (JSONException e) {
            Logging.e("AdResponse.setTargetUrl", e);
        }
    }

    String getDeepLinkUrl() {
        return json.optString(DEEPLINK_URL);
    }

    String getAppName() {
        return json.optString(APP_NAME);
    }

    String getAppBundle() {
        return json.optString(APP_BUNDLE);
    }

    void setAppBundle(String appBundle) {
        try {
            json.put(APP_BUNDLE, appBundle);
        } catch (JSONException e) {
            Logging.e("AdResponse.setAppBundle", e);
        }
    }

    boolean hasVideo() {
        return json.optBoolean(HAS_VIDEO);
    }

    /**
     * Case-insensitive: horizontal is landscape, vertical is portrait, and an absent or any other
     * value leaves the orientation unspecified.
     */
    int getOrientation() {
        final String result = json.optString(ORIENTATION).toLowerCase(Locale.ROOT);
        if (result.equals("horizontal")) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (result.equals("vertical")) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * Unlike the tracker lists, preloads are converted fresh on each call; an absent field gives
     * the shared empty array.
     */
    String[] getPreloads() {
        return jsonArrayToArray(json.optJSONArray(PRELOADS));
    }

    String getJsUrl() {
        try {
            return json.getString(JS_SCRIPT_URL);
        } catch (JSONException e) {
            Logging.e("AdResponse.getJsUrl", e);
            return "";
        }
    }

    /**
     * For "a/b.js?x=1" this returns "a/b.js". Without a '?', the whole URL is returned.
     */
    String getJsPath() {
        final String jsUrl = getJsUrl();
        final int query = jsUrl.indexOf('?');
        return query < 0 ? jsUrl : jsUrl.substring(0, query);
    }

    /**
     * indexOf returns -1 when there is no '?', so substring(0) returns the whole URL. For
     * "a/b.js?x=1" the result is "x=1".
     */
    String getJsParams() {
        final String jsUrl = getJsUrl();
        return jsUrl.substring(jsUrl.indexOf('?') + 1);
    }

    /**
     * Returns the cached list, or null for an id outside the eight cached keys. Only a non-null
     * result adds track_type and the URL count to the debug log.
     */
    String[] getTrackers(final String trackersId) {
        final String[] result = trackers.get(trackersId);
        Logging.d("TrackReport", "TrackType: " + trackersId, new HashMap<String, Object>() {{
            if (result != null) {
                put("track_type", trackersId);
                put("trackers", result.length);
            }
        }});
        return result;
    }

    /**
     * Sends the cached URLs with only the click id and timestamp macros filled.
     */
    void trackReport(String trackersId) {
        trackReport(getTrackers(trackersId));
    }

    /**
     * Fills view geometry and visibility macros into copies of the impression URLs. The cached
     * array is left unchanged, so each call starts again from the raw templates.
     */
    void impressionTrackReport(
            int width, int height, int left, int right, int top, int bottom, int x, int y,
            boolean visible, boolean isShown, boolean hasWindowFocus) {
        String[] trackers = getTrackers(IMPRESSION_TRACKERS);
        String[] newTrackers = new String[trackers.length];
        for (int i = 0; i < trackers.length; i++) {
            newTrackers[i] = macroReplace(trackers[i],
                    width, height, left, right, top, bottom, x, y,
                    visible, isShown, hasWindowFocus);
        }
        trackReport(newTrackers);
    }

    /**
     * Each replace is a literal replacement of every occurrence. Macros absent from the URL are
     * skipped, and unknown macros stay as written; for example, "w={xy_sdk_width}" with width 320
     * becomes "w=320".
     */
    static String macroReplace(
            String url, int width, int height, int left, int right, int top, int bottom, int x, int y,
            boolean visible, boolean isShown, boolean hasWindowFocus) {
        url = url.replace("{xy_sdk_width}", Integer.toString(width));
        url = url.replace("{xy_sdk_height}", Integer.toString(height));
        url = url.replace("{xy_sdk_left}", Integer.toString(left));
        url = url.replace("{xy_sdk_right}", Integer.toString(right));
        url = url.replace("{xy_sdk_top}", Integer.toString(top));
        url = url.replace("{xy_sdk_bottom}", Integer.toString(bottom));
        url = url.replace("{xy_sdk_x}", Integer.toString(x));
        url = url.replace("{xy_sdk_y}", Integer.toString(y));
        url = url.replace("{xy_sdk_visible}", Boolean.toString(visible));
        url = url.replace("{xy_sdk_is_shown}", Boolean.toString(isShown));
        url = url.replace("{xy_sdk_has_window_focus}", Boolean.toString(hasWindowFocus));
        return url;
    }

    /**
     * Same copy-then-fill pattern as impressions. Java picks the click overload of macroReplace
     * because the argument count here differs from the impression overload.
     */
    void clickTrackReport(
            int width, int height, int clickDownX, int clickDownY, int clickUpX, int clickUpY, long reportingInterval) {
        String[] trackers = getTrackers(CLICK_TRACKERS);
        String[] newTrackers = new String[trackers.length];
        for (int i = 0; i < trackers.length; i++) {
            newTrackers[i] = macroReplace(trackers[i],
                    width, height, clickDownX, clickDownY, clickUpX, clickUpY, reportingInterval);
        }

        trackReport(newTrackers);
    }

    /**
     * {xy_sdk_width} and {xy_sdk_height} have the same names as in the impression overload. The
     * four click coordinates and the long interval have their own macros.
     */
    static String macroReplace(
            String url, int width, int height, int clickDownX, int clickDownY, int clickUpX, int clickUpY, long reportingInterval) {
        url = url.replace("{xy_sdk_width}", Integer.toString(width));
        url = url.replace("{xy_sdk_height}", Integer.toString(height));
        url = url.replace("{xy_sdk_click_down_x}", Integer.toString(clickDownX));
        url = url.replace("{xy_sdk_click_down_y}", Integer.toString(clickDownY));
        url = url.replace("{xy_sdk_click_up_x}", Integer.toString(clickUpX));
        url = url.replace("{xy_sdk_click_up_y}", Integer.toString(clickUpY));
        url = url.replace("{xy_sdk_reporting_interval}", Long.toString(reportingInterval));
        return url;
    }

    /**
     * trackersId can name any cached list, and every URL in it gets the video metadata macros.
     */
    void videoTrackReport(String trackersId, VideoController.Metadata metadata) {
        String[] trackers = getTrackers(trackersId);
        String[] newTrackers = new String[trackers.length];
        for (int i = 0; i < trackers.length; i++) {
            newTrackers[i] = macroReplace(trackers[i], metadata);
        }
        trackReport(newTrackers);
    }

    /**
     * The int casts truncate both times. Last frame is "1" only when the truncated current time
     * equals the truncated duration: 14.7 of 15.2 gives 14 against 15, so "0". Begin time is
     * always "0" and first frame always "1". Behavior is "1" for autoplay and "2" otherwise.
     */
    static String macroReplace(String url, VideoController.Metadata metadata) {
        url = url.replace("{xy_gdt_video_time}", Integer.toString((int) metadata.getDuration()));
        url = url.replace("{xy_gdt_video_begin_time}", "0");
        url = url.replace("{xy_gdt_video_end_time}", Integer.toString((int) metadata.getCurrentTime()));
        url = url.replace("{xy_gdt_video_play_first_frame}", "1");
        url = url.replace("{xy_gdt_video_play_last_frame}", ((int) metadata.getCurrentTime()) == ((int) metadata.getDuration()) ? "1" : "0");
        url = url.replace("{xy_gdt_video_type}", Integer.toString(metadata.getType()));
        url = url.replace("{xy_gdt_video_behavior}", metadata.isAutoplay() ? "1" : "2");
        url = url.replace("{xy_gdt_video_status}", Integer.toString(metadata.getStatus()));
        return url;
    }
}
