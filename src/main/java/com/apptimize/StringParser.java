/*
 * Parses a source string into a T, possibly throwing JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface StringParser<T> {
    T parse(final String src) throws JSONException;
}
