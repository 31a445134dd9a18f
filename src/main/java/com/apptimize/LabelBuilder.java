/*
 * Builds a named result; self() returns this instance, so setter chains stay typed as
 * LabelBuilder.
 */
package com.apptimize;

class LabelBuilder extends NamedBuilder<LabelBuilder> {

    protected LabelBuilder(BuilderContext context) {
        super(context
        );
    }

    @Override
    protected LabelBuilder self() {
        return this;
    }

}
