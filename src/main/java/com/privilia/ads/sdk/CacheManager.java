package com.privilia.ads.sdk;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.privilia.ads.sdk.crypt.MD5;
import com.privilia.ads.sdk.http.HttpClient;
import com.privilia.ads.sdk.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

final class CacheManager {
    private static final HttpClient httpClient = new HttpClient();
    private static final CacheDBAdapter db = new CacheDBAdapter(SDK.getContext()).open();

    private static boolean exists(String filename) {
        try {
            return new File(filename).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The time suffix gives each fetch of the same URL a new name, so an older file is not
     * overwritten.
     */
    private static String createFilename(String url) {
        return MD5.md5(url) + Long.toHexString(System.currentTimeMillis());
    }

    /**
     * Each cached URL is replaced at every occurrence by plain text substitution; uncached ones
     * are left as they are.
     */
    static String preload(AdResponse response) {
        String html = response.getHtmlSnippet();

        String[] preloads = response.getPreloads();
        if (preloads == null) {
            return html;
        }

        for (String preload : preloads) {
            String file = get(preload);
            if (file != null) {
                html = html.replace(preload, file);
            }
        }

        return html;
    }

    static String get(String preload) {
        try {
            CacheDBAdapter.Result result = db.query(preload);
            if (result == null || !exists(result.filename)) {
                return null;
            }

            return "file://" + result.filename;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    static void cache(String[] preloads) {
        if (preloads == null) {
            return;
        }

        db.clean();

        for (String preload : preloads) {
            cache(preload);
        }
    }

    /**
     * Skips URLs that are already cached with an existing file, and any scheme other than http or
     * https; a failed fetch records nothing, so a later call tries again.
     */
    static void cache(final String preload) {
        String file = get(preload);
        if (file != null) {
            return;
        }

        final URL url;
        try {
            url = new URL(preload);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        String protocol = url.getProtocol();
        if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https")) {
            return;
        }

        httpClient.getAsync(url, (HttpResponse response, Exception e) -> {
            if (e != null) {
                return;
            }

            try {
                String extname = "";
                String mime = response.getContentType();
                if (mime != null) {
                    // e.g. "text/html; charset=utf-8" becomes "text/html", whose extension gives
                    // ".html"; an unknown type gives no extension.
                    if (mime.contains(";")) {
                        mime = mime.split(";")[0].trim();
                    }
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                    if (extension != null) {
                        extname = "." + extension;
                    }
                }

                CacheDBAdapter.Result result = new CacheDBAdapter.Result();
                result.url = preload;
                result.date = System.currentTimeMillis();
                result.lastAccessed = result.date;
                result.filename = createFilename(result.url) + extname;

                // openFileOutput takes a bare name without separators, so the absolute path under
                // getFilesDir is built only after writing; clean and exists need that full path.
                try (FileOutputStream outputStream = SDK.getContext().openFileOutput(result.filename, Context.MODE_PRIVATE)) {
                    outputStream.write(response.getData());
                }

                result.filename = SDK.getContext().getFilesDir() + "/" + result.filename;
                db.update(result);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });
    }
}
