package com.apptimize;

class AdapterViewTask extends TaggedRunnable {
    final AdapterViewNode val$adapterViewNode;
    final AdapterViewBinder this$1;

    AdapterViewTask(AdapterViewBinder nodeFactoryHolder, AdapterViewNode adapterViewNode) {
        this.this$1 = nodeFactoryHolder;
        this.val$adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.val$adapterViewNode.refresh();
    }
}
