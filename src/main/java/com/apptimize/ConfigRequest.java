/*
 * Fetches a config document as JSON. The URL is resolved through the client's settings, the eTag
 * is passed on to ApiRequest, and the body is parsed by the client.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** Downloads a config document. */
class ConfigRequest extends ApiRequest<JSONObject> {
    final ConfigApiClient client;

    ConfigRequest(ConfigApiClient client, String url, String eTag) {
        // The request is named after this class.
        this(ConfigRequest.class.getSimpleName(), client, url, eTag);
    }

    ConfigRequest(String name, ConfigApiClient client, String url, String eTag) {
        super(name, client.settings.resolve(url), eTag);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream in) throws IOException {
        return client.parseJson(in);
    }
}
