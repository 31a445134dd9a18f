package com.apptimize;

import org.json.JSONObject;

/** Fetches the variants of the app key for a device guid, off the caller's thread, and keeps the latest. */
class GuidManager {
    static final String TAG = GuidManager.class.getSimpleName();
    final String appKey;
    private final ConfigApiClient apiClient;
    private JSONObject variants;

    GuidManager(String appKey, ConfigApiClient apiClient) {
        this.appKey = appKey;
        this.apiClient = apiClient;
    }

    void fetch(String guid) {
        TaskThread.post(new GuidFetchTask(this, apiClient, guid));
    }

    synchronized void setVariants(JSONObject variants) {
        this.variants = variants;
    }

    synchronized JSONObject getVariants() {
        return variants;
    }
}
