/*
 * Passes a state change from a ProcessSwitchTask to each StateObserver of its configManager. The
 * task's from, to and kind values are read at the moment each observer is called.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerNotifier extends TaggedRunnable
{
    final ProcessSwitchTask task;
    
    ListenerNotifier(final ProcessSwitchTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        final int flag = Build2.flag;
        final Iterator<StateObserver> iterator = this.task.configManager.observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onStateChanged(this.task.from, this.task.to, this.task.kind);
            if (flag != 0) {
                break;
            }
        }
    }
}
