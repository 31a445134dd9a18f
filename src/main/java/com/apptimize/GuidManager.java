package com.apptimize;

import org.json.JSONObject;

/**
 * Fetches the variants document of the app key, off the caller's thread, and hands it to the store; the
 * guid of the version last fetched goes with each fetch, so an unchanged document is not sent again.
 */
class GuidManager {
    static final String TAG = GuidManager.class.getSimpleName();
    final String appKey;
    private final ConfigApiClient apiClient;
    private final ApptimizeStore store;
    private String guid;

    GuidManager(String appKey, ConfigApiClient apiClient, ApptimizeStore store) {
        this.appKey = appKey;
        this.apiClient = apiClient;
        this.store = store;
    }

    void fetch() {
        TaskThread.post(new GuidFetchTask(this, apiClient, getGuid()));
    }

    synchronized void setVariants(JSONObject variants, String guid) {
        this.guid = guid;
        store.processVariants(variants);
    }

    synchronized String getGuid() {
        return guid;
    }
}
