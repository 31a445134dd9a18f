package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ApptimizeServiceClient extends BaseClient {
    static final String[] strings;
    final Context context;

    final SdkContext sdk;

    static final String tag;

    private final int pid;

    private final ApptimizeManager manager;

    private LooperThread looperHolder;

    ClientListener listener = null;

    Messenger serviceMessenger = null;

    private Messenger replyMessenger;

    private boolean bound = false;

    boolean stopped = false;

    private CountDownLatch connectedLatch = new CountDownLatch(1);

    /**
     * Executor for the outgoing queue of messages.
     */
    private SerialExecutor executor = new SerialExecutor(
            Executors.newSingleThreadExecutor());

    /**
     * Client-side scheduled futures for Duplicates detection.
     */
    private Map<String, Future> pendingFutures = new HashMap<>();

    final void flush() {
    }

    /**
     * Listen for service connection events.
     */
    private ServiceConnection connection = new ServiceConnectionAdapter(this);

    public ApptimizeServiceClient(ApptimizeManager manager, Context ctx, SdkContext sdk) {
        this.manager = manager;
        this.context = ctx;
        this.sdk = sdk;
        this.pid = android.os.Process.myPid();
        this.looperHolder = LooperThread.startLooperThread();
        // create the reply messenger bound to this looper
        this.replyMessenger = new Messenger(new ReplyHandler(this, this.looperHolder.getLooper()));
    }

    public void reset() {
        serviceMessenger = null;
        connectedLatch = new CountDownLatch(1);
        synchronized (ApptimizeServiceClient.this) {
            bound = false;
        }
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public void bind() {
        synchronized (ApptimizeServiceClient.this) {
            if (bound) {
                return;
            }
            bound = true;
        }
        context.bindService(new Intent(context, ApptimizeService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    private void awaitConnection() throws InterruptedException {
        bind();
        // wait until the registration has been sent to the service
        connectedLatch.await();
    }

    /**
     * Send information about the client process when the service connection is
     * established.
     */
    final void sendRegistration() {
        final Bundle bundle = new Bundle();
        bundle.putInt(strings[8], this.pid);
        Message msg = Message.obtain();
        msg.what = 2;
        msg.replyTo = replyMessenger;
        msg.setData(bundle);
        int attempt = 0;
        boolean isError;
        do {// retry while the transaction is too large, at most 3 attempts
            isError = false;
            try {
                serviceMessenger.send(msg);
                connectedLatch.countDown();
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    isError = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        // keep retrying
                    }
                } else {
                    Logger.error(tag, strings[9], e);
                    break;// no point retrying for other types of errors
                }
            }
        } while (isError && ++attempt < 3);
    }

    void sendMessage(Message msg) {
        boolean isError;
        int attempt = 0;
        do {// retry while the transaction is too large or the service died, at most 3 attempts
            isError = false;
            try {
                awaitConnection();
                serviceMessenger.send(msg);
            } catch (DeadObjectException e) { //extends RemoteException, has to be first
                reset();
                isError = true; // bind again and resend
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    isError = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        // keep retrying
                    }
                } else {
                    Logger.error(tag, strings[1], e);
                    break;// no point retrying for other types of errors
                }
            } catch (InterruptedException e) {
                Logger.error(tag, strings[0], e);
            }
        } while (isError && ++attempt < 3);
    }

    /**
     * Forward an event occurrence.
     */
    @Override
    public void reportEvent(String userId, String eventName, long checksum, Object[] attributes) {
        DataUtils.checkSerializable(attributes);
        final Bundle bundle = new Bundle();
        bundle.putString(strings[21], userId);
        bundle.putString(strings[19], eventName);
        bundle.putLong(strings[17], checksum);
        bundle.putInt(strings[20], pid);
        bundle.putSerializable(strings[18], attributes);
        Message event = Message.obtain();
        event.what = 1;
        event.setData(bundle);
        //attempt in-process
        if (manager.isServiceRunning()) {
            manager.deliverMessage(event);
        } else {
            executor.execute(new ForwardMessageAltTask(this,event));
        }
    }

    /**
     * Forward a metric occurrence.
     */
    @Override
    public void reportMetric(String userId, String metricName, long checksum,
                             Object[] attributes) {
        DataUtils.checkSerializable(attributes);
        Bundle bundle = new Bundle();
        bundle.putString(strings[14], userId);
        bundle.putString(strings[12], metricName);
        bundle.putLong(strings[13], checksum);
        bundle.putInt(strings[10], pid);
        bundle.putSerializable(strings[11], attributes);
        Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(bundle);
        //attempt in-process
        if (manager.isServiceRunning()) {
            manager.sendMessage(msg);
        } else {
            executor.execute(new MessageDispatchTask2(this,msg));
        }
    }


    /**
     * Register for value change or sync complete notifications.
     */
    @Override
    public void setListener(ClientListener listener) {
        this.listener = listener;
    }


    /**
     * Initiate a sync operation on the service.
     */
    @Override
    public void requestSync() {
        final Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = android.os.Process.myPid();
        msg.replyTo = replyMessenger;
        executor.execute(new ForwardMessageTask(this,msg));
    }


    /**
     * Initiate a clear.
     */
    @Override
    public void requestClear() {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = android.os.Process.myPid();
        executor.execute(new ForwardMessageSecondTask(this,msg));
    }



    /**
     * Unregister from the service, once.
     */
    @Override
    public void shutdown() {
        if (!stopped) {
            stopped = true;
            // notify the service that this client has stopped
            Message msg = Message.obtain();
            msg.what = 6;
            executor.execute(new MessageDispatchTask(this,msg));
        }
    }

    /**
     * Begin the synchronization process; if this is a duplicate (same checksum
     * as currently running or completed most recently) then ignore it,
     * otherwise replace it with this one and schedule for the future.
     */
    final void scheduleRefresh(Message msg) {
        Bundle bundle = msg.getData();
        String userId = bundle
                .getString(strings[16]);
        long checksum = bundle.getLong(strings[15]);
        WebBridge handler = manager.getHandler(userId);
        if (handler == null) { // a blank key names no handler
            return;
        }
        TimerControl timer = handler.getTimer();
        // check if duplicate
        synchronized (timer) {
            timer.cancel();
            long last = timer.getElapsedMillis();
            boolean duplicate = checksum == last;
            if (!duplicate) {
                Future<?> prev = pendingFutures.get(userId);
                if (prev != null) {
                    prev.cancel(false);
                }
                this.pendingFutures.put(userId, ExecutorHolder.scheduler
                        .schedule(new ChecksumTask(this,userId,checksum,last), 2000,
                                TimeUnit.MILLISECONDS));
            } else {
                // duplicate: cancel the pending task
                Future<?> prev = pendingFutures.get(userId);
                if (prev != null) {
                    prev.cancel(false);
                    pendingFutures.remove(userId);
                }
            }
        }
    }

    /**
     * Handle the value-change notification.
     */
    final void handleValueChange(Message msg) {
        Bundle bundle = msg.getData();
        String userId = bundle.getString(strings[6]);
        String eventName = bundle.getString(strings[7]);
        long timestamp = bundle.getLong(strings[4]);
        Object[] attributes = (Object[]) bundle.getSerializable(strings[3]);
        WebBridge handler = manager.getHandler(userId);
        if (handler == null) { // a blank key names no handler
            return;
        }
        // compare the event timestamp with the current value
        long val = handler.recordValue(eventName, attributes);
        if (timestamp != val && !eventName.equals(strings[5])) {
            Logger.info(tag,
                    String.format(strings[2],
                            eventName, userId, Arrays.toString(attributes),
                            timestamp, val));
            sdk.dispatch(
                    EventType.VALUE_CHANGE,
                    new ValueChangeTask(this,userId, eventName, attributes, timestamp, val));
        }
    }

    static {
        final String[] ss = new String[22];
        ss[0] = decode("");
        ss[1] = decode("");
        ss[2] = decode("");
        ss[3] = decode("");
        ss[4] = decode("");
        ss[5] = decode("");
        ss[6] = decode("");
        ss[7] = decode("");
        ss[8] = decode("");
        ss[9] = decode("");
        ss[10] = decode("");
        ss[11] = decode("");
        ss[12] = decode("");
        ss[13] = decode("");
        ss[14] = decode("");
        ss[15] = decode("");
        ss[16] = decode("");
        ss[17] = decode("");
        ss[18] = decode("");
        ss[19] = decode("");
        ss[20] = decode("");
        ss[21] = decode("");
        strings = ss;
        tag = ApptimizeServiceClient.class.getSimpleName();
    }

    /**
     * Decodes an entry of the string table by XOR with a repeating 5-char key.
     */
    private static String decode(String s) {
        char[] data = s.toCharArray();
        for (int i = 0; i < data.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 13;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }
        return new String(data).intern();
    }
}
