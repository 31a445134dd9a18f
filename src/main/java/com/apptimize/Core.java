package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The view-tracking host: the listeners told of view changes and the source they are told of. */
class Core {
    static int flag;
    final Object eventSource;
    final Scheduler scheduler = new Scheduler();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    Core(Object eventSource) {
        this.eventSource = eventSource;
    }

    List<Listener> getListeners() {
        return listeners;
    }
}
