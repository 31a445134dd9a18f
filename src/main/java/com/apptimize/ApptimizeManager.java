/*
 * Coordinates the SDK client, a cross-process lock and message routing. The constructor installs a
 * StubClient, a DefaultLock and a DefaultMessengerProvider so calls made before start(Context)
 * have something to reach. start then swaps in a FileLock and a service client, plus a Dispatcher
 * only in the service's own process, and binds the client. Event, metric, sync and shutdown calls
 * go to whichever client is current, and message calls go to the current messenger provider.
 * Whether this process is the service process is worked out once and cached in static fields
 * shared by all instances.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeManager
{



    /**
     * Filled once by the static block below and read by index for exception, file-name and log
     * texts.
     */
    private static final String[] strings;

    public ApptimizeManager(SdkContext errorReporter)
    {
        this.errorReporter = errorReporter;
        lock = new DefaultLock();
        handlers = new HashMap<String, WebBridge>();

        // Default to stub client; start(Context) replaces it.
        client = new StubClient(this);
        messengerProvider = new DefaultMessengerProvider();
    }


    private static final String TAG = ApptimizeManager.class.getSimpleName();

    private Context context;
    private SdkContext errorReporter;
    private ProcessLock lock;
    private Map<String, WebBridge> handlers;

    private boolean initialized = false;
    private boolean started = false;

    private BaseClient client;
    private MessengerProvider messengerProvider;

    private static boolean serviceRunning = false;
    private static boolean serviceChecked = false;


    /**
     * Each entry is XORed char by char with a mask picked by position modulo 5, so positions 0 to
     * 4 use the five masks in turn and position 5 starts the cycle again; results are interned.
     */
    static
    {
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            while (pos < chars.length)
            {
                int mask;
                switch (pos % 5)
                {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    public void putHandler(String key, WebBridge handler)
    {
        handlers.put(key, handler);
    }

    public void start(Context context)
    {
        // A non-Application context is rejected before any field changes, so a failed call leaves
        // the stub client and default lock in place.
        if (!(context instanceof Application))
        {
            throw new IllegalArgumentException(strings[1]);
        }

        this.context = context;
        // The lock file is placed under the app's files directory, so separate processes of the
        // same app resolve the same path; runSynchronized uses this lock from here on.
        this.lock = new FileLock(new File(context.getFilesDir(), strings[2]));
        // initialized must be set before isServiceRunning is called below, or that call would take
        // its early return true instead of comparing process names.
        this.initialized = true;

        // Only the service's own process gets a dispatcher; the others keep one without a messenger.
        messengerProvider = isServiceRunning() ? new Dispatcher(this, context, errorReporter) : new DefaultMessengerProvider();
        client = new ApptimizeServiceClient(this, context, errorReporter);

        // Binding happens last, after the context, lock and messenger provider are all in place.
        client.bind();
    }

    public Messenger getMessenger()
    {
        // Before start there is no messenger provider worth asking, so callers get null.
        if (!initialized)
        {
            return null;
        }

        return messengerProvider.getMessenger();
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public boolean isServiceRunning()
    {
        if (!initialized)
        {
            // Before start(Context) this always reports true.
            return true;
        }

        // Both flags are static, so the check runs at most once per process; other instances and
        // later start calls reuse the cached answer.
        if (!serviceChecked)
        {
            final String serviceProcessName = DeviceInfo.getServiceProcessName(context, ApptimizeService.class.getName());
            final String thisProcessName = DeviceInfo.getCurrentProcessName(context);
            // Equal names mean this code runs in the process declared for ApptimizeService.
            serviceRunning = serviceProcessName.equals(thisProcessName);
            serviceChecked = true;
        }

        return serviceRunning;
    }

    public void checkService()
    {
        if (!isServiceRunning())
        {
            Logger.error(TAG, strings[3], new Exception());
            // A fresh Exception is logged and reported so the stack of the caller outside the
            // service process is captured.
            errorReporter.reportError(EventType.NOT_IN_SERVICE_PROCESS, new Exception());
        }
    }

    public void runSynchronized(TaggedRunnable runnable)
    {
        try
        {
            // Locking sits inside the outer try, so an IOException from lock or unlock is logged
            // and reported instead of thrown; if lock fails, the runnable is skipped and unlock is
            // never reached.
            lock.lock();
            try
            {
                runnable.run();
            }
            finally
            {
                // The lock is released even when the runnable throws; an unchecked exception from
                // the runnable still propagates to the caller.
                lock.unlock();
            }
        }
        catch (IOException e)
        {
            Logger.error(TAG, strings[0], e);
            errorReporter.reportError(EventType.LOCK_IO_ERROR, e);
        }
    }

    public void trackEvent(String tag, String name, long value, Object[] data)
    {
        client.reportEvent(tag, name, value, data);
    }

    public void recordEvent(String tag, String name, long value, Object[] data)
    {
        client.reportMetric(tag, name, value, data);
    }

    void deliverMessage(Message message)
    {
        this.messengerProvider.handleMessage(message);
    }

    public void sendMessage(Message message)
    {
        messengerProvider.sendMessage(message);
    }

    public void recordMetric(String name, long value)
    {
        // Metrics recorded before start are dropped rather than queued.
        if (!initialized)
            return;

        messengerProvider.recordMetric(name, value);
    }

    public void submit(ClientListener callback)
    {
        client.setListener(callback);
    }

    public void stop()
    {
        client.shutdown();
    }

    public void refresh()
    {
        client.requestSync();
    }

    public int getPendingCount()
    {
        return client.getPid();
    }

    WebBridge getHandler(String type)
    {
        return handlers.get(type);
    }

    public void finishInit()
    {
        // The started flag makes requestClear run only on the first call; repeated calls do
        // nothing.
        if (!started)
        {
            started = true;
            client.requestClear();
        }
    }


    public static int counter = 0;
}
