/*
 * Static getters that read a variable's name, type, default value and code block path fields
 * straight off an ApptimizeVar.
 */
package com.apptimize;

/** Reads a dynamic variable's declaration. */
final class VariableHelper {
    private VariableHelper() {
    }

    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    static String getCodeBlockPath(ApptimizeVar<?> variable) {
        return variable.codeBlockPath;
    }
}
