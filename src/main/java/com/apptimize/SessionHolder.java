package com.apptimize;

/** The ids of the current session and device. */
class SessionHolder {
    private final String sessionId;
    private final String deviceId;

    SessionHolder(String sessionId, String deviceId) {
        this.sessionId = sessionId;
        this.deviceId = deviceId;
    }

    String getSessionId() {
        return sessionId;
    }

    String getDeviceId() {
        return deviceId;
    }
}
