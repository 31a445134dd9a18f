package com.apptimize;

import org.json.JSONObject;

/** Handles the editor's wysiwyg requests with the current activity. */
class WysiwygMessageHandler {
    final Host host;

    WysiwygMessageHandler(Host host) {
        this.host = host;
    }

    void handle(JSONObject setWysiwygData) {
        host.withActivity(new WysiwygActivityCallback(this, setWysiwygData));
    }
}
