/*
 * Pairs a tracking key, handed to ParameterValue, with a Double value that may be null.
 */
package com.apptimize;

class DoubleParameterValue extends ParameterValue {
    private final Double value;

    DoubleParameterValue(long trackKey, Double value) {
        super(trackKey);
        this.value = value;
    }

    Double getValue() {
        return value;
    }
}
