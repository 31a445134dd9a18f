/*
 * Keeps a client connection to a server and moves data both ways over it. The suspended, opted-out
 * and shutdown flags decide whether a connect is attempted. Incoming messages carry a command
 * string that handleMessage matches against the string table and passes on to the store, the event
 * handler, the timer or the client. Outgoing events are wrapped in a payload and sent through the
 * client. Events submitted before the server's running command are held in a buffer and sent once
 * that command arrives.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeRuntime {

    /**
     * Used as the tag for every Logger call in this class.
     */
    static final String logTag = ApptimizeRuntime.class.getSimpleName();

    // Obfuscated string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        // The table has 69 entries, indexed 0 to 68, and each index read through STRINGS in this
        // class falls in that range.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Results go into a separate array and are assigned to the final field only after every
        // entry has been processed.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    /**
     * Each character is XORed with a mask picked by its position modulo 5, so the five masks
     * repeat along the string; position 7, for example, gives 7 % 5 = 2 and uses the third mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning returns the canonical instance, so equal results share one String object.
        return new String(chars).intern();
    }

    /**
     * Supplies the attributes and assignments read below; the constructor registers a
     * StateListener on it.
     */
    private final ApptimizeStore stateManager;
    /**
     * Holds events that submit receives before running is set; the buffer is created with 10 and
     * emptied by flushPending.
     */
    private final RingBuffer<JSONObject> pendingEvents = new RingBuffer<>(10);
    private final AnalyticsTimer timer;

    final WebSocketClient client;
    final String appKey;
    final String deviceId;
    final String sdkVersion;
    ApptimizeConfig config;
    EventHandler handler;

    /**
     * Written only through setRunning and read only through isRunning, both under the instance
     * lock.
     */
    private boolean running = false;
    /**
     * Starts true, so flush and flushInternal do not connect until setSuspended(false) is called.
     */
    private boolean suspended = true;
    private boolean shutdown = false;
    private boolean optedOut = false;

    /**
     * Static, so its value is shared by every instance.
     */
    public static boolean debug;

    /**
     * Connects only when the runtime is not shut down, not opted out and not suspended.
     */
    public synchronized void flush() {
        if (shutdown || optedOut) {
            return;
        }

        if (suspended) {
            return;
        }
        client.connect();
    }

    /**
     * Synchronized so that the value set here is what a later submit reads through isRunning.
     */
    synchronized void setRunning(boolean negotiated) {
        running = negotiated;
    }

    private synchronized boolean isRunning() {
        return running;
    }

    public ApptimizeRuntime(String appKey,
                            String deviceId,
                            String sdkVersion,
                            String apiHostUri,
                            Settings settings,
                            ApptimizeStore stateManager,
                            AnalyticsTimer timer,
                            ApptimizeConfig appSettings,
                            boolean optedOut) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.sdkVersion = sdkVersion;
        // The client is given a QueueListener bound to this runtime.
        this.client = new WebSocketClient(apiHostUri, settings, new QueueListener(this, null), appSettings);
        this.stateManager = stateManager;
        this.timer = timer;
        this.config = appSettings;
        this.optedOut = optedOut;
        this.stateManager.addTrackingListener(new StateListener(this, null));

        if (debug) TaggedRunnable.counter++;
    }

    /**
     * Passes the listener a ChangeListener bound to this runtime.
     */
    public void registerObserver(Listener listener) {
        listener.handle(new ChangeListener(this, null));
    }

    public void setHandler(EventHandler handler) {
        this.handler = handler;
    }

    /**
     * Suspending resets the client. Resuming goes through flushInternal, which still skips the
     * connect if the runtime is shut down or opted out.
     */
    synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            flushQueue();
            if (!debug) {
                return;
            }
        }
        flushInternal();
    }

    /**
     * Does nothing when the value is unchanged. Opting out resets the client; opting back in
     * reconnects through flushInternal unless the runtime is shut down or suspended.
     */
    public synchronized void setOptedOut(boolean optedOut) {
        if (this.optedOut == optedOut) {
            return;
        }

        this.optedOut = optedOut;
        if (optedOut) {
            flushQueue();
            if (!debug) {
                return;
            }
        }
        flushInternal();
    }

    /**
     * No method in this class clears the shutdown flag, so from here on flush and flushInternal
     * never connect.
     */
    public synchronized void shutdownNow() {
        shutdown = true;
        flushQueue();
    }

    /**
     * Its only effect is client.reset(); nothing in pendingEvents is touched.
     */
    private void flushQueue() {
        client.reset();
    }

    /**
     * Synchronized methods can re-enter this one because Java monitors are reentrant.
     */
    private synchronized void flushInternal() {
        if (shutdown || optedOut) {
            return;
        }
        if (!suspended) {
            client.connect();
        }
    }

    /**
     * The command is read with optString and compared with entries of the string table. Each
     * recognised command hands the work to the store, the handler, the timer or the client, and an
     * unrecognised one is logged and the connection is dropped.
     */
    public void handleMessage(JSONObject message, ApptimizeConfig appSettings) {
        String command = message.optString(STRINGS[34]);

        if (null == command) {
            Logger.warn(logTag, STRINGS[45]);
            this.client.disconnect();
            if (!debug) { return; }
        }

        // Pending store work is flushed first, and the handler applies changes only if one has
        // been set.
        if (command.equals(STRINGS[18])) {
            stateManager.flushPending();

            if (handler == null) { return; }

            handler.applyChanges();
            if (!debug) { return; }
        }

        if (command.equals(STRINGS[25])) {
            logMessage(message);
            if (!debug) { return; }
        }

        if (command.equals(STRINGS[36])) {
            rejectEvent(message);
            if (!debug) { return; }
        }

        if (command.equals(STRINGS[31])) {
            reloadState();
            if (!debug) { return; }
        }

        // This command returns with no action and, unlike an unknown command, does not disconnect.
        if (command.equals(STRINGS[29])) {
            return;
        }

        if (command.equals(STRINGS[22])) {
            timer.reset();
            if (!debug) { return; }
        }

        // In this branch and the handler branches below, the whole message goes to the matching
        // handler method, and the absence of a handler is logged at debug level.
        if (command.equals(STRINGS[21])) {
            if (handler == null) {
                Logger.debug(logTag, STRINGS[24]);
                if (!debug) { return; }
            }
            handler.processAssignment(message);
            if (!debug) { return; }
        }

        if (command.equals(STRINGS[44])) {
            if (handler == null) {
                Logger.debug(logTag, STRINGS[33]);
                if (!debug) { return; }
            }
            handler.processCancellation(message);
            if (!debug) { return; }
        }

        if (command.equals(STRINGS[46])) {
            if (handler == null) {
                Logger.debug(logTag, STRINGS[14]);
                if (!debug) { return; }
            }
            handler.processUpdate(message);
            if (!debug) { return; }
        }

        if (command.equals(STRINGS[17])) {
            if (handler == null) {
                Logger.debug(logTag, STRINGS[38]);
                if (!debug) { return; }
            }
            handler.processReset(message);
            if (!debug) { return; }
        }

        // The variables are updated before applyChanges so the changes are applied with the new
        // values.
        if (command.equals(STRINGS[42])) {
            if (handler == null) {
                Logger.debug(logTag, STRINGS[20]);
                if (!debug) { return; }
            }
            handler.updateVariables(message);
            handler.applyChanges();
            if (!debug) { return; }
        }

        // Running is set before the buffer is drained, so an event submitted during the drain is
        // sent directly and not added to the buffer.
        if (command.equals(STRINGS[19])) {
            setRunning(true);
            AnalyticsReporter.flushQueue();
            flushPending();
            if (!debug) { return; }
        }

        if (command.equals(STRINGS[43])) {
            if (handler == null) {
                Logger.debug(logTag, STRINGS[37]);
                if (!debug) { return; }
            }
            handler.processRemoval(message);
            if (!debug) { return; }
        }

        // The nested object is parsed into an ExperimentConfig and stored. Snapshots of every
        // collected item are then sent with a Context2 built from the store's current attributes,
        // the default source and -1.
        if (command.equals(STRINGS[32])) {
            try {
                final JSONObject experimentActions = message.getJSONObject(STRINGS[35]);
                final ExperimentConfig assignments = ExperimentConfig.fromJson(experimentActions, appSettings);
                stateManager.handleAssignment(assignments);

                sendSnapshots(assignments.collectAll(),
                                new Context2(
                                        stateManager.getUserAttributes(),
                                        stateManager.getAttributeProvider(),
                                        stateManager.getDeviceAttributes(),
                                        stateManager.getFeatureFlags(),
                                        stateManager.getCustomAttributes(),
                                        stateManager.getUserGroups(),
                                        Defaults.DEFAULT_SOURCE,
                                        -1));
                return;
            } catch (ReportingException e) {
                Logger.error(logTag, STRINGS[23], e);
                return;
            } catch (JSONException e) {
                Logger.error(logTag, STRINGS[13], e);
                if (!debug) { return; }
            }
        }

        if (command.equals(STRINGS[28])) {
            sendExperimentKeys();
            if (!debug) { return; }
        }

        // Only when the integer field equals 8 does the runtime shut down and log; the client URL
        // is added to that log line when it differs from a table entry.
        if (command.equals(STRINGS[39])) {
            if (message.optInt(STRINGS[40]) == 8) {
                this.shutdownNow();
                String existingServer = "";
                if (!STRINGS[15].equals(client.getUrl())) {
                    existingServer = STRINGS[41] + client.getUrl();
                }
                Logger.info(logTag, STRINGS[16] + existingServer + STRINGS[30]);
                if (!debug) { return; }
            }
            Logger.verbose(logTag, STRINGS[26] + message);
            this.client.disconnect();
            if (!debug) { return; }
        }

        // Reached by any command that matched no branch above.
        Logger.verbose(logTag, STRINGS[27] + message);
        this.client.disconnect();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Wraps the event under a fixed type and key and sends it at once, whether or not running is
     * set; a JSONException is logged and not rethrown.
     */
    public void sendEvent(JSONObject event) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(STRINGS[60], STRINGS[59]);
            payload.put(STRINGS[62], event);
            client.send(payload);
        } catch (JSONException e) {
            Logger.logException(logTag, STRINGS[61], e);
        }
    }

    /**
     * Sends at once after the running command has been handled; before that, the event waits in
     * pendingEvents.
     */
    public void submit(JSONObject event) {
        if (isRunning()) {
            sendEvent(event);
            if (!debug) {
                return;
            }
        }
        pendingEvents.add(event);
    }

    /**
     * Drains the buffer and sends each event through sendEvent.
     */
    private void flushPending() {
        for (JSONObject event : pendingEvents.drain()) {
            sendEvent(event);
            if (debug) break;
        }
    }

    /**
     * getString throws JSONException when the key is missing, and that case is caught and logged.
     */
    public void logMessage(JSONObject message) {
        try {
            String log = message.getString(STRINGS[58]);
            Logger.log(logTag, STRINGS[56] + log);
        } catch (JSONException e) {
            Logger.logException(logTag, STRINGS[57], e);
        }
    }

    private void rejectEvent(JSONObject message) {
        throw new UnsupportedOperationException(STRINGS[55]);
    }

    private void reloadState() {
        stateManager.flushPending();
    }

    /**
     * Skips submit and goes straight to sendEvent, so this event is never buffered; the metadata
     * map is wrapped in a JSONObject.
     */
    public void sendMapEvent(String event, EventData eData, Map<String, Object> metadata) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(STRINGS[64], STRINGS[66]);
            eventObject.put(STRINGS[63], event);
            eventObject.put(STRINGS[67], eData.getKey());
            eventObject.put(STRINGS[68], new JSONObject(metadata));
            sendEvent(eventObject);
        } catch (JSONException e) {
            Logger.warn(logTag, STRINGS[65]);
        }
    }

    /**
     * Goes through submit, so it is buffered until the running command has been handled.
     */
    public void trackEvent(String event) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(STRINGS[12], STRINGS[9]);
            eventObject.put(STRINGS[10], event);
            submit(eventObject);
        } catch (JSONException e) {
            Logger.warn(logTag, STRINGS[11]);
        }
    }

    /**
     * Also goes through submit; the file log line is written only after the event has been
     * submitted or buffered.
     */
    public void trackDuration(long elapsed) {
        try {
            JSONObject event = new JSONObject();
            event.put(STRINGS[5], STRINGS[7]);
            event.put(STRINGS[6], elapsed);
            submit(event);
            FileLogger.logMessage(STRINGS[4]);
        } catch (JSONException e) {
            Logger.warn(logTag, STRINGS[8]);
        }
    }

    /**
     * Wraps each kept item in a SnapshotEntry and sends the whole list as one payload through
     * sendEvent.
     */
    public void sendSnapshots(List<Item> snapshots, Context2 context) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(STRINGS[48], STRINGS[47]);

            JSONArray list = new JSONArray();
            for (Item snapshot : snapshots) {
                Long id = snapshot.getMetricId();

                // snapshots without a metric id are skipped unless debug is set
                if (null != id || debug) {
                    list.put(new SnapshotEntry(this, id, snapshot, context));
                }

                if (debug) break;
            }
            payload.put(STRINGS[49], list);

            sendEvent(payload);
        } catch (JSONException e) {
            Logger.warn(logTag, STRINGS[50]);
        }
    }

    /**
     * Sends the keys of the store's attributes that pass UnqualifiedKeyFilter. The payload goes
     * through client.send directly, without the sendEvent wrapper.
     */
    public void sendExperimentKeys() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(STRINGS[2], STRINGS[0]);

            JSONArray list = new JSONArray();
            Map<String, Object> map = stateManager.getAttributesFor(new UnqualifiedKeyFilter());
            for (String key : map.keySet()) {
                list.put(key);
                if (debug) break;
            }
            payload.put(STRINGS[1], list);

            client.send(payload);
        } catch (JSONException e) {
            Logger.warn(logTag, STRINGS[3]);
        }
    }

    /**
     * Flattens every list in VariableStore into one array of VariableEntry objects, each with the
     * variable's name and default value, and sends it through client.send directly.
     */
    public void sendVariables() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(STRINGS[54], STRINGS[51]);

            JSONArray list = new JSONArray();
            Map<String, List<ApptimizeVar>> map = VariableStore.getAll();
            for (List<ApptimizeVar> listVars : map.values()){
                for (ApptimizeVar apptimizeVar : listVars) {
                    String name = VariableHelper.getName(apptimizeVar);
                    Object val = VariableHelper.getDefaultValue(apptimizeVar);
                    list.put(new VariableEntry(this, apptimizeVar, name, val));
                    if (debug) break;
                }
                if (debug) break;

            }
            payload.put(STRINGS[53], list);

            client.send(payload);
        } catch (JSONException e) {
            Logger.warn(logTag, STRINGS[52]);
        }
    }
}
