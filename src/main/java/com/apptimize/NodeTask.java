package com.apptimize;

class NodeTask extends TaggedRunnable {
    final ViewTarget val$node;
    final NodeGroup this$1;

    NodeTask(NodeGroup nodeGroup, ViewTarget viewTarget) {
        this.this$1 = nodeGroup;
        this.val$node = viewTarget;
    }

    @Override
    public void run() {
        this.val$node.refresh();
    }
}
