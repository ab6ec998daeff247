/*
 * Tests HttpClient and its handler chain against two local servers started once for the class. An
 * AdServer serves the track endpoints and the encrypted sdk/logging exchange, and a plain
 * HttpServer is scripted with redirects, cookies, a loop and a 404. Test methods run in name
 * order, so the a-prefixed test is the first to create an HttpClient, on a pool thread.
 */
package com.privilia.ads.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privilia.ads.stub.AdServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test is the first to load HttpClient
public class HttpClientTest {
    private static AdServer adServer;
    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void startServers() throws IOException {
        adServer = AdServer.start();
        // The CryptHandler test runs against this class's AdServer, so the key property must be
        // that server's public key.
        System.setProperty("privilia.server.key", adServer.getPublicKey());
        // redirects with a cookie, a redirect loop and an error body
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            // By default the body echoes the Cookie header, or "null" without one, so a followed
            // redirect shows which cookie it carried.
            String body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            if (path.equals("/start")) {
                code = 302;
                exchange.getResponseHeaders().set("Location", url + "next");
                exchange.getResponseHeaders().set("Set-Cookie", "session=42");
            } else if (path.equals("/relative")) {
                code = 302;
                // A relative Location, which the client must resolve against the current URL to
                // reach /next.
                exchange.getResponseHeaders().set("Location", "next");
                exchange.getResponseHeaders().set("Set-Cookie", "session=7");
            } else if (path.equals("/form")) {
                // A 303 sends the client on to /method, which echoes the method and body it got.
                code = 303;
                exchange.getResponseHeaders().set("Location", url + "method");
            } else if (path.equals("/method")) {
                body = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            } else if (path.equals("/loop")) {
                // Redirects to itself forever, so only a redirect limit ends it.
                code = 302;
                exchange.getResponseHeaders().set("Location", url + "loop");
            } else if (path.equals("/missing")) {
                code = 404;
                body = "gone";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void answersSyncAsyncAndOnTheMainThread() throws Exception {
        // first made on a pool thread, which has no looper: callbacks still go to the main thread
        HttpClient client = CompletableFuture.supplyAsync(HttpClient::new).get(10, TimeUnit.SECONDS);
        HttpResponse response = client.get(adServer.getUrl() + "track/sync");
        assertEquals(200, response.getCode());
        assertEquals("ok", response.getDataString());

        CompletableFuture<Thread> pool = new CompletableFuture<>();
        client.getAsync(adServer.getUrl() + "track/async", (r, e) -> pool.complete(Thread.currentThread()));
        // getAsync runs its callback on a worker thread, not on the main one.
        assertNotSame(Looper.getMainLooper().getThread(), pool.get(10, TimeUnit.SECONDS));

        AtomicReference<Thread> main = new AtomicReference<>();
        client.get(adServer.getUrl() + "track/main", (r, e) -> main.set(Thread.currentThread()));
        long end = System.currentTimeMillis() + 10000;
        // Robolectric's main looper runs posted work only when idled, so it is idled by hand, for
        // up to 10 seconds, until the callback has run.
        while (null == main.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertSame(Looper.getMainLooper().getThread(), main.get());
    }

    @Test
    public void handlersRunInTheOrderUsedAndUnuseTakesOneOut() throws Exception {
        List<String> calls = new ArrayList<>();
        HttpHandler a = (request, next) -> {
            calls.add("a");
            return next.handle(request);
        };
        HttpHandler b = (request, next) -> {
            calls.add("b");
            return next.handle(request);
        };
        HttpClient client = new HttpClient();
        client.use(a);
        client.use(b);
        client.get(adServer.getUrl() + "track/chain");
        client.unuse(a);
        client.get(adServer.getUrl() + "track/chain");
        // Handlers run in the order they were added. The first request goes through a then b;
        // after unuse(a) the second goes through b only, giving a, b, b.
        assertEquals(List.of("a", "b", "b"), calls);
    }

    @Test
    public void followsRedirectsWithTheirCookieUpToTheLimit() throws Exception {
        HttpClient client = new HttpClient();
        // The cookie set on the 302 reply is sent on the request to /next, which echoes it.
        assertEquals("session=42", client.get(url + "start").getDataString());
        assertEquals("session=7", client.get(url + "relative").getDataString());
        // After the 303 the client makes a GET with no body, so /method echoes GET and an empty
        // body.
        assertEquals("GET ", client.post(url + "form", "x=1").getDataString());
        try {
            client.get(url + "loop");
            fail("a redirect loop must stop");
        } catch (IOException e) {
            // The loop must end in an IOException with exactly this message.
            assertEquals("Circular redirection", e.getMessage());
        }
    }

    @Test
    public void errorAnswersKeepTheirBody() throws Exception {
        // A 404 comes back as a response, not an exception, and keeps its body.
        HttpResponse response = new HttpClient().get(url + "missing");
        assertEquals(404, response.getCode());
        assertEquals("gone", response.getDataString());
    }

    @Test
    public void cryptHandlerSendsAndReceivesThePlainBytes() throws Exception {
        HttpClient client = new HttpClient();
        client.use(new CryptHandler());
        HttpResponse response = client.post(adServer.getUrl() + "sdk/logging", "{\"message\":\"hello\"}");
        // AdServer decrypted the log, so the message arriving as plain text shows CryptHandler
        // encrypted it for that key. The server's encrypted reply reads back as JSON, so
        // CryptHandler decrypted it too. This relies on it being the first log this AdServer got.
        assertEquals("hello", adServer.getLogs().get(0).getString("message"));
        assertTrue(response.getJSONObject().getBoolean("ok"));
    }
}
