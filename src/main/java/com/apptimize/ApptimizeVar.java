package com.apptimize;

/** A dynamic variable: name, value type, default value and, for a code-block variable, the code block's path. */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String codeBlockPath;

    public ApptimizeVar(String name, String type, T defaultValue, String codeBlockPath) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.codeBlockPath = codeBlockPath;
        VariableStore.register(this);
    }
}
