package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** Hands the loader's bitmaps to the image cache. */
class ImageCallback {
    private final ImageCache cache;

    ImageCallback(ImageCache cache, Object unused) {
        this.cache = cache;
    }

    void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        cache.deliver(uri, bitmap, requestId);
    }
}
