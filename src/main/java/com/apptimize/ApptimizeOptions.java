package com.apptimize;

/** Options the app passes at start. */
public class ApptimizeOptions {
    public enum LogLevel { Verbose, Debug, Info, Warn, Error }

    private String deviceName;
    private Long updateMetaDataTimeout;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /** Milliseconds the start waits for the experiment metadata, or null not to wait. */
    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public ApptimizeOptions setUpdateMetaDataTimeout(Long timeoutMillis) {
        this.updateMetaDataTimeout = timeoutMillis;
        return this;
    }
}
