/*
 * Defines a common read interface for serialized actions and a static factory that rebuilds one
 * from JSON. The factory reads an integer type field and passes the object, together with the
 * session, to the matching subclass's fromJson. Subclasses supply the type, names, experiment
 * records, version, timestamp and their own JSON form.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SerializedAction {

    public abstract int getType();
    public abstract List<String> getNames();
    public abstract List<ExperimentRecord> getEntries();
    public abstract int getVersion();
    public abstract int getTimestampSeconds();

    protected abstract JSONObject toJson();

    // Picks the subclass from the type value stored in the JSON.
    public static SerializedAction parse(final JSONObject json, final AppSession session)
            throws JSONException, ReportingException {
        // getInt throws JSONException when the field is absent or not numeric, so that case
        // surfaces as JSONException rather than the ReportingException below.
        int typeValue = json.getInt(messages[0]);
        if (typeValue == 4) {
            return ExperimentConfig.fromJson(json, session);
        } else if (typeValue == 3) {
            return VariantConfig.fromJson(json, session);
        } else {
            // Any type other than 4 or 3 is rejected; for example, a stored 5 ends here.
            throw new ReportingException(messages[1]);
        }
    }

    private static final String[] messages = {
            decode(""),
            decode(""),
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
