/*
 * Declares a single no-argument callback that implementers run through invoke.
 */
package com.apptimize;

public interface ActionCallback {

    void invoke();
}
