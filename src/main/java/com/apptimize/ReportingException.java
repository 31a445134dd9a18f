/*
 * A checked exception that carries only a message and no cause.
 */
package com.apptimize;

class ReportingException extends Exception {
    ReportingException(String message) {
        super(message);
    }
}
