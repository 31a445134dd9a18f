/*
 * Refreshes one view target when run, with the same run step as NodeInitTask, so either task can
 * be queued.
 */
package com.apptimize;

class NodeTask extends TaggedRunnable {
    final ViewTarget node;
    final NodeFactory nodeFactory;

    NodeTask(NodeFactory nodeFactory, ViewTarget node) {
        this.nodeFactory = nodeFactory;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
