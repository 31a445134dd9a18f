/*
 * Holds one log tag, the simple name of ItemCollector.
 */
package com.apptimize;

final class LogTags {
    static final String COLLECTION = ItemCollector.class.getSimpleName();

    private LogTags() {
    }
}
