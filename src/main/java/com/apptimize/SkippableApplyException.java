package com.apptimize;

/** The property does not exist on this view; only worth a log line when logging is verbose. */
class SkippableApplyException extends ApplyException {
    SkippableApplyException(Throwable cause) {
        super(cause);
    }
}
