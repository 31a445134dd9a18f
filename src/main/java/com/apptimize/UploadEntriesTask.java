/*
 * When run, opens the event uploader and passes it a list of posted entries together with an
 * HttpURLConnection.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class UploadEntriesTask extends TaggedRunnable {

    final HttpURLConnection httpURLConnection;
    final List postedEntries;
    final EventUploader uploader;

    UploadEntriesTask(EventUploader uploader, List postedEntries, HttpURLConnection connection) {
        this.uploader = uploader;
        this.postedEntries = postedEntries;
        this.httpURLConnection = connection;
    }

    @Override
    public void run() {
        this.uploader.open();
        // The list and the connection are handed over as held: this task neither copies nor closes
        // them, and open always comes first.
        this.uploader.sendEvents(this.postedEntries, this.httpURLConnection);
    }
}
