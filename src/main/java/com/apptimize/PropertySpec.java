package com.apptimize;

/** An experiment's value for one view property (a binding name). */
class PropertySpec {
    private final String key;
    private final Object expected;

    PropertySpec(String key, Object expected) {
        this.key = key;
        this.expected = expected;
    }

    String getKey() {
        return key;
    }

    Object getExpected() {
        return expected;
    }
}
