package com.apptimize;

/** Base of the variants a config's groups hold. */
abstract class VariantBase {
    static String formatKey(String key) {
        return ExperimentKey.describe(key);
    }
}
