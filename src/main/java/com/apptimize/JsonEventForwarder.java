/*
 * Callback that converts an intercepted call's event name and JSONObject into a tracked event,
 * turning the JSON into an attribute map first. If the conversion fails, a warning is logged and
 * the event is still tracked with an empty map.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonEventForwarder extends CallbackBase {
    final EventTracker tracker;
    final EventData source;

    /**
     * Warning text that is logged when the JSON cannot be turned into a map.
     */
    private static final String warningMessage;

    static {
        warningMessage = decode("");
    }

    // each character is XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        // Same XOR scheme with this class's own five keys; e.g. index 3 gives 3 % 5 = 3 and uses
        // 69.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    JsonEventForwarder(EventTracker tracker, EventData source) {
        this.tracker = tracker;
        this.source = source;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        String event = (String) args[0];
        // Starts empty, so a null JSON argument or a failed conversion still yields a map for the
        // dispatcher.
        Map attrs = new HashMap();
        if (args[1] != null)
            try {
                // attrs is replaced only once toMap returns, so an exception leaves the empty map
                // in place.
                attrs = JsonUtil.toMap((JSONObject) args[1]);
            } catch (JSONException e) {
                Logger.warn(EventTracker.TAG, warningMessage, e);
            }
        tracker.dispatcher.track(event, source, attrs);
    }
}
