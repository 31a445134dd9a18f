package com.apptimize;

import android.database.DataSetObserver;

/** Watches the adapter of an AdapterView: its node rebuilds its children when the data change, and everything when they are invalidated. */
class AdapterViewBinder extends DataSetObserver {
    private final AdapterViewNode node;
    private final Scheduler dispatcher;

    AdapterViewBinder(AdapterViewNode node, Scheduler dispatcher) {
        this.node = node;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onChanged() {
        dispatcher.post(new AdapterViewUpdateTask(this, node));
    }

    @Override
    public void onInvalidated() {
        dispatcher.post(new AdapterViewTask(this, node));
    }
}
