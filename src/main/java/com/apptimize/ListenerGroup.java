package com.apptimize;

import java.util.List;

/** An immutable chain of preprocessing listeners: a head and the rest of the chain (null at the end). */
final class ListenerGroup<T extends Listener> {
    private final T processor;
    private final ListenerGroup<T> chain;

    private ListenerGroup(T processor, ListenerGroup<T> chain) {
        this.processor = processor;
        this.chain = chain;
    }

    static <T extends Listener> ListenerGroup<T> of(List<T> listeners) {
        ListenerGroup<T> group = null;
        for (int i = listeners.size() - 1; i >= 0; i--) {
            group = new ListenerGroup<>(listeners.get(i), group);
        }
        return group;
    }

    T getProcessor() {
        return processor;
    }

    ListenerGroup<T> getChain() {
        return chain;
    }
}
