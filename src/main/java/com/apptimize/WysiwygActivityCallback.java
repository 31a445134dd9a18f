package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygActivityCallback extends ActivityCallback {
    final WysiwygMessageHandler outer;
    final JSONObject setWysiwygData;

    WysiwygActivityCallback(final WysiwygMessageHandler outer, final JSONObject setWysiwygData) {
        this.outer = outer;
        this.setWysiwygData = setWysiwygData;
    }

    @Override
    public void onActivity(final Activity activity) {
        outer.this$0.applyWysiwyg(activity, setWysiwygData);
    }
}
