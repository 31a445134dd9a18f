package com.apptimize;

/** An action an experiment runs on a view when the given event type occurs. */
class ActionDescriptor {
    private final String type;
    private final String value;

    ActionDescriptor(String type, String value) {
        this.type = type;
        this.value = value;
    }

    String getType() {
        return type;
    }

    String getValue() {
        return value;
    }
}
