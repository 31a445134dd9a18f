/*
 * Holds one mutable static int; no instances can be made.
 */
package com.apptimize;

final class HashFlag {
    static int value;

    private HashFlag() {
    }
}
