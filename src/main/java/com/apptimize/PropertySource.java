package com.apptimize;

/** The value of a named context parameter. */
class PropertySource extends ConditionSource {
    PropertySource(String name) {
        super(0, name);
    }

    @Override
    Object getValue(Context2 context) {
        return context.getParameters().get(name);
    }
}
