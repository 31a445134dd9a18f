/*
 * Wraps a call to the node's refreshChildren in a TaggedRunnable, so the refresh can be handed on
 * and run later.
 */
package com.apptimize;

class AdapterViewUpdateTask extends TaggedRunnable
{
    final AdapterViewNode node;
    final AdapterViewBinder binder;
    
    AdapterViewUpdateTask(final AdapterViewBinder binder, final AdapterViewNode node) {
        this.binder = binder;
        this.node = node;
    }
    
    @Override
    public void run() {
        this.node.refreshChildren();
    }
}
