/*
 * Tells each StateObserver registered on the task's configManager that a refresh happened, calling
 * onRefresh in the iteration order of the observers collection.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerDispatchTask2 extends TaggedRunnable
{
    final RefreshTask2 task;
    
    ListenerDispatchTask2(final RefreshTask2 task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        final int flag = Build2.flag;
        final Iterator<StateObserver> iterator = this.task.configManager.observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onRefresh();
            if (flag != 0) {
                break;
            }
        }
    }
}
