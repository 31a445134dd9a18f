/*
 * Delivers a PublishResultsTask's results to each StateObserver of its configManager. Each
 * observer also receives whether the manager is using a fallback, and this is asked again for
 * every observer.
 */
package com.apptimize;

import java.util.Iterator;

class ResultsNotifier extends TaggedRunnable
{
    final PublishResultsTask task;
    
    ResultsNotifier(final PublishResultsTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        final int flag = Build2.flag;
        final Iterator<StateObserver> iterator = this.task.configManager.observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onResults(this.task.configManager.isUsingFallback(), this.task.results);
            if (flag != 0) {
                break;
            }
        }
    }
}
