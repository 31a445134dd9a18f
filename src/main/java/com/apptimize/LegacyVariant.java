package com.apptimize;

import java.util.List;

/** A variable variant found only under its old-style key. */
class LegacyVariant extends Variant {
    LegacyVariant(String name, String type, boolean useLocalValue, Object value, List<ExperimentRecord> records) {
        super(name, type, useLocalValue, value, records);
    }
}
