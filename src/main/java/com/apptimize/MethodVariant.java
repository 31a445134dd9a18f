/*
 * A Variant that carries the name of a method to run and adds that name under the "method" key of
 * the JSON built by its superclass.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Variant of a code-block test: the name of the test's method to run. */
class MethodVariant extends Variant {
    private final String methodName;

    MethodVariant(String name, String methodName, boolean useLocalValue, Object value, List<ExperimentRecord> records) {
        super(name, null, useLocalValue, value, records);
        this.methodName = methodName;
    }

    String getMethodName() {
        return methodName;
    }

    @Override
    JSONObject toJson() {
        // With a constant key and a String value, put cannot fail here, so the checked
        // JSONException is rethrown unchecked.
        try {
            return super.toJson().put("method", methodName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
