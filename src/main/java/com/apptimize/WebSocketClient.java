/*
 * Wraps a WebSocket transport in a state machine guarded by the instance lock, with states
 * STOPPED, STARTING, RECONNECT_PENDING, CONNECTING, CONNECTED and DISCONNECTING. connect registers
 * a ConnectionStarter with the config's connection monitor, and startConnecting moves to
 * CONNECTING and opens the transport. onTransportOpened, handleTextMessage, handleBinaryMessage
 * and handleError update the state and forward parsed JSON or connection events to the
 * QueueListener. send writes DataUtils-encoded JSON only while CONNECTED. scheduleReconnect
 * replaces any pending timer with one that fires after three seconds and notifies the listener of
 * the disconnection.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {
    static final String TAG;
    private static final String[] strings;

    private final String url;
    private final QueueListener messageHandler;
    private final ApptimizeConfig config;
    private final TimerFactory timerFactory;
    private final WebSocket transport;
    /**
     * Every method that reads or changes the state does so while holding the instance lock.
     */
    ConnectionState state;
    /**
     * Holds the most recently scheduled reconnect timer; scheduleReconnect cancels it before
     * creating a replacement.
     */
    Timer timer;
    final Subscription subscription;
    /**
     * Set once a reconnect or error message has been logged for a connecting attempt, so repeats
     * during CONNECTING stay quiet; cleared when the transport opens.
     */
    private boolean reconnectScheduled;
    /**
     * The listener that scheduleConnect adds to the connection monitor.
     */
    private final ClientListener connectTask;

    /**
     * Starts STOPPED with no timer; the single transport created here is reused for every connect
     * and close.
     */
    public WebSocketClient(final String url, final Settings settings, final QueueListener messageHandler, final ApptimizeConfig config) {
        final boolean debug = ApptimizeRuntime.debug;
        this.timer = null;
        this.state = ConnectionState.STOPPED;
        this.reconnectScheduled = false;
        this.connectTask = new ConnectionStarter(this);
        this.url = url;
        this.messageHandler = messageHandler;
        this.config = config;
        this.timerFactory = config.getTimerFactory();
        this.transport = settings.createSocket(URI.create(url), new SocketEventListener(this, null), Collections.emptyList());
        this.subscription = this.config.getTimerFactory().register(new StateCheckTask(this));
        if (CompletionCallback.mode != 0) {
            ApptimizeRuntime.debug = !debug;
        }
    }

    public synchronized boolean isConnected() {
        return this.state == ConnectionState.CONNECTED;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Valid only from STOPPED; any other state logs a warning and returns, so a repeated call does
     * not start a second attempt.
     */
    public synchronized void connect() {
        if (this.state != ConnectionState.STOPPED) {
            Logger.warn(WebSocketClient.TAG, strings[9]);
            return;
        }
        this.state = ConnectionState.STARTING;
        this.scheduleConnect();
    }

    /**
     * From CONNECTING the client moves to DISCONNECTING and then through scheduleReconnect; from
     * CONNECTED it closes the transport. With the runtime debug flag off, each branch returns
     * early; with it on, control falls through to the final debug log.
     */
    public synchronized void disconnect() {
        final boolean debug = ApptimizeRuntime.debug;
        if (this.state == ConnectionState.STOPPED) {
            return;
        }
        if (this.state == ConnectionState.CONNECTING) {
            FileLogger.close();
            this.state = ConnectionState.DISCONNECTING;
            // Reenters the lock and, because the state is no longer STOPPED, ends in
            // RECONNECT_PENDING with a new timer.
            this.scheduleReconnect(strings[1]);
            if (!debug) {
                return;
            }
        }
        if (this.state == ConnectionState.CONNECTED) {
            FileLogger.close();
            this.state = ConnectionState.DISCONNECTING;
            this.transport.close();
            if (!debug) {
                return;
            }
        }
        Logger.debug(WebSocketClient.TAG, strings[0]);
    }

    /**
     * Forces STOPPED from any state and closes the transport. A later startConnecting then returns
     * early, and onTransportOpened closes a transport that opens afterwards.
     */
    public synchronized void reset() {
        FileLogger.close();
        this.transport.close();
        this.state = ConnectionState.STOPPED;
    }

    /**
     * The state check holds the lock but the write does not, so the state can change between them;
     * an IOException from the transport is logged, not thrown.
     */
    public void send(final JSONObject jsonObject) {
        synchronized (this) {
            if (this.state != ConnectionState.CONNECTED) {
                Logger.warn(WebSocketClient.TAG, strings[13] + jsonObject.toString());
                return;
            }
        }
        FileLogger.writeJson("", jsonObject);
        try {
            this.transport.sendMessage(DataUtils.encode(jsonObject.toString()));
        }
        catch (IOException ex) {
            Logger.error(WebSocketClient.TAG, strings[14], ex);
        }
    }

    final void scheduleConnect() {
        this.config.getConnectionMonitor().addListener(this.connectTask);
        this.config.getConnectionMonitor().start();
    }

    /**
     * Stops the monitor but does not remove the connect task added by scheduleConnect.
     */
    final void cancelConnect() {
        this.config.getConnectionMonitor().stop();
    }

    /**
     * Expected from RECONNECT_PENDING; other states are logged but still proceed, except STOPPED,
     * which means a stop or reset came first and the attempt is dropped.
     */
    final synchronized void startConnecting() {
        if (this.state != ConnectionState.RECONNECT_PENDING) {
            Logger.warn(WebSocketClient.TAG, strings[18] + this.state);
        }
        if (this.state == ConnectionState.STOPPED) {
            Logger.debug(WebSocketClient.TAG, strings[19]);
            return;
        }
        this.state = ConnectionState.CONNECTING;
        this.transport.connect();
    }

    /**
     * An open that arrives after STOPPED closes the transport at once, and one during
     * DISCONNECTING is ignored. Otherwise the client becomes CONNECTED and the logging flag for
     * reconnects resets.
     */
    final void onTransportOpened() {
        synchronized (this) {
            if (this.state == ConnectionState.STOPPED) {
                this.transport.close();
                return;
            } else if (this.state == ConnectionState.DISCONNECTING) {
                return;
            } else {
                if (this.state != ConnectionState.CONNECTING) {
                    Logger.warn(WebSocketClient.TAG, strings[7] + this.state);
                }
                this.reconnectScheduled = false;
                this.state = ConnectionState.CONNECTED;
                FileLogger.enable();
            }
        }
        // Logging and onConnected run after the lock is released, so the handler does not run
        // while holding the client lock.
        Logger.info(WebSocketClient.TAG, strings[8]);
        this.messageHandler.onConnected();
    }

    /**
     * Frames that arrive outside CONNECTED are dropped with a debug log, and malformed JSON is
     * logged and skipped; the handler is called outside the lock.
     */
    void handleTextMessage(final String text) {
        synchronized (this) {
            if (this.state != ConnectionState.CONNECTED) {
                Logger.debug(WebSocketClient.TAG, strings[3] + text);
                return;
            }
        }
        try {
            final JSONObject jsonObject = new JSONObject(text);
            FileLogger.writeJson("", jsonObject);
            this.messageHandler.onMessage(jsonObject);
        }
        catch (JSONException ex) {
            Logger.error(WebSocketClient.TAG, strings[2], ex);
        }
    }

    /**
     * Decodes with DataUtils.decode before parsing; a decode IOException is logged without its
     * exception, while a JSON error is logged with it.
     */
    void handleBinaryMessage(final byte[] data) {
        synchronized (this) {
            if (this.state != ConnectionState.CONNECTED) {
                Logger.debug(WebSocketClient.TAG, strings[12]);
                return;
            }
        }
        try {
            final JSONObject jsonObject = new JSONObject(DataUtils.decode(data));
            FileLogger.writeJson("", jsonObject);
            this.messageHandler.onMessage(jsonObject);
        }
        catch (IOException ex) {
            Logger.severe(WebSocketClient.TAG, strings[11]);
        }
        catch (JSONException ex2) {
            Logger.error(WebSocketClient.TAG, strings[10], ex2);
        }
    }

    /**
     * From STOPPED it only stops the monitor; otherwise it moves to RECONNECT_PENDING and
     * schedules a ReconnectTimerTask 3000 ms later. The finally block runs onDisconnected on both
     * paths, even if scheduling throws.
     */
    final void scheduleReconnect(final String reason) {
        try {
            synchronized (this) {
                if (this.state == ConnectionState.STOPPED) {
                    this.cancelConnect();
                    return;
                }
                this.warnIfNotReady();
                this.state = ConnectionState.RECONNECT_PENDING;
                if (this.timer != null) {
                    this.timer.cancel();
                }
                (this.timer = this.timerFactory.createTimer()).schedule(new ReconnectTimerTask(this), 3000L);
            }
        }
        finally {
            this.messageHandler.onDisconnected();
        }
    }

    /**
     * Logs at most once per connecting attempt: it is silent in DISCONNECTING or STOPPED, and
     * silent in CONNECTING once reconnectScheduled is set. The message prefix depends on the state
     * and, in CONNECTING, on the debug flag.
     */
    private synchronized void warnIfNotReady() {
        if (this.state != ConnectionState.DISCONNECTING && this.state != ConnectionState.STOPPED) {
            if (this.reconnectScheduled && this.state == ConnectionState.CONNECTING) {
                return;
            }
            this.reconnectScheduled = true;
            String s = "";
            if (this.state == ConnectionState.CONNECTING) {
                s = WebSocketClient.strings[15];
                if (ApptimizeRuntime.debug) {
                    s = WebSocketClient.strings[16];
                }
            }
            else {
                s = WebSocketClient.strings[16];
            }
            Logger.verbose(WebSocketClient.TAG, s + WebSocketClient.strings[17]);
        }
    }

    /**
     * Only logs and never changes state or schedules a reconnect. Errors while disconnecting or
     * stopped go to debug, the first error of a connecting attempt goes to verbose, and errors in
     * any other state are logged as warnings with their cause.
     */
    synchronized void handleError(final Exception ex) {
        if (this.state == ConnectionState.DISCONNECTING || this.state == ConnectionState.STOPPED) {
            Logger.debugWithCause(WebSocketClient.TAG, strings[5], ex);
            return;
        }
        if (this.state == ConnectionState.CONNECTING) {
            if (this.reconnectScheduled) {
                return;
            }
            this.reconnectScheduled = true;
            Logger.verbose(WebSocketClient.TAG, strings[6]);
            return;
        }
        else {
            Logger.warnWithCause(WebSocketClient.TAG, strings[4], ex);
        }
    }

    static {
        // The table is built once at class load, and the methods above read its entries by fixed
        // index, so their order matters.
        final String[] encoded = {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            // Each character is XOR-masked with a value that repeats every five positions.
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 121;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // TAG comes from the class's simple name, not from the table.
        TAG = WebSocketClient.class.getSimpleName();
    }
}
