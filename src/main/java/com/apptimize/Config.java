/*
 * Holds two static int flags and can't be instantiated.
 */
package com.apptimize;

final class Config {
    static int flag;
    static int flowFlag;

    private Config() {
    }
}
