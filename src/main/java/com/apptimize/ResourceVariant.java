package com.apptimize;

import java.util.List;

/** A variant that uses resource lists (named lists in a ResourceStore). */
class ResourceVariant extends Variant {
    private final String storeId;
    private final List<String> resources;

    ResourceVariant(String name, String storeId, List<String> resources) {
        super(name, null, false, null, null);
        this.storeId = storeId;
        this.resources = resources;
    }

    String getStoreId() {
        return storeId;
    }

    List<String> getResources() {
        return resources;
    }
}
