package com.apptimize;

/**
 * A party the SDK hands work to. Config preprocessors take a document and run the next step when done;
 * lifecycle sources take a LifecycleListener; view listeners are told of changes and of new view keys.
 * A role an implementation does not play passes through.
 */
interface Listener {
    default void process(SerializedAction action, TaggedRunnable next) {
        next.run();
    }

    default void handle(LifecycleListener listener) {
    }

    default void notify(Object source) {
    }

    default void apply(AttributeSet attributes, Object source) {
    }
}
