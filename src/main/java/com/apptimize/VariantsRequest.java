package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** Downloads the variants document of an app key. */
class VariantsRequest extends ApiRequest<JSONObject> {
    final ConfigApiClient client;

    VariantsRequest(ConfigApiClient client, String appKey, String eTag) {
        super(VariantsRequest.class.getSimpleName(), client.settings.resolve(appKey), eTag);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream in) throws IOException {
        return client.parseJson(in);
    }
}
