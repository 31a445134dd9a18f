/*
 * Looks up targeting attributes by name, or reports whether a name is known.
 */
package com.apptimize;

interface AttributeResolver {
    Object resolve(String name);

    boolean canResolve(String name);
}
