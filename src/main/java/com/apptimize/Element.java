package com.apptimize;

/** One named value of a config's meta or settings block. */
class Element {
    final String name;
    final Object value;

    Element(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
