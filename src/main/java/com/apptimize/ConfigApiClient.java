/*
 * Sends HTTP requests to the Apptimize API and passes each answer to a listener. Every entry
 * method wraps its arguments in a request object and hands it to performRequest. Each of these
 * methods is synchronized on the client, so their calls never overlap on one client.
 * performRequest checks connectivity, opens a connection, applies the shared headers and writes
 * any payload. It then dispatches on the status code to the listener, disconnects and traces the
 * elapsed time. Header names, header values and log texts all come from a string table that the
 * static initializer fills before it assigns TAG.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client for communicating with the Apptimize API.
 */
public class ConfigApiClient {
    /**
     * Table of 36 texts used for headers, request methods and log messages. Each index is fixed by
     * the order in which the initializer fills it, so moving an entry changes every use of that
     * index.
     */
    private static final String[] strings;
    static {
        String[] decoded = new String[36];
        String[] target = decoded;
        int index = 0;
        String pending = "";
        int phase = -1;
        // Each pass transforms the pending text, stores it at index and then switches on the
        // previous phase. Phase -1, the first pass, fills slot 0, phase p fills slot p+1, and
        // phase 34 fills slot 35, publishes the table and sets TAG.
        l1: while (true) {
            int prevPhase = phase;
            char[] chars = pending.toCharArray();
            int k = 0;
            char[] chars1 = chars;
            int n = chars1.length;
            int loop;
            // A one-character entry goes straight to the XOR step. Any other length first reaches
            // the completion test below, which stores an empty entry at once because k and n are
            // both 0.
            if (n == 1) {
                loop = 0;
            } else {
                loop = 1;
            }
            while (true) {
                if (loop == 0) {
                    char[] chars2 = chars1;
                    int k2 = k;
                    while (true) {
                        char ch = chars2[k2];
                        int key;
                        // The key cycles with the character position modulo 5, so positions 0 and
                        // 5 share a key. XOR is its own inverse, so applying the same key sequence
                        // again restores the input.
                        switch (k % 5) {
                            case 0:
                                key = 24;
                                break;
                            case 1:
                                key = 59;
                                break;
                            case 2:
                                key = 95;
                                break;
                            case 3:
                                key = 105;
                                break;
                            default:
                                key = 111;
                                break;
                        }
                        chars2[k2] = (char) (ch ^ key);
                        k++;
                        // This always breaks after one character, because n is at least 1 here;
                        // the outer loop then tests k against n again.
                        if ((n = n) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        k2 = n;
                    }
                    loop = 1;
                    continue;
                }
                // Completion test: once k reaches the length, the characters become an interned
                // string that is stored in the current slot.
                if ((n = n) <= k) {
                    String str = new String(chars1).intern();
                    int k2 = n;
                    switch (prevPhase) {
                        case 0:
                            target[index] = str;
                            target = decoded;
                            index = 2;
                            pending = "";
                            phase = 1;
                            continue l1;
                        case 1:
                            target[index] = str;
                            target = decoded;
                            index = 3;
                            pending = "";
                            phase = 2;
                            continue l1;
                        case 2:
                            target[index] = str;
                            target = decoded;
                            index = 4;
                            pending = "";
                            phase = 3;
                            continue l1;
                        case 3:
                            target[index] = str;
                            target = decoded;
                            index = 5;
                            pending = "";
                            phase = 4;
                            continue l1;
                        case 4:
                            target[index] = str;
                            target = decoded;
                            index = 6;
                            pending = "";
                            phase = 5;
                            continue l1;
                        case 5:
                            target[index] = str;
                            target = decoded;
                            index = 7;
                            pending = "";
                            phase = 6;
                            continue l1;
                        case 6:
                            target[index] = str;
                            target = decoded;
                            index = 8;
                            pending = "";
                            phase = 7;
                            continue l1;
                        case 7:
                            target[index] = str;
                            target = decoded;
                            index = 9;
                            pending = "";
                            phase = 8;
                            continue l1;
                        case 8:
                            target[index] = str;
                            target = decoded;
                            index = 10;
                            pending = "";
                            phase = 9;
                            continue l1;
                        case 9:
                            target[index] = str;
                            target = decoded;
                            index = 11;
                            pending = "";
                            phase = 10;
                            continue l1;
                        case 10:
                            target[index] = str;
                            target = decoded;
                            index = 12;
                            pending = "";
                            phase = 11;
                            continue l1;
                        case 11:
                            target[index] = str;
                            target = decoded;
                            index = 13;
                            pending = "";
                            phase = 12;
                            continue l1;
                        case 12:
                            target[index] = str;
                            target = decoded;
                            index = 14;
                            pending = "";
                            phase = 13;
                            continue l1;
                        case 13:
                            target[index] = str;
                            target = decoded;
                            index = 15;
                            pending = "";
                            phase = 14;
                            continue l1;
                        case 14:
                            target[index] = str;
                            target = decoded;
                            index = 16;
                            pending = "";
                            phase = 15;
                            continue l1;
                        case 15:
                            target[index] = str;
                            target = decoded;
                            index = 17;
                            pending = "";
                            phase = 16;
                            continue l1;
                        case 16:
                            target[index] = str;
                            target = decoded;
                            index = 18;
                            pending = "";
                            phase = 17;
                            continue l1;
                        case 17:
                            target[index] = str;
                            target = decoded;
                            index = 19;
                            pending = "";
                            phase = 18;
                            continue l1;
                        case 18:
                            target[index] = str;
                            target = decoded;
                            index = 20;
                            pending = "";
                            phase = 19;
                            continue l1;
                        case 19:
                            target[index] = str;
                            target = decoded;
                            index = 21;
                            pending = "";
                            phase = 20;
                            continue l1;
                        case 20:
                            target[index] = str;
                            target = decoded;
                            index = 22;
                            pending = "";
                            phase = 21;
                            continue l1;
                        case 21:
                            target[index] = str;
                            target = decoded;
                            index = 23;
                            pending = "";
                            phase = 22;
                            continue l1;
                        case 22:
                            target[index] = str;
                            target = decoded;
                            index = 24;
                            pending = "";
                            phase = 23;
                            continue l1;
                        case 23:
                            target[index] = str;
                            target = decoded;
                            index = 25;
                            pending = "";
                            phase = 24;
                            continue l1;
                        case 24:
                            target[index] = str;
                            target = decoded;
                            index = 26;
                            pending = "";
                            phase = 25;
                            continue l1;
                        case 25:
                            target[index] = str;
                            target = decoded;
                            index = 27;
                            pending = "";
                            phase = 26;
                            continue l1;
                        case 26:
                            target[index] = str;
                            target = decoded;
                            index = 28;
                            pending = "";
                            phase = 27;
                            continue l1;
                        case 27:
                            target[index] = str;
                            target = decoded;
                            index = 29;
                            pending = "";
                            phase = 28;
                            continue l1;
                        case 28:
                            target[index] = str;
                            target = decoded;
                            index = 30;
                            pending = "";
                            phase = 29;
                            continue l1;
                        case 29:
                            target[index] = str;
                            target = decoded;
                            index = 31;
                            pending = "";
                            phase = 30;
                            continue l1;
                        case 30:
                            target[index] = str;
                            target = decoded;
                            index = 32;
                            pending = "";
                            phase = 31;
                            continue l1;
                        case 31:
                            target[index] = str;
                            target = decoded;
                            index = 33;
                            pending = "";
                            phase = 32;
                            continue l1;
                        case 32:
                            target[index] = str;
                            target = decoded;
                            index = 34;
                            pending = "";
                            phase = 33;
                            continue l1;
                        case 33:
                            target[index] = str;
                            target = decoded;
                            index = 35;
                            pending = "";
                            phase = 34;
                            continue l1;
                        case 34:
                            target[index] = str;
                            // TAG is assigned only after the last slot is filled, so the table and
                            // TAG become ready together.
                            strings = decoded;
                            TAG = ConfigApiClient.class.getSimpleName();
                            break l1;
                        default:
                            target[index] = str;
                            target = decoded;
                            index = 1;
                            pending = "";
                            phase = 0;
                            continue l1;
                    }
                }
                loop = 0;
            }
        }
    }

    public static int counter;
    static final String TAG;
    /**
     * Package-private, so other classes in this package can read these fields; the request objects
     * receive this client in their constructors.
     */
    final Random random;
    final Settings settings;

    private final ConnectivityChecker connectivity;

    /**
     * Sent as a request header by applyHeaders.
     */
    final String appKey;
    private final DeviceProperties deviceInfo;
    /**
     * Supplies the timer for the elapsed-time traces and the event reporter for empty payloads.
     */
    private final AppSession clock;

    /**
     * Stores the collaborators as given; no request is made until one of the entry methods runs.
     */
    public ConfigApiClient(Settings settings, Random random, DeviceProperties deviceInfo, String appKey, AppSession clock, ConnectivityChecker connectivity) {
        this.settings = settings;
        this.random = random;
        this.deviceInfo = deviceInfo;
        this.appKey = appKey;
        this.clock = clock;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream into memory and decodes it with the charset named by table entry 34,
     * or with the platform default if that entry is empty. Malformed JSON is logged and returns
     * null instead of throwing, while read errors and an unknown charset name still throw
     * IOException.
     */
    JSONObject parseJson(InputStream in) throws IOException {
        try {
            return new JSONObject(new String(DataUtils.readAll(in), strings[34].isEmpty() ? java.nio.charset.Charset.defaultCharset().name() : strings[34]));
        } catch (JSONException e) {
            Logger.severe(TAG, strings[35], e);
            return null;
        }
    }

    /**
     * Sets a user agent built from two table texts, the device version and the label text, then
     * the app key and two fixed header pairs. A fifth header carrying the etag is added only when
     * one is given.
     */
    private void applyHeaders(HttpURLConnection conn, String etag) {
        String userAgent = strings[3] + deviceInfo.version + strings[4] + CommonUtils.getLabelText();
        // Every header goes through setHeader, so any header whose name entry is empty is skipped
        // rather than sent.
        setHeader(conn, strings[8], userAgent);
        setHeader(conn, strings[6], this.appKey);
        setHeader(conn, strings[1], strings[2]);
        setHeader(conn, strings[7], strings[5]);
        if (etag != null) {
            setHeader(conn, strings[0], etag);
        }
    }

    // A header without a name is not sent: HTTP stacks reject it
    private static void setHeader(HttpURLConnection conn, String name, String value) {
        if (!name.isEmpty()) conn.setRequestProperty(name, value);
    }

    /**
     * Runs one request from start to finish and reports only through the listener. Checked I/O
     * errors are caught and passed to onFailure. Unchecked exceptions, such as one thrown by a
     * parser or a listener, still propagate, but only after the finally block has disconnected and
     * traced.
     */
    private synchronized <T> void performRequest(ApiRequest<T> request, ApiListener<T> listener) {
        int prev = ConfigApiClient.counter;
        // An offline request ends here, with no connection opened and no timing trace written.
        if (this.connectivity.isOffline()) {
            listener.onUnavailable();
            return;
        }

        // The start time is taken before the connection opens, so every trace includes connect,
        // write and read time.
        final long start = clock.getTimer().now();
        Logger.debug(TAG, strings[12] + request.name + strings[18] + request.url);
        HttpURLConnection conn = null;
        // Selects the timing message written when the request ends
        int outcome = -1;
        try {
            URL url = new URL(request.url);
            conn = openConnection(url);
            applyHeaders(conn, request.etag);
            // The method from table entry 31 is set only when that entry is non-empty; otherwise
            // the connection keeps its default method, GET.
            if (!strings[31].isEmpty()) conn.setRequestMethod(strings[31]);

            // If there is a payload, write it as the request body.
            if (request.payload != null) {
                // setDoOutput must come before getOutputStream. The payload path then replaces the
                // method with entry 10, if that entry is non-empty, and adds one more header from
                // entries 14 and 29.
                conn.setDoOutput(true);
                if (!strings[10].isEmpty()) conn.setRequestMethod(strings[10]);
                setHeader(conn, strings[14], strings[29]);

                final DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                // An empty body is still written, but first it is reported as an EMPTY_PAYLOAD
                // event.
                final byte[] data = DataUtils.toBytes(request.payload);
                if (data.length == 0) {
                    clock.getEventReporter().report(EventType.EMPTY_PAYLOAD);
                }
                out.write(data);
                out.flush();
                // The stream is closed only when the write succeeds; if write throws, disconnect
                // in the finally block cleans up.
                out.close();
            }

            // getResponseCode sends the request if it has not gone out yet. A connection failure
            // throws IOException here, which leads to the IOException branch.
            final int status = conn.getResponseCode();

            // A non-zero counter lets a handled response fall through to the failure branch
            boolean handled = false;
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.info(TAG, strings[26] + request.name);
                listener.onNotModified();
                handled = prev == 0;
            }
            // onSuccess receives the parsed body together with the still-open connection. The
            // finally block disconnects right after the callback returns, so a listener must read
            // what it needs inside the callback.
            if (!handled && status == HttpURLConnection.HTTP_OK) {
                final InputStream in =
                        new BufferedInputStream(conn.getInputStream());

                listener.onSuccess(request.parse(in), conn);
                handled = prev == 0;
            }
            // Any other status, such as 404 or 500, ends up here; it is logged with its code and
            // passed to onFailure.
            if (!handled) {
                Logger.warn(TAG, strings[11] + request.name + strings[28] + status);
                listener.onFailure(conn);
            }
            // Set only after dispatch completes, so an unchecked exception leaves outcome at -1
            // and selects the last trace message.
            outcome = 0;
        } catch (MalformedURLException e) {
            Logger.error(TAG, strings[16] + request.name + strings[20], e);
            // conn may be null here, for example when the URL constructor throws before
            // openConnection runs, so listeners must accept a null connection.
            listener.onFailure(conn);
            outcome = 1;
        } catch (IOException e) {
            Logger.error(TAG, strings[25] + request.name + strings[22], e);
            // conn is null if openConnection itself failed.
            listener.onFailure(conn);
            outcome = 2;
        } finally {
            // Disconnect runs on every path that opened a connection, including after the listener
            // callbacks.
            if (conn != null) {
                conn.disconnect();
            }
            // Each outcome has its own pair of trace texts around the elapsed time, the request
            // name and the URL.
            if (outcome == 0) {
                SessionTracker.trace(strings[9] + clock.getTimer().elapsedSince(start) + strings[24] + request.name + strings[15] + request.url);
            } else if (outcome == 1) {
                SessionTracker.trace(strings[32] + clock.getTimer().elapsedSince(start) + strings[23] + request.name + strings[17] + request.url);
            } else if (outcome == 2) {
                SessionTracker.trace(strings[27] + clock.getTimer().elapsedSince(start) + strings[21] + request.name + strings[33] + request.url);
            } else {
                SessionTracker.trace(strings[30] + clock.getTimer().elapsedSince(start) + strings[13] + request.name + strings[19] + request.url);
            }
        }
    }

    /**
     * Calls DeviceInfo.tagThreadForTraffic before opening. The cast requires an http or https URL,
     * because other schemes return connections that are not HttpURLConnection and throw
     * ClassCastException.
     */
    public HttpURLConnection openConnection(URL url) throws IOException {
        DeviceInfo.tagThreadForTraffic();
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Turns the callback result into a return value. The listener is given result to fill, and
     * performRequest runs on the calling thread, so whatever it stored is visible when get() runs.
     * Null is returned if nothing was stored, as when offline, and any connection passed to the
     * listener has already been disconnected.
     */
    public synchronized HttpURLConnection requestConnection(String endpoint, final String method) {
        final AtomicReference<HttpURLConnection> result = new AtomicReference<>();
        final ConnectionRequest request = new ConnectionRequest(this, endpoint, method);
        final ConnectionListener listener = new ConnectionListener(this, result);

        performRequest(request, listener);
        return result.get();
    }

    /** Sends the payload to the endpoint; the listener gets the answered connection. */
    synchronized void post(String endpoint, String payload, ApiListener<byte[]> listener) {
        final ConnectionRequest request = new ConnectionRequest(this, endpoint, endpoint);
        // Setting payload puts performRequest on its path that writes a request body.
        request.payload = payload;
        performRequest(request, listener);
    }

    /**
     * Each fetch method builds its own request type, and that type's parse method decides what the
     * listener receives.
     */
    public synchronized void fetchKeys(String request, ApiListener<Set<String>> listener) {
        performRequest(new KeysRequest(this, request), listener);
    }

    /**
     * The eTag goes into the request, and applyHeaders adds its header only when request.etag is
     * non-null.
     */
    public synchronized void fetchConfig(String request, String eTag, ApiListener<JSONObject> listener) {
        performRequest(new ConfigRequest(this, request, eTag), listener);
    }

    /**
     * Same flow as fetchConfig, but with a VariantsRequest deciding how the body is parsed.
     */
    public synchronized void fetchVariants(String request, String eTag, ApiListener<JSONObject> listener) {
        performRequest(new VariantsRequest(this, request, eTag), listener);
    }
}
