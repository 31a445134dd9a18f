/*
 * Receives the outcome of a variants fetch: a non-null body goes through the task's manager
 * together with the response's ETag header, while offline and failure only log and not-modified
 * changes nothing, so the stored variants and guid stay as they were.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Hands the variants fetched on, with the version guid (ETag) the server gave them. */
class GuidCallback implements ApiListener<JSONObject> {
    final GuidRegistrationTask task;

    GuidCallback(GuidRegistrationTask task) {
        this.task = task;
    }

    @Override
    public void onUnavailable() {
        Logger.debug(GuidManager.TAG, "offline, variants not fetched");
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        if (result != null) {
            // getHeaderField returns null when the response has no ETag header, and that null
            // becomes the stored guid.
            task.fetchTask.manager.setVariants(result, connection.getHeaderField("ETag"));
        }
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        Logger.warn(GuidManager.TAG, "variants fetch failed");
    }
}
