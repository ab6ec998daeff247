/*
 * Functional interface that turns an HttpRequest into an HttpResponse, possibly throwing
 * IOException.
 */
package com.privilia.ads.sdk.http;

import java.io.IOException;

@FunctionalInterface
public interface NextHttpHandler {
    HttpResponse handle(HttpRequest request) throws IOException;
}
