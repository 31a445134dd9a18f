/*
 * Keeps a nesting depth per thread: each thread gets its own DepthState from the ThreadLocal, so
 * increment and decrement on one thread never change the depth another thread reads.
 */
package com.apptimize;

public class DepthCounter
{
    private ThreadLocal<DepthState> threadState = new DepthStateLocal(this);

    public void increment()
    {
        DepthState queueState = threadState.get();
        queueState.depth = queueState.depth + 1;
    }

    public void decrement()
    {
        DepthState queueState = threadState.get();
        queueState.depth = queueState.depth - 1;
    }

    public int getDepth()
    {
        DepthState queueState = threadState.get();
        return queueState.depth;
    }
}
