/*
 * Holds the SDK environment that its parts share. init records the application context and session
 * holder and marks the config ready; most role accessors return this same object. It also runs a
 * network monitor: start reports current connectivity to the registered ClientListeners and
 * registers one default-network callback for later changes, and stop unregisters that callback.
 * execute sends a task to a background thread or to the shared executor, depending on the queue
 * name.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's environment, handed to its parts: settings (enabled), status (ready once init ran),
 * runtime (offline mode, versions, task queues), session, timers and the network monitor that
 * tells ClientListeners when a connection is available.
 */
class ApptimizeConfig {
    static final String TAG = ApptimizeConfig.class.getSimpleName();
    private final TimerFactory timerFactory = new TimerFactory(10000);
    /**
     * As a copy-on-write set, it ignores duplicate listeners and allows additions while a
     * notification is iterating.
     */
    private final Set<ClientListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * The volatile fields can be read from any thread without locking; enabled starts true until
     * setEnabled changes it.
     */
    private volatile Context context;
    private volatile SessionHolder sessionHolder;
    private volatile boolean offline;
    private volatile boolean ready;
    private volatile boolean enabled = true;
    private ConnectivityManager.NetworkCallback networkCallback;

    void init(Context context, SessionHolder sessionHolder, boolean offline) {
        // Only the application context is kept, so an activity passed in is not held.
        this.context = context.getApplicationContext();
        this.sessionHolder = sessionHolder;
        this.offline = offline;
        // ready only ever becomes true here; nothing in this class resets it.
        this.ready = true;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    ApptimizeConfig getSettings() {
        return this;
    }

    boolean isEnabled() {
        return enabled;
    }

    ApptimizeConfig getStatus() {
        return this;
    }

    boolean isReady() {
        return ready;
    }

    ApptimizeConfig getSdkConfig() {
        return this;
    }

    /** Storage work belongs off the main thread: warns when called there. */
    void assertOnThread() {
        // Compares loopers and logs a warning whose exception only supplies a stack trace; the
        // work itself still runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.warn(TAG, "storage work on the main thread", new IllegalStateException());
        }
    }

    ApptimizeConfig getRuntime() {
        return this;
    }

    boolean isOffline() {
        return offline;
    }

    String getAppVersion() {
        // Returns null before init, because the context is not set yet.
        return context == null ? null : DeviceInfo.getAppVersionName(context);
    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    void execute(String queue, TaggedRunnable task) {
        // Only the BACKGROUND queue name goes to TaskThread. Any other name, including null, uses
        // the shared executor; the constant on the left keeps a null name from throwing.
        if (ExecutorHolder.BACKGROUND.equals(queue)) {
            TaskThread.post(task);
        } else {
            ExecutorHolder.executor.execute(task);
        }
    }

    SessionHolder getSessionHolder() {
        return sessionHolder;
    }

    ApptimizeConfig getSession() {
        return this;
    }

    int getId() {
        SessionHolder holder = sessionHolder;
        // Returns 0 without a session holder. Otherwise it returns the hash of the id's string
        // form, so equal ids always give equal values.
        return holder == null ? 0 : String.valueOf(holder.getSessionId()).hashCode();
    }

    TimerFactory getTimerFactory() {
        return timerFactory;
    }

    ApptimizeConfig getConnectionMonitor() {
        return this;
    }

    void addListener(ClientListener listener) {
        listeners.add(listener);
    }

    /** Reports the current network state to the listeners and watches it until stop(). */
    synchronized void start() {
        // With no context (before init) or no connectivity service, the monitor assumes a
        // connection.
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            notifyListeners(true);
            return;
        }
        try {
            // Listeners first get the current state, before any later change arrives.
            notifyListeners(manager.getActiveNetwork() != null);
            // The callback is registered only once; repeated start calls just report the current
            // state again.
            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        notifyListeners(true);
                    }

                    @Override
                    public void onLost(Network network) {
                        notifyListeners(false);
                    }
                };
                manager.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (SecurityException e) {
            // If the system denies the network query, the monitor logs it and assumes a
            // connection.
            Logger.warn(TAG, "network state unavailable", e);
            notifyListeners(true);
        }
    }

    synchronized void stop() {
        // stop without an earlier start has nothing to unregister; clearing the field lets a later
        // start register again.
        if (networkCallback != null) {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    private void notifyListeners(boolean active) {
        for (ClientListener listener : listeners) {
            if (active) {
                listener.onActive();
            } else {
                listener.onInactive();
            }
        }
    }
}
