/*
 * Records the HttpURLConnection of any request that got a response, whether it succeeded or
 * failed, in a shared AtomicReference, so the caller can check the status afterward.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/** Keeps the connection of an answered request. */
class ConnectionListener implements ApiListener<byte[]> {
    final ConfigApiClient client;
    final AtomicReference<HttpURLConnection> result;

    ConnectionListener(ConfigApiClient client, AtomicReference<HttpURLConnection> result) {
        this.client = client;
        this.result = result;
    }

    /**
     * No response here, so the reference is left unchanged.
     */
    @Override
    public void onUnavailable() {
    }

    /**
     * Not modified also leaves the reference unchanged.
     */
    @Override
    public void onNotModified() {
    }

    @Override
    public void onSuccess(byte[] body, HttpURLConnection connection) {
        result.set(connection);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        result.set(connection);
    }
}
