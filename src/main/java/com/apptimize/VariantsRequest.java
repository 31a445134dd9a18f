package com.apptimize;

/** Downloads the variants document of an app key. */
class VariantsRequest extends ConfigRequest {
    VariantsRequest(ConfigApiClient client, String appKey, String eTag) {
        super(VariantsRequest.class.getSimpleName(), client, appKey, eTag);
    }
}
