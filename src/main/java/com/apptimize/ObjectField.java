/*
 * Pairs a field name with its ParameterValue, as one entry in an ObjectValue's field list.
 */
package com.apptimize;

class ObjectField {
    private final String name;
    private final ParameterValue value;

    ObjectField(String name, ParameterValue value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    ParameterValue getValue() {
        return value;
    }
}
