package com.apptimize;

/** A constant value, kept as the source's name. */
class ConstantSource extends ConditionSource {
    ConstantSource(String value) {
        super(3, value);
    }

    @Override
    Object getValue(Context2 context) {
        return name;
    }
}
