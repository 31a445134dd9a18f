/*
 * Adds a name to the shared builder settings, and build() passes this builder, name included, to
 * NamedBuild, which becomes the result type.
 */
package com.apptimize;

public abstract class NamedBuilder<T extends NamedBuilder<T>> extends AbstractBuilder<T, NamedBuild> {

    String name;

    public NamedBuilder(BuilderContext context) {
        super(context);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public NamedBuild build() {
        return new NamedBuild(this);
    }

}
