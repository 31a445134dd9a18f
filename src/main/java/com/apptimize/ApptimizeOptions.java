package com.apptimize;

/** Options the app passes at start. */
public class ApptimizeOptions {
    public enum LogLevel { Verbose, Debug, Info, Warn, Error }

    private String deviceName;
    private Long updateMetaDataTimeout;
    private String serverUrl;
    private String editorUrl;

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

    /** Base address of the config, upload and image server. */
    public String getServerUrl() {
        return serverUrl;
    }

    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    /** Address of the live editor's websocket server. */
    public String getEditorUrl() {
        return editorUrl;
    }

    public ApptimizeOptions setEditorUrl(String editorUrl) {
        this.editorUrl = editorUrl;
        return this;
    }
}
