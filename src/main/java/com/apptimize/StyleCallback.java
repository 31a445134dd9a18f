package com.apptimize;

/** Tells the view listeners of the host about a new list of styles. */
class StyleCallback extends TaggedRunnable {
    private final StylesUpdateTask update;

    StyleCallback(StylesUpdateTask update) {
        this.update = update;
    }

    @Override
    public void run() {
        for (Listener listener : update.core.getListeners()) {
            listener.notify(update.styles);
        }
    }
}
