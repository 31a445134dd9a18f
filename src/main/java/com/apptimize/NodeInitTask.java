/*
 * Refreshes one view target when run, so the refresh can wait on a queue.
 */
package com.apptimize;

class NodeInitTask extends TaggedRunnable {
    final ViewTarget node;
    final NodeFactory nodeFactory;

    NodeInitTask(NodeFactory nodeFactory, ViewTarget node) {
        this.nodeFactory = nodeFactory;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
