package com.apptimize;

class AdapterViewUpdateTask extends TaggedRunnable
{
    final AdapterViewNode val$adapterViewNode;
    final AdapterViewBinder binder;
    
    AdapterViewUpdateTask(final AdapterViewBinder binder, final AdapterViewNode val$adapterViewNode) {
        this.binder = binder;
        this.val$adapterViewNode = val$adapterViewNode;
    }
    
    @Override
    public void run() {
        this.val$adapterViewNode.refreshChildren();
    }
}
