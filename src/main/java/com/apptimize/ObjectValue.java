package com.apptimize;

import java.util.List;

/** A parameter value made of named fields. */
class ObjectValue extends ParameterValue {
    private final List<ObjectField> fields;

    ObjectValue(long trackKey, List<ObjectField> fields) {
        super(trackKey);
        this.fields = fields;
    }

    List<ObjectField> getFields() {
        return fields;
    }
}
