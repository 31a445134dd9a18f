/*
 * Asks the dispatcher's user-group fetcher for keys at the fetch task's URL, wrapping itself in a
 * ResultCallback for the reply.
 */
package com.apptimize;

class UrlCallbackTask extends TaggedRunnable {
    final UrlFetchTask task;

    UrlCallbackTask(UrlFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.dispatcher.userGroups.fetcher.fetchKeys(task.url, new ResultCallback(this));
    }
}
