/*
 * Callback that tracks an intercepted event name and attribute map, adding methodSource under one
 * key when a check key is absent. The event always goes out with EventData.DEFAULT, not a
 * configured source.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class MethodSourceForwarder extends CallbackBase {
    final EventTracker tracker;
    final String methodSource;

    /**
     * Index 0 is the key the source is stored under; index 1 is the key whose presence skips
     * tagging.
     */
    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[] {
            decode(""),
            decode("")
        };
    }

    // each character is XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        // Same XOR scheme, with the key chosen by i % 5; e.g. index 4 uses 33.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    MethodSourceForwarder(EventTracker tracker, String methodSource) {
        this.tracker = tracker;
        this.methodSource = methodSource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        String event = (String) args[0];
        Map<String,Object> attrs = (Map<String,Object>) args[1];
        if (attrs == null) {
            attrs = new HashMap<String,Object>();
        }
        // Tagging happens only when the caller's map lacks the check key, so an existing entry
        // there is left as it is.
        if (!attrs.containsKey(lookupStrings[1])) {
            // The map is copied before put, so the caller's map stays unchanged and a read-only
            // map cannot make put throw.
            attrs = new HashMap<String,Object>(attrs);
            attrs.put(lookupStrings[0], methodSource);
        }
        tracker.dispatcher.track(event, EventData.DEFAULT, attrs);
    }
}
