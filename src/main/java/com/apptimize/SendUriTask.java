/*
 * Builds a JSON message with two fields, a fixed entry and the URI's string form, and sends it
 * through the host. If building the message throws JSONException, the error is logged as severe
 * and nothing is sent.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class SendUriTask extends TaggedRunnable {
    private static final String[] strings;
    final URI uri;
    final Host host;

    // Decodes the XOR-obfuscated string constants
    static {
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Each character is XORed with a key picked by its index mod 5; repeating the XOR
                // gives back the original characters.
                switch (i % 5) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 86;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    SendUriTask(Host host, URI uri) {
        this.host = host;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            // A new object is built on every run, so separate sends never share message state.
            JSONObject message = new JSONObject();
            message.put(strings[0], strings[1]);
            message.put(strings[2], this.uri.toString());
            this.host.sendMessage(message);
        } catch (JSONException e) {
            Logger.severe(Host.TAG, strings[3], e);
        }
    }
}
