package com.apptimize;

class NodeUpdateTask extends TaggedRunnable
{
    final ViewTarget val$node;
    final NodeFactory updater;
    
    NodeUpdateTask(final NodeFactory updater, final ViewTarget val$node) {
        this.updater = updater;
        this.val$node = val$node;
    }
    
    @Override
    public void run() {
        this.val$node.refreshChildren();
    }
}
