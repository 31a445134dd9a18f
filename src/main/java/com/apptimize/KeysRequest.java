package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/** Downloads a JSON array of keys. */
class KeysRequest extends ApiRequest<Set<String>> {
    KeysRequest(ConfigApiClient client, String url) {
        super(KeysRequest.class.getSimpleName(), client.settings.resolve(url), null);
    }

    @Override
    Set<String> parse(InputStream in) throws IOException {
        try {
            JSONArray array = new JSONArray(new String(DataUtils.readAll(in), "UTF-8"));
            Set<String> keys = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.getString(i));
            }
            return keys;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
