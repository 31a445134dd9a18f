package com.apptimize;

/** One key/value leaf of a record's JSON. */
class KeyedModel extends BaseJsonModel {
    private final String key;

    KeyedModel(String key, Object value) {
        super(value);
        this.key = key;
    }

    String getKey() {
        return key;
    }
}
