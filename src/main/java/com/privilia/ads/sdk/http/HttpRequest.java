package com.privilia.ads.sdk.http;

import java.net.URL;
import java.util.Map;

public final class HttpRequest {
    private final String method;
    private final URL url;
    private byte[] data;
    private Map<String, String> headers;

    public HttpRequest(String method, URL url, byte[] data, Map<String, String> headers) {
        this.method = method;
        this.url = url;
        this.data = data;
        this.headers = headers;
    }

    public String getMethod() {
        return method;
    }

    public URL getUrl() {
        return url;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
