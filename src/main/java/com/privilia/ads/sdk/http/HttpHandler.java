package com.privilia.ads.sdk.http;

import java.io.IOException;

public interface HttpHandler {
    HttpResponse handle(HttpRequest request, NextHttpHandler next) throws IOException;
}
