/*
 * Calls onStart on one view target when run, so starting it can be posted to a queue and done
 * later.
 */
package com.apptimize;

class NodeDispatchTask extends TaggedRunnable {
    final ViewTarget node;
    final NodeFactory nodeFactory;

    NodeDispatchTask(NodeFactory nodeFactory, ViewTarget node) {
        this.nodeFactory = nodeFactory;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.onStart();
    }
}
