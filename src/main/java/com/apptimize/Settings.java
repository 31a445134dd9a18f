package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/** Server settings the app passes at start: the REST base URL, and the maker of websocket connections. */
class Settings {
    final String apiUrl;

    Settings(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    WebSocket createSocket(URI uri, WebSocketListener listener, List<Pair<String, String>> headers) {
        return new WebSocketClient2(uri, listener, headers);
    }

    /** An absolute URL stays as it is; anything else is taken relative to the REST base URL. */
    String resolve(String path) {
        return path.contains("://") ? path : apiUrl + (path.startsWith("/") ? "" : "/") + path;
    }
}
