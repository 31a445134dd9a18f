/*
 * Adapts a ForwardTarget to TaggedRunnable, so running the task calls the target's forward method.
 */
package com.apptimize;

class ForwardingRunnable extends TaggedRunnable
{
    final ForwardTarget target;
    
    ForwardingRunnable(final ForwardTarget target) {
        this.target = target;
    }
    
    @Override
    public void run() {
        this.target.forward();
    }
}
