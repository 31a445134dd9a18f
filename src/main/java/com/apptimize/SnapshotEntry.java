package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One snapshot sent to the editor: the metric id of a config item and the context it was taken in. */
class SnapshotEntry extends JSONObject {
    final ApptimizeRuntime runtime;

    SnapshotEntry(ApptimizeRuntime runtime, Long id, Item item, Context2 context) throws JSONException {
        this.runtime = runtime;
        put("metricId", id);
        put("context", new ContextJson(context));
    }
}
