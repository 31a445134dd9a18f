package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The resource lists a store offers (list name to download URL), and the stores kept under it by id. */
class ResourceStore {
    final Map<String, String> urls = new ConcurrentHashMap<>();
    final Map<String, ResourceStore> stores = new ConcurrentHashMap<>();

    /** The store with this id; lists without a store of their own are kept here. */
    ResourceStore lookup(String storeId) {
        ResourceStore store = storeId == null ? null : stores.get(storeId);
        return store != null ? store : this;
    }
}
