package com.apptimize;

/** Keys of the form qualifier:name; getUnqualifiedKey gives the name, or null for a key without qualifier. */
final class KeyQualifiers {
    static final KeyQualifiers DEFAULT = new KeyQualifiers(':');

    private final char separator;

    KeyQualifiers(char separator) {
        this.separator = separator;
    }

    String getUnqualifiedKey(String key) {
        int index = key == null ? -1 : key.indexOf(separator);
        return index < 0 ? null : key.substring(index + 1);
    }
}
