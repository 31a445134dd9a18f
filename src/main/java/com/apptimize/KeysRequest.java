/*
 * An ApiRequest whose URL is resolved through the client's settings; the client parses the body
 * into a JSONObject, and parse returns the set of its top-level keys, ignoring the values.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/** Downloads a JSON object; the result is its keys, null if it is unreadable. */
class KeysRequest extends ApiRequest<Set<String>> {
    final ConfigApiClient client;

    KeysRequest(ConfigApiClient client, String url) {
        super(KeysRequest.class.getSimpleName(), client.settings.resolve(url), null);
        this.client = client;
    }

    @Override
    Set<String> parse(InputStream in) throws IOException {
        JSONObject json = client.parseJson(in);
        // A body the client could not turn into an object yields null, not an empty set.
        if (json == null) {
            return null;
        }
        // An object with no keys gives an empty set.
        Set<String> keys = new HashSet<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }
}
