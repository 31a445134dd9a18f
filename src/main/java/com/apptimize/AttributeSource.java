package com.apptimize;

/** The value of a named attribute of the context. */
class AttributeSource extends ConditionSource {
    AttributeSource(String name) {
        super(5, name);
    }

    @Override
    Object getValue(Context2 context) {
        return Condition.lookupValue(name, context.getResolver());
    }
}
