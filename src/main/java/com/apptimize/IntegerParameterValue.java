/*
 * Pairs a track key, handed to ParameterValue, with an Integer value that may be null.
 */
package com.apptimize;

class IntegerParameterValue extends ParameterValue {
    private final Integer value;

    IntegerParameterValue(long trackKey, Integer value) {
        super(trackKey);
        this.value = value;
    }

    Integer getValue() {
        return value;
    }
}
