package com.apptimize;

/** A view property could not be read or written. */
class ApplyException extends RuntimeException {
    ApplyException(String message) {
        super(message);
    }

    ApplyException(Throwable cause) {
        super(cause);
    }
}
