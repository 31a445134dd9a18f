package com.apptimize;

import java.util.HashMap;

/** The one-entry attribute map ApptimizeStore.setAttribute applies. */
class SetAttributeTask extends HashMap<String, Object> {
    SetAttributeTask(ApptimizeStore store, String key, Object value) {
        put(key, value);
    }
}
