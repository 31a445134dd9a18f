/*
 * Applies a node's wanted property values to a live view in two passes. The first pass maps each
 * property key to a view binding and hands that set to the node. The second pass writes each
 * expected value and records the view's earlier value in the node's overrides map. The node's
 * updating flag is raised around each write. A layout is requested at the end only if some write
 * changed the view.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ApplyPropertiesTask extends TaggedRunnable {
    private static final String[] strings;
    final View view;
    final ViewNode node;

    // Decodes the XOR-obfuscated string constants
    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Each character is XORed with one of five keys picked by its index mod 5, so
                // index 7 uses the same key as index 2; applying the same XOR again gives back the
                // input.
                switch (i % 5) {
                    case 0:
                        key = 108;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 14;
                        break;
                    case 3:
                        key = 101;
                        break;
                    default:
                        key = 44;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    ApplyPropertiesTask(ViewNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        // The flag is read once so both passes see the same value; when it is set, each loop stops
        // after its first property.
        boolean stop = RuntimeFlags.stop;
        Set<ViewBinding> needed = new HashSet<>();
        for (PropertySpec property : this.node.currentState.getProperties()) {
            ViewBinding binding = this.node.attributeReader.find(this.view, property.getKey());
            if (binding != null) {
                needed.add(binding);
            }
            if (stop) {
                break;
            }
        }
        // The node gets the whole set of bindings before the second pass writes any value.
        this.node.applyOverridesFor(needed);
        boolean invalidateLayout = false;
        for (PropertySpec property : this.node.currentState.getProperties()) {
            ViewBinding binding = this.node.attributeReader.find(this.view, property.getKey());
            if (binding == null) {
                Logger.warn(ViewNode.TAG, String.format(strings[2], this.view.toString(), property.getKey()));
                if (!stop) {
                    continue;
                }
            }
            // Saving the previous flag and restoring it in finally keeps nested updates correct,
            // and resets the flag even when getValue or setValue throws.
            boolean wasUpdating = this.node.updating;
            this.node.updating = true;
            try {
                Object oldValue = binding.getValue(this.view);
                // Only the first value seen for a binding is kept, so a later run does not replace
                // the view's original value with one this task wrote.
                if (!this.node.overrides.containsKey(binding)) {
                    this.node.overrides.put(binding, oldValue);
                }
                // The write is skipped when the view already holds the expected value, which also
                // leaves invalidateLayout false for this property.
                if (!JsonUtil.valuesEqual(oldValue, property.getExpected())) {
                    binding.setValue(this.view, property.getExpected());
                    // setValue logs a value it cannot apply; only a view that took a new value needs a layout
                    invalidateLayout |= !JsonUtil.valuesEqual(oldValue, binding.getValue(this.view));
                }
            } catch (JSONException e) {
                // A failed read or write is logged with the binding's name, and the loop goes on
                // to the next property.
                Logger.error(ViewNode.TAG, strings[1] + binding.getName(), e);
            } catch (ApplyException e2) {
                Logger.error(ViewNode.TAG, strings[0] + binding.getName(), e2);
            } finally {
                this.node.updating = wasUpdating;
            }
            if (stop) {
                break;
            }
        }
        // Example: with three properties where only one differs and its setValue takes effect,
        // invalidateLayout becomes true and the view gets one requestLayout for the whole run, not
        // one per property.
        if (!this.node.overrides.isEmpty() && invalidateLayout) {
            this.view.requestLayout();
        }
    }
}
