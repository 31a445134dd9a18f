package com.apptimize;

import org.json.JSONObject;

/**
 * Fetches the variants document of the app key, off the caller's thread, and keeps the latest; the
 * guid of the version it holds goes with each fetch, so an unchanged document is not sent again.
 */
class GuidManager {
    static final String TAG = GuidManager.class.getSimpleName();
    final String appKey;
    private final ConfigApiClient apiClient;
    private JSONObject variants;
    private String guid;

    GuidManager(String appKey, ConfigApiClient apiClient) {
        this.appKey = appKey;
        this.apiClient = apiClient;
    }

    void fetch() {
        TaskThread.post(new GuidFetchTask(this, apiClient, getGuid()));
    }

    synchronized void setVariants(JSONObject variants, String guid) {
        this.variants = variants;
        this.guid = guid;
    }

    synchronized String getGuid() {
        return guid;
    }

    synchronized JSONObject getVariants() {
        return variants;
    }
}
