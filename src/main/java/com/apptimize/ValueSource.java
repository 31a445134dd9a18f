package com.apptimize;

/** A numeric binding value. */
class ValueSource extends JsonAttribute<Number> {
    private ValueSource() {
        super(Number.class);
    }

    /** A number read from and written to the view as it is. */
    static ValueSource of(ViewSource source) {
        return new ValueSource();
    }
}
