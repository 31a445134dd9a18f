/*
 * Kinds of value: scalar, collection, compound, attribute, or INVALID.
 */
package com.apptimize;

enum ValueType {
    SCALAR, LIST, SET, MAP, COMPOUND, ATTRIBUTE, INVALID
}
