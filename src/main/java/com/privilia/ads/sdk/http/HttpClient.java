/*
 * Sends HTTP requests through HttpURLConnection, follows a limited number of redirects by hand and
 * collects the status, headers and body into an HttpResponse. Every public request method leads to
 * request(HttpRequest), which runs the HandlerManager chain, and the innermost step of that chain
 * is the private handle method. Headers, timeouts and TLS settings belong to each client and are
 * read again on every connection attempt. The thread pool, the main-thread Handler and the default
 * socket factory are shared by all clients. Async variants run on the pool, and the request
 * overloads that take a callback also post it to the main looper.
 */
package com.privilia.ads.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HttpClient {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * handle compares its redirect counter with this value after each redirect response.
     */
    public final static int MAX_REDIRECT_COUNT = 5;
    /**
     * Bound to the main looper when the class loads, so anything posted through it runs on the
     * main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Public, mutable and shared by all clients, so replacing it changes where every async request
     * runs; a cached pool creates threads as needed and reuses idle ones.
     */
    public static ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Applied to every connection before the per-request headers, which win on a name clash
     * because setRequestProperty replaces the earlier value.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Both timeouts are in milliseconds and are applied again to every connection, including each
     * redirect.
     */
    private int timeout = 30 * 1000;
    private int connectTimeout = 30 * 1000;
    /**
     * When this or sf is null the connection keeps its own default, and both are applied only to
     * https URLs.
     */
    private HostnameVerifier hv = null;
    private SSLSocketFactory sf = null;
    private final HandlerManager handlerManager;

    public static Handler getHandler() {
        return handler;
    }

    static {
        // Runs once per process when the class is first used and sets the default for every
        // HttpsURLConnection, not only this client's; an sf set on a client still takes precedence
        // on that client's connections.
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactoryCompat());
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * handle skips a null map, but setHeader and removeHeader need a non-null map.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hv;
    }

    public void setHostnameVerifier(HostnameVerifier hv) {
        this.hv = hv;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sf;
    }

    public void setSSLSocketFactory(SSLSocketFactory sf) {
        this.sf = sf;
    }

    public HttpClient() {
        // The innermost step of the chain is this client's own handle method, so handlers added
        // with use wrap the actual network call.
        handlerManager = new HandlerManager(request -> handle(request));
    }

    private HttpResponse handle(HttpRequest request) throws IOException {
        // Sets a process-wide system property on every call, so it affects all connections in the
        // process.
        Properties prop = System.getProperties();
        prop.put("http.keepAlive", "true");

        HttpURLConnection http;
        URL url = request.getUrl();
        boolean redirect;
        int redirectCount = 0;
        String cookies = null;

        // follow redirects manually, carrying cookies to the next location
        do {
            redirect = false;
            // Every hop opens a fresh connection and applies the client and request settings to it
            // again.
            http = (HttpURLConnection) url.openConnection();
            http.setInstanceFollowRedirects(false);
            // The cast holds because an https URL opens an HttpsURLConnection.
            if (url.getProtocol().equalsIgnoreCase("https")){
                HttpsURLConnection https = (HttpsURLConnection) http;
                if (hv != null)
                    https.setHostnameVerifier(hv);
                if (sf != null)
                    https.setSSLSocketFactory(sf);
            }
            http.setConnectTimeout(connectTimeout);
            http.setReadTimeout(timeout);
            // This is only the Set-Cookie value from the latest redirect (the last one if several
            // were sent), so cookies from earlier hops are not kept.
            if (cookies != null) {
                http.setRequestProperty("Cookie", cookies);
            }
            // Set before the client and request headers, so either of them can override it.
            http.setRequestProperty("Connection", "keep-alive");
            if (this.headers != null) {
                for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                    http.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    http.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            String method = request.getMethod();
            // For a method name that HttpURLConnection does not accept, setRequestMethod throws
            // ProtocolException, which is an IOException.
            http.setRequestMethod(method);

            // Only POST writes a body; data given with any other method is ignored.
            if (method.equalsIgnoreCase("POST")) {
                http.setUseCaches(false);
                http.setDoOutput(true);
                byte[] data = request.getData();
                // A null body still goes out as a POST, with Content-Length 0 and nothing written.
                int length = data != null ? data.length : 0;

                http.setRequestProperty("Content-Length", Integer.toString(length));

                if (data != null) {
                    OutputStream ostream = null;
                    try {
                        ostream = http.getOutputStream();
                        ostream.write(data);
                        ostream.flush();
                    } finally {
                        if (ostream != null)
                            ostream.close();
                    }
                }
            }
            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            int code = http.getResponseCode();
            // Any status other than 200, 301, 302 or 303 ends the loop and comes back as an
            // ordinary response, not an exception.
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_SEE_OTHER) {
                    redirect = true;
                    // a relative Location is resolved against the URL that answered
                    url = new URL(url, http.getHeaderField("Location"));
                    // Reassigned on every hop, so a redirect that sets no cookie means the next
                    // request sends none.
                    cookies = http.getHeaderField("Set-Cookie");
                    http.disconnect();
                    if (code == HttpURLConnection.HTTP_SEE_OTHER) {
                        // See Other is fetched with GET and no body, whatever the first method
                        request = new HttpRequest("GET", url, null, request.getHeaders());
                    }
                    // The post-increment tests the old count: redirects one to five see 0 to 4 and
                    // pass, and the sixth sees 5 and throws.
                    if(redirectCount++ >= MAX_REDIRECT_COUNT)
                    {
                        throw new IOException("Circular redirection");
                    }
                }
            }
        } while (redirect);
        // Reads the status and headers of the last connection, whose response has already been
        // received.
        HttpResponse response = new HttpResponse();
        response.setCode(http.getResponseCode());
        response.setMessage(http.getResponseMessage());
        response.setEncoding(http.getContentEncoding());
        response.setContentType(http.getContentType());
        response.setHeaders(http.getHeaderFields());
        response.setExpiration(http.getExpiration());
        response.setLastModified(http.getLastModified());
        response.setDate(http.getDate());

        InputStream istream = null;

        // Only a declared length of 0 skips reading; -1, an unknown length, still reads the
        // stream.
        if (http.getContentLength() == 0) {
            response.setData(EMPTY_BYTES);
        } else {
            try {
                istream = http.getInputStream();
                // getInputStream throws for error statuses such as 404, which moves control to the
                // error-stream branch.
                response.setData(getResponseData(http, istream));
            } catch (IOException e) {
                // error responses carry their body on the error stream
                InputStream estream = null;
                try {
                    estream = http.getErrorStream();
                    // When there is no error body, the original exception is rethrown and the
                    // whole request fails.
                    if (estream == null)
                        throw e;
                    response.setData(getResponseData(http, estream));
                } finally {
                    if (estream != null)
                        estream.close();
                }
            } finally {
                if (istream != null)
                    istream.close();
            }
        }
        return response;
    }

    private byte[] getResponseData(HttpURLConnection http, InputStream istream) throws IOException {
        // A known length, for example 1000, presizes the buffer to 1000 bytes; with -1 the default
        // size is used and the buffer grows as needed.
        ByteArrayOutputStream bytes = http.getContentLength() > -1 ? new ByteArrayOutputStream(
                http.getContentLength()) : new ByteArrayOutputStream();
        // Reads 8192-byte chunks until end of stream, so the whole body is held in memory.
        byte[] b = new byte[8192];
        int n = 0;
        while ((n = istream.read(b)) != -1) {
            bytes.write(b, 0, n);
        }
        return bytes.toByteArray();
    }

    public void use(HttpHandler handler){
        handlerManager.use(handler);
    }

    public void unuse(HttpHandler handler){
        handlerManager.unuse(handler);
    }

    /**
     * Reads the current chain once, so handlers added or removed during the call do not affect it.
     */
    public HttpResponse request(HttpRequest request) throws IOException{
        return handlerManager.getHandler().handle(request);
    }

    public HttpResponse request(String method, URL url, byte[] data, Map<String, String> headers) throws IOException {
        return request(new HttpRequest(method, url, data, headers));
    }

    public HttpResponse request(String method, URL url, String data, Map<String, String> headers) throws IOException {
        // The text is encoded as UTF-8, and a null string throws NullPointerException here before
        // any connection is made.
        return request(method, url, data.getBytes(UTF_8), headers);
    }

    public HttpResponse request(String method, String url, byte[] data, Map<String, String> headers) throws IOException {
        // new URL throws MalformedURLException, which is an IOException, for a string it cannot
        // parse.
        return request(method, new URL(url), data, headers);
    }

    public HttpResponse request(String method, String url, String data, Map<String, String> headers) throws IOException {
        return request(method, new URL(url), data, headers);
    }

    public HttpResponse request(String method, URL url, byte[] data) throws IOException {
        // The cast selects the Map overload, because a bare null would also match the void
        // overload that takes an HttpCallback.
        return request(method, url, data, (Map<String, String>) null);
    }

    public HttpResponse request(String method, String url, byte[] data) throws IOException {
        return request(method, url, data, (Map<String, String>) null);
    }

    public HttpResponse request(String method, URL url, String data) throws IOException {
        return request(method, url, data, (Map<String, String>) null);
    }

    public HttpResponse request(String method, String url, String data) throws IOException {
        return request(method, url, data, (Map<String, String>) null);
    }

    public void requestAsync(final String method, final URL url, final byte[] data, final Map<String, String> headers, final HttpCallback callback) {
        // Returns at once; the result reaches the caller only through the callback, which runs on
        // the pool thread.
        threadPool.execute(() -> {
            HttpResponse response = null;
            try {
                response = request(method, url, data, headers);
                if (callback != null) {
                    callback.action(response, null);
                }
            } catch (Exception e) {
                // Every Exception is caught here, including runtime exceptions thrown by handlers
                // or by the callback.
                e.printStackTrace();
                // a callback that threw on the response is not called again with the error
                if (callback != null && response == null)
                    callback.action(null, e);
            }
        });
    }

    /**
     * Works the same way as the URL overload, but the string is parsed on the pool thread, so a
     * malformed URL reaches the callback as the error.
     */
    public void requestAsync(final String method, final String url, final byte[] data, final Map<String, String> headers, final HttpCallback callback) {
        threadPool.execute(() -> {
            HttpResponse response = null;
            try {
                response = request(method, url, data, headers);
                if (callback != null) {
                    callback.action(response, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null && response == null)
                    callback.action(null, e);
            }
        });
    }

    /**
     * A null data string fails on the pool thread and reaches the callback as a
     * NullPointerException.
     */
    public void requestAsync(final String method, final URL url, final String data, final Map<String, String> headers, final HttpCallback callback) {
        threadPool.execute(() -> {
            HttpResponse response = null;
            try {
                response = request(method, url, data, headers);
                if (callback != null) {
                    callback.action(response, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null && response == null)
                    callback.action(null, e);
            }
        });
    }

    /**
     * Both URL parsing and UTF-8 encoding happen on the pool thread, so either failure is reported
     * through the callback.
     */
    public void requestAsync(final String method, final String url, final String data, final Map<String, String> headers, final HttpCallback callback) {
        threadPool.execute(() -> {
            HttpResponse response = null;
            try {
                response = request(method, url, data, headers);
                if (callback != null) {
                    callback.action(response, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null && response == null)
                    callback.action(null, e);
            }
        });
    }

    public void requestAsync(final String method, final URL url, final byte[] data, final HttpCallback callback) {
        requestAsync(method, url, data, null, callback);
    }

    public void requestAsync(final String method, final String url, final byte[] data, final HttpCallback callback) {
        requestAsync(method, url, data, null, callback);
    }

    public void requestAsync(final String method, final URL url, final String data, final HttpCallback callback) {
        requestAsync(method, url, data, null, callback);
    }

    public void requestAsync(final String method, final String url, final String data, final HttpCallback callback) {
        requestAsync(method, url, data, null, callback);
    }

    /**
     * Fire-and-forget: the response is discarded and failures are only printed.
     */
    public void requestAsync(final String method, final URL url, final byte[] data) {
        requestAsync(method, url, data, null, null);
    }

    public void requestAsync(final String method, final String url, final byte[] data) {
        requestAsync(method, url, data, null, null);
    }

    public void requestAsync(final String method, final URL url, final String data) {
        requestAsync(method, url, data, null, null);
    }

    public void requestAsync(final String method, final String url, final String data) {
        requestAsync(method, url, data, null, null);
    }

    public void request(final String method, final URL url, final byte[] data, final Map<String, String> headers, final HttpCallback callback) {
        // The wrapper only posts to the main-thread Handler, so the caller's callback runs on the
        // main looper and any exception it throws is raised there, not caught by requestAsync.
        requestAsync(method, url, data, headers, callback == null ? null : (response, e) -> handler.post(() -> callback.action(response, e)));
    }

    public void request(final String method, final String url, final byte[] data, final Map<String, String> headers, final HttpCallback callback) {
        requestAsync(method, url, data, headers, callback == null ? null : (response, e) -> handler.post(() -> callback.action(response, e)));
    }

    public void request(final String method, final URL url, final String data, final Map<String, String> headers, final HttpCallback callback) {
        requestAsync(method, url, data, headers, callback == null ? null : (response, e) -> handler.post(() -> callback.action(response, e)));
    }

    public void request(final String method, final String url, final String data, final Map<String, String> headers, final HttpCallback callback) {
        requestAsync(method, url, data, headers, callback == null ? null : (response, e) -> handler.post(() -> callback.action(response, e)));
    }

    public void request(final String method, final URL url, final byte[] data, final HttpCallback callback) {
        // The request overloads that take a callback return void and run asynchronously, unlike
        // those that return an HttpResponse.
        request(method, url, data, null, callback);
    }

    public void request(final String method, final String url, final byte[] data, final HttpCallback callback) {
        request(method, url, data, null, callback);
    }

    public void request(final String method, final URL url, final String data, final HttpCallback callback) {
        request(method, url, data, null, callback);
    }

    public void request(final String method, final String url, final String data, final HttpCallback callback) {
        request(method, url, data, null, callback);
    }

    public HttpResponse get(URL url, Map<String, String> headers) throws IOException {
        // The byte[] cast selects the byte-array overload, because a bare null would also match
        // the String one.
        return request("GET", url, (byte[])null, headers);
    }

    public HttpResponse get(String url, Map<String, String> headers) throws IOException {
        return request("GET", url, (byte[])null, headers);
    }

    public HttpResponse get(URL url) throws IOException {
        return get(url, (Map<String, String>) null);
    }

    public HttpResponse get(String url) throws IOException {
        return get(url, (Map<String, String>) null);
    }

    public void get(URL url, Map<String, String> headers, HttpCallback callback) {
        request("GET", url, (byte[])null, headers, callback);
    }

    public void get(String url, Map<String, String> headers, HttpCallback callback) {
        request("GET", url, (byte[])null, headers, callback);
    }

    /**
     * get with a callback delivers its result on the main thread, while getAsync delivers it on a
     * pool thread.
     */
    public void get(URL url, HttpCallback callback) {
        get(url, null, callback);
    }

    public void get(String url, HttpCallback callback) {
        get(url, null, callback);
    }

    /**
     * The callback runs on the pool thread, not the main thread.
     */
    public void getAsync(URL url, Map<String, String> headers, HttpCallback callback) {
        requestAsync("GET", url, (byte[])null, headers, callback);
    }

    public void getAsync(String url, Map<String, String> headers, HttpCallback callback) {
        requestAsync("GET", url, (byte[])null, headers, callback);
    }

    public void getAsync(URL url, HttpCallback callback) {
        getAsync(url, null, callback);
    }

    public void getAsync(String url, HttpCallback callback) {
        getAsync(url, null, callback);
    }

    /**
     * With no callback, the response is discarded.
     */
    public void getAsync(URL url, Map<String, String> headers) {
        requestAsync("GET", url, (byte[])null, headers, null);
    }

    public void getAsync(String url, Map<String, String> headers) {
        requestAsync("GET", url, (byte[])null, headers, null);
    }

    public void getAsync(URL url) {
        getAsync(url, null, null);
    }

    public void getAsync(String url) {
        getAsync(url, null, null);
    }

    public HttpResponse post(URL url, byte[] data, Map<String, String> headers) throws IOException {
        // Content-Length is set from the array length, and null data posts an empty body.
        return request("POST", url, data, headers);
    }

    public HttpResponse post(String url, byte[] data, Map<String, String> headers) throws IOException {
        return request("POST", url, data, headers);
    }

    public HttpResponse post(URL url, byte[] data) throws IOException {
        return post(url, data, (Map<String, String>) null);
    }

    public HttpResponse post(String url, byte[] data) throws IOException {
        return post(url, data, (Map<String, String>) null);
    }

    public void post(URL url, byte[] data, Map<String, String> headers, HttpCallback callback) {
        // The callback is delivered on the main thread.
        request("POST", url, data, headers, callback);
    }

    public void post(String url, byte[] data, Map<String, String> headers, HttpCallback callback) {
        request("POST", url, data, headers, callback);
    }

    public void post(URL url, byte[] data, HttpCallback callback) {
        post(url, data, null, callback);
    }

    public void post(String url, byte[] data, HttpCallback callback) {
        post(url, data, null, callback);
    }

    public void postAsync(URL url, byte[] data, Map<String, String> headers, HttpCallback callback) {
        // The callback is delivered on the pool thread.
        requestAsync("POST", url, data, headers, callback);
    }

    public void postAsync(String url, byte[] data, Map<String, String> headers, HttpCallback callback) {
        requestAsync("POST", url, data, headers, callback);
    }

    public void postAsync(URL url, byte[] data, HttpCallback callback) {
        postAsync(url, data, null, callback);
    }

    public void postAsync(String url, byte[] data, HttpCallback callback) {
        postAsync(url, data, null, callback);
    }

    public void postAsync(URL url, byte[] data, Map<String, String> headers) {
        requestAsync("POST", url, data, headers, null);
    }

    public void postAsync(String url, byte[] data, Map<String, String> headers) {
        requestAsync("POST", url, data, headers, null);
    }

    public void postAsync(URL url, byte[] data) {
        postAsync(url, data, null, null);
    }

    public void postAsync(String url, byte[] data) {
        postAsync(url, data, null, null);
    }

    public HttpResponse post(URL url, String data, Map<String, String> headers) throws IOException {
        // The text is encoded as UTF-8, and a null string throws NullPointerException on the
        // caller's thread.
        return request("POST", url, data, headers);
    }

    public HttpResponse post(String url, String data, Map<String, String> headers) throws IOException {
        return request("POST", url, data, headers);
    }

    public HttpResponse post(URL url, String data) throws IOException {
        return post(url, data, (Map<String, String>) null);
    }

    public HttpResponse post(String url, String data) throws IOException {
        return post(url, data, (Map<String, String>) null);
    }

    public void post(URL url, String data, Map<String, String> headers, HttpCallback callback) {
        // A null string fails on the pool thread and reaches the callback as the error, posted to
        // the main thread.
        request("POST", url, data, headers, callback);
    }

    public void post(String url, String data, Map<String, String> headers, HttpCallback callback) {
        request("POST", url, data, headers, callback);
    }

    public void post(URL url, String data, HttpCallback callback) {
        post(url, data, null, callback);
    }

    public void post(String url, String data, HttpCallback callback) {
        post(url, data, null, callback);
    }

    public void postAsync(URL url, String data, Map<String, String> headers, HttpCallback callback) {
        // The callback is delivered on the pool thread.
        requestAsync("POST", url, data, headers, callback);
    }

    public void postAsync(String url, String data, Map<String, String> headers, HttpCallback callback) {
        requestAsync("POST", url, data, headers, callback);
    }

    public void postAsync(URL url, String data, HttpCallback callback) {
        postAsync(url, data, null, callback);
    }

    public void postAsync(String url, String data, HttpCallback callback) {
        postAsync(url, data, null, callback);
    }

    public void postAsync(URL url, String data, Map<String, String> headers) {
        requestAsync("POST", url, data, headers, null);
    }

    public void postAsync(String url, String data, Map<String, String> headers) {
        requestAsync("POST", url, data, headers, null);
    }

    public void postAsync(URL url, String data) {
        // Fire-and-forget: an error is only printed.
        postAsync(url, data, null, null);
    }

    public void postAsync(String url, String data) {
        postAsync(url, data, null, null);
    }
}
