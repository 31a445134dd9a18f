/*
 * Builds a named result; self() returns this instance, so setter chains stay typed as MenuBuilder.
 */
package com.apptimize;

class MenuBuilder extends NamedBuilder<MenuBuilder> {

    protected MenuBuilder(BuilderContext context) {
        super(context
        );
    }

    @Override
    protected MenuBuilder self() {
        return this;
    }

}
