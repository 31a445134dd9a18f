package com.apptimize;

import java.util.HashSet;

/** Names of the view properties whose values are image URIs (hidden strings, blank here). */
class ReservedNameSet extends HashSet<String> {
    private static final String[] names = {""};

    ReservedNameSet() {
        for (String name : names) {
            add(name);
        }
    }
}
