/*
 * Callback that forwards an intercepted key/value call as a PropertyKind.SETPROPERTY update. It
 * skips the call when the key is empty or equals the reserved key held in ignoredValue.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Method;

class IgnoredValueForwarder extends CallbackBase {
    final EventTracker tracker;

    /**
     * Built once when the class loads, then compared with each incoming key.
     */
    private static final String ignoredValue;

    static {
        ignoredValue = decode("");
    }

    // each character is XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        // decode works on a copy of the characters and XORs position i with the key chosen by i %
        // 5; e.g. index 6 gives 6 % 5 = 1 and uses 94.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    IgnoredValueForwarder(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        String key = (String) args[0];
        String value = (String) args[1];
        // Only the key is checked, so a null value is still forwarded.
        if (!TextUtils.isEmpty(key) && !key.equals(ignoredValue))
            tracker.dispatcher.track(PropertyKind.SETPROPERTY, key, value);
    }
}
