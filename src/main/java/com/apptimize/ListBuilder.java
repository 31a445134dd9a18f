/*
 * Builds a named result; self() returns this instance, so setter chains stay typed as ListBuilder.
 */
package com.apptimize;

class ListBuilder extends NamedBuilder<ListBuilder> {

    protected ListBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ListBuilder self() {
        return this;
    }

}
