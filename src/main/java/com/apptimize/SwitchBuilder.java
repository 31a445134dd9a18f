/*
 * Builds a named result; self() is public here and returns this instance, so setter chains stay
 * typed as SwitchBuilder.
 */
package com.apptimize;

public class SwitchBuilder extends NamedBuilder<SwitchBuilder> {
    protected SwitchBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    public SwitchBuilder self() {
        return this;
    }
}
