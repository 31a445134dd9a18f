/*
 * Wraps a call to refreshChildren on a ViewTarget as a TaggedRunnable; running it does not consult
 * the stored NodeFactory.
 */
package com.apptimize;

class NodeUpdateTask extends TaggedRunnable
{
    final ViewTarget node;
    final NodeFactory nodeFactory;
    
    NodeUpdateTask(final NodeFactory nodeFactory, final ViewTarget node) {
        this.nodeFactory = nodeFactory;
        this.node = node;
    }
    
    @Override
    public void run() {
        this.node.refreshChildren();
    }
}
