package com.apptimize;

/** A named parameter value with the context it was evaluated in. */
class ParameterEntry {
    final String name;
    final ParameterValue value;
    final Object context;

    ParameterEntry(String name, ParameterValue value, Object context) {
        this.name = name;
        this.value = value;
        this.context = context;
    }
}
