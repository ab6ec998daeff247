package com.privilia.ads.stub;

import com.privilia.ads.sdk.crypt.Curve25519;
import com.privilia.ads.sdk.crypt.Hex;
import com.privilia.ads.sdk.crypt.XXTEA;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the ad server (SDK.SERVER) and the tracker, static and GDT hosts that its ads point
 * at. It is not the real ad service: it lets the SDK's own code run against this machine, for the
 * tests and the example. It listens on 127.0.0.1 on a free port with its own Curve25519 key pair
 * (getUrl() and getPublicKey() are what the privilia.server and privilia.server.key properties
 * take), speaks CryptHandler's protocol on sdk/configuration, sdk/logging and sdk/ad, builds ads
 * from a small table of unit ids, and keeps every request it got, in order.
 */
public final class AdServer {

    /** One request as the stand-in got it; the body decrypted where the SDK encrypts it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** A landing page link, with the SDK's click macros in its query. */
    private static final String CLICK = "$landing?down_x={xy_sdk_click_down_x}&up_y={xy_sdk_click_up_y}";

    /**
     * The ad units: id, action, the link the ad's page opens, html_url or snippet, has_video,
     * orientation, banner_refresh_interval_after_seconds, target_url, deeplink_url, app_bundle.
     * In links, $ stands for the stand-in's base URL.
     */
    private static final String[][] UNITS = {
            {"banner", "1", CLICK, "snippet", "false", "", "0", "$landing", "", ""},
            {"carousel", "1", CLICK, "snippet", "false", "", "30", "$landing", "", ""},
            {"page", "1", CLICK, "html_url", "false", "", "0", "$landing", "", ""},
            {"browser", "2", CLICK, "snippet", "false", "", "0", "$landing", "", ""},
            {"map", "3", "geo:39.9,116.4", "snippet", "false", "", "0", "", "", ""},
            {"dial", "4", "tel:10086", "snippet", "false", "", "0", "", "", ""},
            {"download", "6", "$static/game.apk", "snippet", "false", "", "0", "", "", "com.example.game"},
            {"deeplink", "7", CLICK, "snippet", "false", "", "0", "$landing", "example://open", ""},
            {"gdt", "9", "$gdt?down_x={xy_sdk_click_down_x}", "snippet", "false", "", "0", "", "", ""},
            {"interstitial", "1", CLICK, "snippet", "false", "", "0", "$landing", "", ""},
            {"splash", "1", CLICK, "snippet", "false", "", "0", "$landing", "", ""},
            {"rewarded", "1", CLICK, "snippet", "true", "horizontal", "0", "$landing", "", ""},
    };

    private static final String[] TRACKERS = {
            "impression_trackers", "w={xy_sdk_width}&h={xy_sdk_height}&left={xy_sdk_left}&right={xy_sdk_right}"
                    + "&top={xy_sdk_top}&bottom={xy_sdk_bottom}&x={xy_sdk_x}&y={xy_sdk_y}&visible={xy_sdk_visible}"
                    + "&shown={xy_sdk_is_shown}&focus={xy_sdk_has_window_focus}&ts={xy_sdk_timestamp}",
            "click_trackers", "w={xy_sdk_width}&h={xy_sdk_height}&down_x={xy_sdk_click_down_x}"
                    + "&down_y={xy_sdk_click_down_y}&up_x={xy_sdk_click_up_x}&up_y={xy_sdk_click_up_y}"
                    + "&interval={xy_sdk_reporting_interval}&ts={xy_sdk_timestamp_millisecond}",
            "video_play_begin_trackers", "ts={xy_sdk_timestamp}",
            "video_play_break_trackers", "time={xy_gdt_video_time}&begin={xy_gdt_video_begin_time}"
                    + "&end={xy_gdt_video_end_time}&first={xy_gdt_video_play_first_frame}"
                    + "&last={xy_gdt_video_play_last_frame}&type={xy_gdt_video_type}"
                    + "&behavior={xy_gdt_video_behavior}&status={xy_gdt_video_status}",
            "video_play_ended_trackers", "time={xy_gdt_video_time}&begin={xy_gdt_video_begin_time}"
                    + "&end={xy_gdt_video_end_time}&first={xy_gdt_video_play_first_frame}"
                    + "&last={xy_gdt_video_play_last_frame}&type={xy_gdt_video_type}"
                    + "&behavior={xy_gdt_video_behavior}&status={xy_gdt_video_status}",
            "download_begin_trackers", "ts={xy_sdk_timestamp}",
            "download_ended_trackers", "ts={xy_sdk_timestamp}",
            "installed_trackers", "ts={xy_sdk_timestamp}",
    };

    private final HttpServer server;
    private final Curve25519 curve25519 = new Curve25519();
    private final Curve25519.Keys keys = curve25519.generateKeyPair(curve25519.randomBytes(32));
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final AtomicInteger requestIds = new AtomicInteger();
    private final String url;
    private volatile String loggingLevel = "DEBUG";
    private volatile JSONArray bundlesNeededToCheck = new JSONArray();

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    public String getUrl() {
        return url;
    }

    /** The server's public key in hex. */
    public String getPublicKey() {
        return Hex.bytesToHexString(keys.getPublicKey());
    }

    public void setLoggingLevel(String level) {
        loggingLevel = level;
    }

    public void setBundlesNeededToCheck(String... bundles) {
        bundlesNeededToCheck = new JSONArray(Arrays.asList(bundles));
    }

    public List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The log entries the SDK posted to sdk/logging, decrypted. */
    public List<JSONObject> getLogs() {
        return new ArrayList<>(logs);
    }

    /** Waits up to timeoutMillis for a request that matches, and returns it, or null. */
    public Request await(Predicate<Request> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Request request : requests) {
                if (match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = read(exchange.getRequestBody());
            byte[] secret = null;
            if (path.startsWith("/sdk/")) {
                String publicKey = exchange.getRequestHeaders().getFirst("XY-Public-Key");
                if (null == publicKey) {
                    reply(exchange, 400, "text/plain", "no XY-Public-Key".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                int[] shared = curve25519.sharedKey(keys.getPrivateKey(), Hex.hexStringToBytes(publicKey));
                secret = new byte[32];
                for (int i = 0; i < 32; i++) {
                    secret[i] = (byte) shared[i];
                }
                body = XXTEA.decrypt(body, secret);
                if (null == body) {
                    reply(exchange, 400, "text/plain", "bad cipher text".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            String text = new String(body, StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), null == query ? path : path + "?" + query, text));

            if (path.equals("/sdk/configuration")) {
                JSONObject answer = new JSONObject()
                        .put("logging", new JSONObject().put("level", loggingLevel))
                        .put("bundles_needed_to_check", bundlesNeededToCheck);
                reply(exchange, 200, "application/json", XXTEA.encrypt(bytes(answer), secret));
            } else if (path.equals("/sdk/logging")) {
                logs.add(new JSONObject(text));
                reply(exchange, 200, "application/json", XXTEA.encrypt(bytes(new JSONObject().put("ok", true)), secret));
            } else if (path.equals("/sdk/ad")) {
                JSONObject ad = ad(new JSONObject(text));
                if (null == ad) {
                    reply(exchange, 204, null, new byte[0]);
                } else {
                    reply(exchange, 200, "application/json", XXTEA.encrypt(bytes(ad), secret));
                }
            } else if (path.startsWith("/track/") || path.equals("/landing")) {
                reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/gdt")) {
                JSONObject answer = new JSONObject().put("ret", 0).put("data", new JSONObject()
                        .put("dstlink", url + "static/gdt.apk")
                        .put("clickid", "click" + requestIds.incrementAndGet()));
                reply(exchange, 200, "application/json", bytes(answer));
            } else if (path.endsWith(".js")) {
                reply(exchange, 200, "application/javascript", "/* stand-in ad script */".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".png")) {
                reply(exchange, 200, "image/png", image());
            } else if (path.endsWith(".apk")) {
                reply(exchange, 200, "application/vnd.android.package-archive", path.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".html")) {
                reply(exchange, 200, "text/html", "<html><body>stand-in page</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The ad for the unit asked for, or null for an unknown unit. */
    private JSONObject ad(JSONObject request) throws Exception {
        String unitId = request.getString("ad_unit_id");
        for (String[] unit : UNITS) {
            if (!unit[0].equals(unitId)) {
                continue;
            }
            String requestId = "r" + requestIds.incrementAndGet();
            String image = url + "static/" + unitId + ".png";
            String html = "<html><body style=\"margin:0\"><a href=\"" + unit[2].replace("$", url) + "\">"
                    + "<img src=\"" + image + "\" width=\"" + request.getInt("width") + "\" height=\""
                    + request.getInt("height") + "\"/></a>" + ("true".equals(unit[4]) ? "<video autoplay></video>" : "")
                    + "</body></html>";
            JSONObject ad = new JSONObject()
                    .put("request_id", requestId)
                    .put("action", Integer.parseInt(unit[1]))
                    .put("has_video", Boolean.parseBoolean(unit[4]))
                    .put("orientation", unit[5])
                    .put("banner_refresh_interval_after_seconds", Integer.parseInt(unit[6]))
                    .put("target_url", unit[7].replace("$", url))
                    .put("deeplink_url", unit[8])
                    .put("app_bundle", unit[9])
                    .put("js_script_url", url + "static/ad.js?unit=" + unitId + "&request_id=" + requestId)
                    .put("preloads", new JSONArray().put(image));
            if ("html_url".equals(unit[3])) {
                ad.put("html_url", url + "static/" + unitId + ".html?request_id=" + requestId);
            } else {
                ad.put("html_snippet", html);
            }
            for (int i = 0; i < TRACKERS.length; i += 2) {
                String kind = TRACKERS[i].replace("_trackers", "");
                ad.put(TRACKERS[i], new JSONArray().put(url + "track/" + kind + "?unit=" + unitId
                        + "&request_id=" + requestId + "&" + TRACKERS[i + 1]));
            }
            return ad;
        }
        return null;
    }

    private static byte[] image() throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, Color.ORANGE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] bytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (null != contentType) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
