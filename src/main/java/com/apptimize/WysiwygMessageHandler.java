package com.apptimize;

import org.json.JSONObject;

/** Handles the editor's wysiwyg requests with the current activity. */
class WysiwygMessageHandler {
    final Host this$0;

    WysiwygMessageHandler(Host host) {
        this.this$0 = host;
    }

    void handle(JSONObject setWysiwygData) {
        this$0.withActivity(new WysiwygActivityCallback(this, setWysiwygData));
    }
}
