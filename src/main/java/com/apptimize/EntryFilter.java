/*
 * Decides, for one map entry with a string key and an object value, whether it matches.
 */
package com.apptimize;

import java.util.Map;

interface EntryFilter {
    boolean matches(Map.Entry<String, Object> entry);
}
