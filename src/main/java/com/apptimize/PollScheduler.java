package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Polls the config URLs on a PeriodicTask. Each round (RetryUploadTask) fetches them; a response
 * goes to the handler or, parsed, to the sender. Failed rounds double the interval, up to 16 times.
 */
class PollScheduler {
    static final String TAG = PollScheduler.class.getSimpleName();
    private static volatile boolean pollingEnabled = true;

    interface ResponseHandler {
        void handleResponse(JSONObject response);
        boolean isHandled();
    }

    interface ConfigSender {
        void submit(ExperimentConfig config, String urlsHash, String header, TaggedRunnable onDone);
    }

    final ApptimizeConfig config;
    final ResponseHandler handler;
    final ConfigSender sender;
    private final ConfigApiClient apiClient;
    private final List<String> urls;
    private final String urlsHash;
    private final long interval;
    private final PeriodicTask task;
    private boolean roundFailed;
    private boolean refreshPending;
    private int failures;
    GuidManager guids;

    PollScheduler(ApptimizeConfig config, ConfigApiClient apiClient, List<String> urls, long interval,
            ResponseHandler handler, ConfigSender sender) {
        this.config = config;
        this.apiClient = apiClient;
        this.urls = urls;
        this.urlsHash = Integer.toHexString(urls.hashCode());
        this.interval = interval;
        this.handler = handler;
        this.sender = sender;
        this.task = new PeriodicTask(ExecutorHolder.scheduler, new RetryUploadTask(this, config), null, new ServerClock());
        task.setInterval(interval);
    }

    static void setPollingEnabled(boolean enabled) {
        pollingEnabled = enabled;
    }

    /** Starts polling; the first round runs at once, later ones every interval. */
    void start() {
        task.triggerNow();
        task.resume();
    }

    void stop() {
        task.stop();
    }

    /** Polls now, also when a handled response had turned polling off. */
    void refresh() {
        setPollingEnabled(true);
        synchronized (this) {
            refreshPending = true;
        }
        task.triggerNow();
    }

    /** One fetch of all URLs; false if any of them failed. */
    boolean tryFetch() {
        if (!pollingEnabled) {
            return true;
        }
        synchronized (this) {
            roundFailed = false;
            refreshPending = false;
        }
        new UrlRequestTask(this, urls, apiClient, urlsHash).run();
        if (guids != null) {
            guids.fetch();
        }
        synchronized (this) {
            return !roundFailed;
        }
    }

    synchronized void handleFailure() {
        roundFailed = true;
    }

    void finish() {
        int previous;
        int now;
        boolean rerun;
        synchronized (this) {
            previous = failures;
            failures = roundFailed ? Math.min(failures + 1, 4) : 0;
            roundFailed = false;
            now = failures;
            rerun = refreshPending;
        }
        if (now != previous) {
            task.setInterval(interval << now);
            if (rerun) { // a refresh asked for during this round: the new interval must not drop it
                task.triggerNow();
            }
        }
    }
}
