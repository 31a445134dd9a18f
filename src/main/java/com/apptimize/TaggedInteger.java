package com.apptimize;

/** An integer together with the object it belongs to. */
class TaggedInteger {
    private final Object tag;
    private final Integer value;

    TaggedInteger(Object tag, Integer value) {
        this.tag = tag;
        this.value = value;
    }

    Integer getValue() {
        return value;
    }
}
