package com.apptimize;

class NodeInitTask extends TaggedRunnable {
    final ViewTarget val$node;
    final NodeFactory this$1;

    NodeInitTask(NodeFactory nodeHolder, ViewTarget viewTarget) {
        this.this$1 = nodeHolder;
        this.val$node = viewTarget;
    }

    @Override
    public void run() {
        this.val$node.refresh();
    }
}
