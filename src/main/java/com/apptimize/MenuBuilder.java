package com.apptimize;

class MenuBuilder extends AbstractMenuBuilder<MenuBuilder> {

    protected MenuBuilder(BuilderContext context) {
        super(context
        );
    }

    @Override
    protected MenuBuilder self() {
        return this;
    }

}
