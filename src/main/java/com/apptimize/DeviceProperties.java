package com.apptimize;

/** Device facts sent with API requests. */
final class DeviceProperties {
    final String version;

    DeviceProperties(String version) {
        this.version = version;
    }
}
