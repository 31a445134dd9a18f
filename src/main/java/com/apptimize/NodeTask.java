package com.apptimize;

class NodeTask extends TaggedRunnable {
    final ViewTarget val$node;
    final NodeFactory this$1;

    NodeTask(NodeFactory nodeGroup, ViewTarget viewTarget) {
        this.this$1 = nodeGroup;
        this.val$node = viewTarget;
    }

    @Override
    public void run() {
        this.val$node.refresh();
    }
}
