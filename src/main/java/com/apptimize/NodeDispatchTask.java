package com.apptimize;

class NodeDispatchTask extends TaggedRunnable {
    final ViewTarget val$node;
    final NodeFactory this$1;

    NodeDispatchTask(NodeFactory nodeGroup2, ViewTarget viewTarget) {
        this.this$1 = nodeGroup2;
        this.val$node = viewTarget;
    }

    @Override
    public void run() {
        this.val$node.onStart();
    }
}
