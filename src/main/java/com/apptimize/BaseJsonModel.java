package com.apptimize;

/** A value taken from experiment JSON; getValue gives it as JSON text. */
class BaseJsonModel {
    final Object value;

    BaseJsonModel(Object value) {
        this.value = value;
    }

    String getValue() {
        return value == null ? null : value.toString();
    }
}
