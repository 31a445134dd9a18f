/*
 * Records analytics events as JSON requests and delivers them over a WebSocketClient. report
 * builds a payload from a category, a name, an optional status and an optional exception, stamps
 * it with the wall time from the ServerClock in infoProvider, and adds it to the RingBuffer queue.
 * It also sends a separately built payload to the sink if one is set. flushQueue later sends a
 * snapshot of the queue to the sink, so events reported before setSink can still reach it.
 * infoProvider and sink are shared static state that is read and written only under lock, and
 * report and flushQueue each hold lock for their whole run.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsReporter {
    /**
     * Filled once by the static initializer below. buildPayload and the error logging in
     * enqueuePayload and sendToSink read indices 0 to 12.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Each pass of the labelled decode loop turns the current encoded literal into one string
        // and stores it in table[slot]. The step switch then advances slot and nextStep, so
        // thirteen passes fill slots 0 to 12 in order. The first pass takes the default branch
        // because nextStep starts at -1.
        String[] table = new String[13];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            // A one-character input starts with the XOR step. Any other input starts at the end
            // check, which sends it to the XOR step while pos is below end.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int index = pos;
                    while (true) {
                        char ch = work[index];
                        int key;
                        // The key repeats every five positions: positions 0 to 4 use 2, 81, 30, 18
                        // and 33. So the character at position 7 (7 % 5 = 2) is XORed with 30.
                        switch (pos % 5) {
                            case 0:
                                key = 2;
                                break;
                            case 1:
                                key = 81;
                                break;
                            case 2:
                                key = 30;
                                break;
                            case 3:
                                key = 18;
                                break;
                            default:
                                key = 33;
                                break;
                        }
                        work[index] = (char) (ch ^ key);
                        pos++;
                        // end equals the buffer length, which is at least one whenever this loop
                        // runs. So exactly one character is XORed per entry before control returns
                        // to the end check, and pos walks the buffer one step per outer iteration.
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        index = end;
                    }
                    state = 1;
                    continue;
                }
                // Once pos reaches end, every character has been XORed, so the buffer is turned
                // into an interned String and stored.
                if ((end = end) <= pos) {
                    String decoded = new String(buffer).intern();
                    int endCopy = end;
                    // step is the nextStep set by the previous pass. Case k stores into slot k+1
                    // and queues step k+1. Case 11 stores the last slot, 12, and leaves the loop.
                    switch (step) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            target = table;
                            slot = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[slot] = decoded;
                            target = table;
                            slot = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[slot] = decoded;
                            target = table;
                            slot = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[slot] = decoded;
                            target = table;
                            slot = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[slot] = decoded;
                            target = table;
                            slot = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[slot] = decoded;
                            target = table;
                            slot = 8;
                            encoded = "";
                            nextStep = 7;
                            continue decode;
                        case 7:
                            target[slot] = decoded;
                            target = table;
                            slot = 9;
                            encoded = "";
                            nextStep = 8;
                            continue decode;
                        case 8:
                            target[slot] = decoded;
                            target = table;
                            slot = 10;
                            encoded = "";
                            nextStep = 9;
                            continue decode;
                        case 9:
                            target[slot] = decoded;
                            target = table;
                            slot = 11;
                            encoded = "";
                            nextStep = 10;
                            continue decode;
                        case 10:
                            target[slot] = decoded;
                            target = table;
                            slot = 12;
                            encoded = "";
                            nextStep = 11;
                            continue decode;
                        case 11:
                            target[slot] = decoded;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
        // Assigned only after all thirteen slots are filled.
        strings = table;
    }

    /**
     * Log tag passed to Logger when building a payload fails.
     */
    public static final String TAG = AnalyticsReporter.class.getSimpleName();

    /* Lock for all reads and writes of infoProvider and sink. */
    private static final Object lock = new Object();
    /**
     * Source of the timestamp in every payload. It is replaced through setInfoProvider and read
     * under lock, so a payload built after a swap uses the new provider.
     */
    private static ServerClock infoProvider = new ServerClock();

    /**
     * Every payload built by report is added here whether or not a sink is set, so flushQueue can
     * replay reports made before setSink. The constructor is given 100.
     */
    private static final RingBuffer<JSONObject> queue = new RingBuffer<>(100);

    /**
     * Null until setSink is called, and null again after clearSink. While it is null, report only
     * queues and returns false.
     */
    private static WebSocketClient sink;

    public static void setInfoProvider(ServerClock newInfoProvider) {
        synchronized (lock) {
            infoProvider = newInfoProvider;
        }
    }

    public static void setSink(WebSocketClient newSink) {
        synchronized (lock) {
            sink = newSink;
        }
    }

    /**
     * Same as setSink(null). Later reports are queued but not sent until a new sink is set.
     */
    public static void clearSink() {
        setSink(null);
    }

    /** Crafts a payload out of given parameters */
    private static JSONObject buildPayload(String category, String name, String status, Throwable exception) throws JSONException {
        ServerClock info;

        synchronized (lock) {
            info = infoProvider;
        }

        JSONObject data = new JSONObject();
        data.put(strings[9], strings[8]);
        data.put(strings[2], info.getWallMillis());
        data.put(strings[11], category);
        data.put(strings[12], name);
        if (status != null) {
            data.put(strings[10], status);
        }
        if (exception != null) {
            // The exception becomes one string made of the canonical class name, the separator
            // strings[4] and then getMessage(). No stack trace is added.
            data.put(strings[7], exception.getClass().getCanonicalName() + strings[4] + exception.getMessage());
        }

        JSONObject request = new JSONObject();
        request.put(strings[6], strings[5]);
        request.put(strings[3], data);

        return request;
    }

    /**
     * Returns the queued request, or null after logging if building fails, in which case nothing
     * is added to the queue. report ignores this return value.
     */
    private static JSONObject enqueuePayload(String category, String name, String status, Throwable exception) {
        try {
            JSONObject request = buildPayload(category, name, status, exception);
            queue.add(request);
            return request;
        } catch (JSONException e) {
            Logger.errorThrowable(TAG, strings[0], e);
            return null;
        }
    }

    /**
     * Reads sink under lock. When called from report, lock is already held, which Java's reentrant
     * monitors allow. Returns true only when a sink exists and the payload was built and passed to
     * send.
     */
    private static boolean sendToSink(String category, String name, String status, Throwable exception) {
        final WebSocketClient webSocketClient;
        synchronized (lock) {
            webSocketClient = sink;
        }
        if (webSocketClient == null) {
            return false;
        }
        try {
            // A fresh payload is built here instead of reusing the queued one, so the sent object
            // and the queued object are distinct instances.
            webSocketClient.send(buildPayload(category, name, status, exception));
            return true;
        } catch (JSONException e) {
            Logger.errorThrowable(TAG, strings[1], e);
            return false;
        }
    }

    /**
     * Holding lock across both steps keeps flushQueue, setSink and setInfoProvider from running
     * between the enqueue and the send. The result comes from sendToSink: it is false when no sink
     * is set or building failed, even if the payload was queued.
     */
    public static boolean report(String category, String name, String status, Throwable exception) {
        synchronized (lock) {
            enqueuePayload(category, name, status, exception);
            return sendToSink(category, name, status, exception);
        }
    }

    /** Sends the contents of the queue to the sink */
    public static void flushQueue() {
        // Read once before the loop. When Logger.flag is true, only the first payload of the
        // snapshot is sent.
        boolean stopEarly = Logger.flag;
        /* locking for the entire duration of the flush to lock out report() */
        synchronized (lock) {
            // With no sink, nothing is sent and the queue is not touched, so its payloads remain
            // for a later flush.
            if (sink == null) {
                return;
            }

            // Payloads go out in the order snapshot returns them. The sink field is used directly
            // because lock is held for the whole loop, so report cannot add or send in the middle
            // of a flush.
            for (JSONObject payload : queue.snapshot()) {
                sink.send(payload);
                if (stopEarly) break;
            }
        }
    }
}
