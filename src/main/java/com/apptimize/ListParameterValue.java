/*
 * Pairs a track key, handed to ParameterValue, with a list of elements, each holding its chained
 * items.
 */
package com.apptimize;

import java.util.List;

class ListParameterValue extends ParameterValue {
    private final List<ListElement> value;

    ListParameterValue(long trackKey, List<ListElement> value) {
        super(trackKey);
        this.value = value;
    }

    List<ListElement> getValue() {
        return value;
    }
}
