/*
 * Builds a named result; self() is public here and returns this instance, so setter chains stay
 * typed as SpinnerBuilder.
 */
package com.apptimize;

public class SpinnerBuilder extends NamedBuilder<SpinnerBuilder> {
    protected SpinnerBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    public SpinnerBuilder self() {
        return this;
    }
}
