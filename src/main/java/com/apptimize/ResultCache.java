package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Collects, in order and without repeats, the image URIs found in a config. */
class ResultCache {
    private final List<URI> results = new ArrayList<>();

    ResultCache(ImageCache owner, Object unused) {
    }

    void clear() {
        results.clear();
    }

    void add(URI uri) {
        if (!results.contains(uri)) {
            results.add(uri);
        }
    }

    List<URI> getResults() {
        return new ArrayList<>(results);
    }
}
