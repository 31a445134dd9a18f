/*
 * Named value lookup; ViewContext implements it over a view's bindings.
 */
package com.apptimize;

interface ValueLookup {
    Object getValue(String key);
}
