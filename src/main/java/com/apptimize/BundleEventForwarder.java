/*
 * Callback that turns an intercepted call taking an event name and an Android Bundle into a
 * tracked event. It copies each Bundle entry into the attribute map it passes to the tracker's
 * dispatcher, along with the configured source.
 */
package com.apptimize;

import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class BundleEventForwarder extends CallbackBase {
    final EventTracker tracker;
    final EventData source;

    BundleEventForwarder(EventTracker tracker, EventData source) {
        this.tracker = tracker;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        boolean earlyExit = EventTracker.earlyExit;
        Map<String, Object> attrs = new HashMap<String, Object>();
        String event = (String) args[0];
        // A null or empty event name drops the call, and nothing is tracked.
        if (TextUtils.isEmpty(event))
            return;
        // A null Bundle still tracks the event, with an empty attribute map.
        if (args[1] != null) {
            final Bundle extras = (Bundle) args[1];
            for (String key : extras.keySet()) {
                attrs.put(key, extras.get(key));
                if (earlyExit)
                    break;
            }
        }
        tracker.dispatcher.track(event, source, attrs);
    }

}
