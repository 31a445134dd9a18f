package com.apptimize;

/** One key/value item of a list element. */
class ChainedItem {
    final String key;
    final Object value;

    ChainedItem(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
