/*
 * Builds a named result; self() returns this instance, so setter chains stay typed as
 * ImageBuilder.
 */
package com.apptimize;

class ImageBuilder extends NamedBuilder<ImageBuilder> {

    protected ImageBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ImageBuilder self() {
        return this;
    }

}
