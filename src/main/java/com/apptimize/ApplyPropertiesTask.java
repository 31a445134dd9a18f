package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ApplyPropertiesTask extends TaggedRunnable {
    private static final String[] strings;
    final View val$view;
    final ViewNode this$0;

    // Decodes the XOR-obfuscated string constants
    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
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

    ApplyPropertiesTask(ViewNode this$0, View view) {
        this.this$0 = this$0;
        this.val$view = view;
    }

    @Override
    public void run() {
        boolean stop = RuntimeFlags.stop;
        Set<ViewBinding> needed = new HashSet<>();
        for (PropertySpec property : this.this$0.currentState.getProperties()) {
            ViewBinding binding = this.this$0.attributeReader.find(this.val$view, property.getKey());
            if (binding != null) {
                needed.add(binding);
            }
            if (stop) {
                break;
            }
        }
        this.this$0.applyOverridesFor(needed);
        boolean invalidateLayout = false;
        for (PropertySpec property2 : this.this$0.currentState.getProperties()) {
            ViewBinding binding2 = this.this$0.attributeReader.find(this.val$view, property2.getKey());
            if (binding2 == null) {
                Logger.warn(ViewNode.TAG, String.format(strings[2], this.val$view.toString(), property2.getKey()));
                if (!stop) {
                    continue;
                }
            }
            boolean wasUpdating = this.this$0.updating;
            this.this$0.updating = true;
            try {
                Object oldValue = binding2.getValue(this.val$view);
                if (!this.this$0.overrides.containsKey(binding2)) {
                    this.this$0.overrides.put(binding2, oldValue);
                }
                if (!JsonUtil.valuesEqual(oldValue, property2.getExpected())) {
                    binding2.setValue(this.val$view, property2.getExpected());
                    // setValue logs a value it cannot apply; only a view that took a new value needs a layout
                    invalidateLayout |= !JsonUtil.valuesEqual(oldValue, binding2.getValue(this.val$view));
                }
            } catch (JSONException e) {
                Logger.error(ViewNode.TAG, strings[1] + binding2.getName(), e);
            } catch (ApplyException e2) {
                Logger.error(ViewNode.TAG, strings[0] + binding2.getName(), e2);
            } finally {
                this.this$0.updating = wasUpdating;
            }
            if (stop) {
                break;
            }
        }
        if (!this.this$0.overrides.isEmpty() && invalidateLayout) {
            this.val$view.requestLayout();
        }
    }
}
