package com.apptimize;

class ValueRecorder {

    /**
     * The event name used for the last recording.
     */
    public String lastEventName;

    private final SdkContext sdk;

    private ValueRecorder(final SdkContext sdk) {
        this.sdk = sdk;
        this.lastEventName = null;
    }

    /**
     * Record the value; an empty string is passed on unencoded.
     */
    public void record(final String eventName, String stringValue) {
        // test against null and handle as appropriate
        if (eventName == null) {
            return;
        }
        this.lastEventName = eventName;
        String encryptedValue = "".equals(stringValue) ? "" : DataUtils.encrypt(stringValue);
        sdk.dispatch(EventType.VALUE_RECORD, new RecordValueTask(this,eventName, encryptedValue));
    }


}
