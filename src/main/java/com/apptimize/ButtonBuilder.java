package com.apptimize;

class ButtonBuilder extends AbstractButtonBuilder<ButtonBuilder> {

    protected ButtonBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ButtonBuilder self() {
        return this;
    }

}
