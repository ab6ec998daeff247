package com.privilia.ads.sdk.http;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpResponse {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private int code;
    private String message;
    private String encoding;
    private String contentType;
    private Map<String, List<String>> headers;
    private long expiration;
    private long lastModified;
    private long date;
    private byte[] data;

    public int getCode() {
        return code;
    }

    void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getContentType() {
        return contentType;
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    void setDate(long date) {
        this.date = date;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The body as UTF-8 text; null when there is no body.
     */
    public String getDataString() {
        return null == data ? null : new String(data, UTF_8);
    }

    public JSONObject getJSONObject() throws JSONException {
        return new JSONObject(getDataString());
    }
}
