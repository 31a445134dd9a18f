/*
 * Builds a named result; self() returns this instance, so setter chains stay typed as
 * ButtonBuilder.
 */
package com.apptimize;

class ButtonBuilder extends NamedBuilder<ButtonBuilder> {

    protected ButtonBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ButtonBuilder self() {
        return this;
    }

}
