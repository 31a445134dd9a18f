/*
 * A single mutable static int, zero until something assigns it.
 */
package com.apptimize;

final class FlowFlag {
    static int value;
}
