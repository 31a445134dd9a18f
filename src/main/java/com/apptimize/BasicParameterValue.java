/*
 * A parameter value holding a Boolean, which may be null, under its track key.
 */
package com.apptimize;

class BasicParameterValue extends ParameterValue {
    private final Boolean value;

    BasicParameterValue(long trackKey, Boolean value) {
        super(trackKey);
        this.value = value;
    }

    Boolean getValue() {
        return value;
    }
}
