package com.apptimize;

/** Downloads what a variant needs before it is used, then runs the callback. */
interface AssetPreloader {
    void preload(Variant variant, CompletionCallback callback);

    void preloadAllowingFailure(Variant variant, CompletionCallback callback);
}
