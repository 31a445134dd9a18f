/*
 * Turns the outcome of one resource list download into the fetch listener's two calls: onFetched
 * with a set of names, or onFailed with the URL.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;

/** Passes the result of a resource list download to the fetch's listener. */
class ResultCallback implements ApiListener<Set<String>> {
    private final UrlCallbackTask task;

    ResultCallback(UrlCallbackTask task) {
        this.task = task;
    }

    @Override
    public void onUnavailable() {
        task.task.callback.onFailed(task.task.url);
    }

    @Override
    public void onNotModified() {
        // Not modified means the set already downloaded for this URL still holds; if none is kept,
        // an empty set is reported as fetched.
        Set<String> known = task.task.dispatcher.userGroups.downloads.get(task.task.url);
        task.task.callback.onFetched(task.task.url, known != null ? known : Collections.<String>emptySet());
    }

    @Override
    public void onSuccess(Set<String> result, HttpURLConnection connection) {
        // A success response without a parsed set is treated as unavailable.
        if (result == null) {
            onUnavailable();
            return;
        }
        task.task.callback.onFetched(task.task.url, result);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        onUnavailable();
    }
}
