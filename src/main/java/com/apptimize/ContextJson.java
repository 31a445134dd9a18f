/*
 * Builds a JSON object describing a Context2 owner. At construction it stores three entries: the
 * owner's custom attributes converted by ExperimentRecord.toJson, and its device and user
 * attributes unchanged. The keys come from a string table that is built once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ContextJson extends JSONObject {
    private static final String[] strings;

    final Context2 owner;

    ContextJson(final Context2 owner) throws JSONException {
        super();
        this.owner = owner;
        // In org.json, putting a null value removes the key, so a null attribute source leaves
        // that entry out instead of storing null.
        this.put(ContextJson.strings[0], ExperimentRecord.toJson(this.owner.customAttributes));
        this.put(ContextJson.strings[1], this.owner.deviceAttributes);
        this.put(ContextJson.strings[2], this.owner.userAttributes);
    }

    static {
        // Static initialization finishes before any constructor runs, so the table entries at
        // indexes 0 to 2 are ready when the constructor reads them.
        final String[] encoded = { "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            // Each character is XOR-masked with a value that repeats every five positions.
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 6;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    default:
                        mask = 123;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
