package com.apptimize;

class ListBuilder extends AbstractListBuilder<ListBuilder> {

    protected ListBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ListBuilder self() {
        return this;
    }

}
