package com.apptimize;

import android.view.View;

import org.json.JSONException;

class ReadPropertyTask extends TaggedRunnable {
    private static final String[] strings;
    final ViewBinding val$property;
    final View val$view;
    final ViewNode this$0;

    // Decodes the XOR-obfuscated string constants
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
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

    ReadPropertyTask(ViewNode this$0, ViewBinding viewBinding, View view) {
        this.this$0 = this$0;
        this.val$property = viewBinding;
        this.val$view = view;
    }

    @Override
    public void run() {
        try {
            this.this$0.overrides.put(this.val$property, this.val$property.getValue(this.val$view));
        } catch (JSONException e) {
            Logger.error(ViewNode.TAG, strings[0] + this.val$property.getName(), e);
        } catch (ApplyException e2) {
            Logger.error(ViewNode.TAG, strings[1] + this.val$property.getName(), e2);
        }
    }
}
