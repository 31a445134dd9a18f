package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/** One API call: its name (for logs), URL, ETag, optional body, and how to read the answer. */
abstract class ApiRequest<T> {
    final String name;
    final String url;
    final String etag;
    String payload;

    ApiRequest(String name, String url, String etag) {
        this.name = name;
        this.url = url;
        this.etag = etag;
    }

    abstract T parse(InputStream in) throws IOException;
}
