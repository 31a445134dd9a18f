/*
 * Runs the service end of a Messenger link between processes. Registrations fill clients, which
 * maps a pid to that process's Messenger. handleEvent copies four values from an incoming bundle
 * under new keys and relays them as what 1 to every client except the sender. recordMetric, also
 * reached through handleMetric, stores the latest value per name in hashes and broadcasts it as
 * what 2. handleSync replays the stored pairs to one requester and then sends what 3, and
 * handleStop broadcasts what 5. The methods that touch clients or hashes hold the dispatcher's
 * monitor, since recordMetric can be called directly as well as from the handler.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Service side of the process link. Keeps the registered client processes; relays each call
 * (1) to the other clients, keeps and relays content hashes (3), answers a sync (4) with the
 * hashes and the link state, forgets the hashes on clear (5) and tells every client to stop (6).
 */
class Dispatcher implements MessengerProvider {
    static final String TAG = Dispatcher.class.getSimpleName();
    private static final String[] keys = ApptimizeServiceClient.strings;

    private final ApptimizeManager manager;
    private final MessageHandler handler;
    private final Messenger messenger;
    private final Map<Integer, Messenger> clients = new HashMap<>();
    private final Map<String, Long> hashes = new HashMap<>();
    private boolean stopped;

    Dispatcher(ApptimizeManager manager, Context context, SdkContext sdk) {
        this.manager = manager;
        // The handler runs on the main looper, so every message sent to messenger is handled on
        // the main thread.
        this.handler = new MessageHandler(this, context.getMainLooper());
        this.messenger = new Messenger(handler);
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public void handleMessage(Message msg) {
        handler.handleMessage(msg);
    }

    @Override
    public void sendMessage(Message msg) {
        try {
            // Sends to the dispatcher's own messenger, so the message loops back into handler on
            // the main thread.
            messenger.send(msg);
        } catch (RemoteException e) {
            Logger.error(TAG, "send failed", e);
        }
    }

    @Override
    public synchronized void recordMetric(String name, long value) {
        // A later value for the same name replaces the earlier one, and handleSync replays only
        // the latest value per name.
        hashes.put(name, value);
        // With exceptPid 0, only a client stored under pid 0 is skipped.
        broadcast(2, hashBundle(name, value), 0);
    }

    synchronized void handleEvent(Message msg) {
        Bundle in = msg.getData();
        Bundle out = new Bundle();
        // The incoming and outgoing bundles use different entries of keys, so each value is read
        // under one key and written under another.
        out.putString(keys[6], in.getString(keys[21]));
        out.putString(keys[7], in.getString(keys[19]));
        out.putLong(keys[4], in.getLong(keys[17]));
        out.putSerializable(keys[3], in.getSerializable(keys[18]));
        // Bundle.getInt gives 0 when the key is missing.
        int sender = in.getInt(keys[20]);
        if (sender != 0) { // a blank key loses the sender's pid: relay to no one rather than back to it
            broadcast(1, out, sender);
        }
    }

    synchronized void handleRegistration(Message msg) {
        if (msg.replyTo != null) {
            // A repeat registration from the same pid replaces its Messenger. A message without
            // replyTo is ignored. A bundle without the pid key registers under 0, which broadcast
            // with exceptPid 0 then skips.
            clients.put(msg.getData().getInt(keys[8]), msg.replyTo);
        }
    }

    /**
     * Not synchronized itself, because recordMetric takes the monitor.
     */
    void handleMetric(Message msg) {
        Bundle in = msg.getData();
        recordMetric(in.getString(keys[14]), in.getLong(keys[13]));
    }

    synchronized void handleSync(Message msg) {
        if (msg.replyTo == null) {
            return;
        }
        // Every stored pair is sent before the closing what 3 message.
        for (Map.Entry<String, Long> e : hashes.entrySet()) {
            send(msg.replyTo, reply(2, hashBundle(e.getKey(), e.getValue())));
        }
        Message done = reply(3, null);
        // arg1 is 1 while running and 0 once handleStop has run.
        done.arg1 = stopped ? 0 : 1;
        send(msg.replyTo, done);
    }

    synchronized void handleClear(Message msg) {
        // Only hashes is cleared; the registered clients and the stopped flag stay as they are.
        hashes.clear();
    }

    synchronized void handleStop() {
        // stopped is never reset, so every later sync reports 0.
        stopped = true;
        broadcast(5, null, 0);
    }

    private static Bundle hashBundle(String name, long value) {
        Bundle b = new Bundle();
        b.putString(keys[16], name);
        b.putLong(keys[15], value);
        return b;
    }

    private static Message reply(int what, Bundle data) {
        // A fresh Message is made for each send, because broadcast calls reply once per client.
        // The data bundle itself is shared among them.
        Message m = Message.obtain();
        m.what = what;
        if (data != null) {
            m.setData(data);
        }
        return m;
    }

    // Sends to every registered client but the one with pid exceptPid; drops clients that are gone.
    private void broadcast(int what, Bundle data, int exceptPid) {
        for (Iterator<Map.Entry<Integer, Messenger>> it = clients.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Messenger> e = it.next();
            // The && skips the sender without sending anything. A failed send removes that client
            // through the iterator, which is allowed while iterating.
            if (e.getKey() != exceptPid && !send(e.getValue(), reply(what, data))) {
                it.remove();
            }
        }
    }

    private static boolean send(Messenger to, Message msg) {
        try {
            to.send(msg);
            return true;
        } catch (RemoteException e) {
            Logger.warn(TAG, "client gone", e);
            return false;
        }
    }
}
