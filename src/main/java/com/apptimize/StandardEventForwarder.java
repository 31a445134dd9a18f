/*
 * Callback that builds a standard event from positional arguments. Argument i is stored under
 * attrKeys[i], and an optional map just after them supplies extra attributes. The event is tracked
 * under standardEventName, not a name from the call.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class StandardEventForwarder extends CallbackBase {
    final EventTracker tracker;
    final String[] attrKeys;
    final String standardEventName;
    final EventData source;

    StandardEventForwarder(EventTracker tracker, String[] attrKeys, String standardEventName, EventData source) {
        this.tracker = tracker;
        this.attrKeys = attrKeys;
        this.standardEventName = standardEventName;
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        boolean earlyExit = EventTracker.earlyExit;
        Map<String,Object> properties = new HashMap<String,Object>();
        int paramCount = attrKeys.length;
        // The extra map is read first, so positional values override its entries with the same
        // key; e.g. keys {price} and args (9, {price:1, id:2}) track {price:9, id:2}.
        if (args.length > paramCount && args[paramCount] != null)
                properties.putAll((Map<String,Object>)args[paramCount]);
        for (int i=0; i<paramCount; i++) {
            Object propValue = args[i];
            String key = attrKeys[i];
            // Null values and null keys are skipped, not stored.
            if (propValue != null && key != null) {
                properties.put(key, propValue);
            }
            if (earlyExit)
                break;
        }
        tracker.dispatcher.track(standardEventName, source, properties);
    }
}
