package com.apptimize;

/** Kinds of tracked events; the prefix tells the kinds apart in metric names. */
public enum EventData {
    METRIC(""), DEFAULT(""), PASSIVE("passive."), SILENT("silent."), KEYED("keyed."), KEYED_DETAIL("keyed_detail.");

    private final String v3Prefix;

    EventData(String v3Prefix) {
        this.v3Prefix = v3Prefix;
    }

    String getV3Prefix() {
        return v3Prefix;
    }

    String getKey() {
        return name();
    }
}
