/*
 * Captures the view's current value for one binding into the node's overrides map, replacing any
 * earlier entry for that binding. A read that throws JSONException or ApplyException is logged
 * with the binding's name and leaves the map unchanged.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class ReadPropertyTask extends TaggedRunnable {
    private static final String[] strings;
    final ViewBinding binding;
    final View view;
    final ViewNode node;

    // Decodes the XOR-obfuscated string constants
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Each character is XORed with a key picked by its index mod 5, cycling through
                // five values, so index 5 reuses the key of index 0.
                switch (i % 5) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 75;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 47;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    ReadPropertyTask(ViewNode node, ViewBinding binding, View view) {
        this.node = node;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // Unlike ApplyPropertiesTask, which keeps only the first value seen for a binding,
            // this put overwrites any entry unconditionally.
            this.node.overrides.put(this.binding, this.binding.getValue(this.view));
        } catch (JSONException e) {
            Logger.error(ViewNode.TAG, strings[0] + this.binding.getName(), e);
        } catch (ApplyException e2) {
            Logger.error(ViewNode.TAG, strings[1] + this.binding.getName(), e2);
        }
    }
}
