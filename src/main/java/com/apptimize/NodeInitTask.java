package com.apptimize;

class NodeInitTask extends TaggedRunnable {
    final ViewTarget val$node;
    final NodeHolder this$1;

    NodeInitTask(NodeHolder nodeHolder, ViewTarget viewTarget) {
        this.this$1 = nodeHolder;
        this.val$node = viewTarget;
    }

    @Override
    public void run() {
        this.val$node.initialize();
    }
}
