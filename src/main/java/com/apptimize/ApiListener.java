/*
 * Four outcomes of an API call; success and failure also receive the connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/** Outcome of an API call. */
interface ApiListener<T> {
    void onUnavailable();

    void onNotModified();

    void onSuccess(T result, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);
}
