/*
 * Holds a message handler and the setWysiwygData JSON. Each onActivity call applies that same data
 * to the given activity through the handler's host.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygActivityCallback extends ActivityCallback {
    final WysiwygMessageHandler handler;
    final JSONObject setWysiwygData;

    WysiwygActivityCallback(final WysiwygMessageHandler handler, final JSONObject setWysiwygData) {
        this.handler = handler;
        this.setWysiwygData = setWysiwygData;
    }

    @Override
    public void onActivity(final Activity activity) {
        handler.host.applyWysiwyg(activity, setWysiwygData);
    }
}
