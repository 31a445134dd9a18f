/*
 * Routes the outcome of a config download. Unavailable, failed or empty responses go to the
 * scheduler's failure handling, and a received body goes to HandleResponseTask.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Hands a downloaded config to the poll scheduler's response handling. */
class UrlRequestCallback implements ApiListener<JSONObject> {
    final UrlRequestTask task;

    UrlRequestCallback(UrlRequestTask task) {
        this.task = task;
    }

    @Override
    public void onUnavailable() {
        task.scheduler.handleFailure();
    }

    /**
     * A not-modified reply does nothing, so neither the failure path nor the success path runs.
     */
    @Override
    public void onNotModified() {
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        if (result == null) {
            task.scheduler.handleFailure();
            return;
        }
        // HandleResponseTask runs at once on the calling thread, with the urls hash that was
        // stored on the task.
        new HandleResponseTask(task.scheduler, result, connection, task.urlsHash).run();
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        task.scheduler.handleFailure();
    }
}
