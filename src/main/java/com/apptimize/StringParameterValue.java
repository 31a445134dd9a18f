/*
 * Parameter value that holds a string along with the track key it passes to ParameterValue.
 */
package com.apptimize;

class StringParameterValue extends ParameterValue {
    private final String value;

    StringParameterValue(long trackKey, String value) {
        super(trackKey);
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
