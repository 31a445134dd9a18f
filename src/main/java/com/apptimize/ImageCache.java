/*
 * Keeps a cache of image drawables keyed by URI and loads the images a set of experiment records
 * refers to. resolveUris runs each keyed model through the converter registered for its key, and
 * the converters collect URIs into one shared ResultCache. enqueue starts a numbered batch: each
 * URI not yet stored is marked pending and is requested through the listener, loaded by the
 * downloader or dropped, depending on its scheme. Images come back through deliver or
 * handleImageJson, and once nothing is pending for the newest batch a BatchRunnable for it is
 * posted to the dispatcher. Starting a new batch abandons the pending state and callbacks of the
 * previous one.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements RequestHandler, TimerControl {
    final static String logTag = ImageCache.class.getSimpleName();
    /**
     * Keys that get a converter in the constructor; isReservedName exposes membership of this set.
     */
    final private static Set<String> reservedNames = Collections.unmodifiableSet(new ReservedNameSet());

    // Message strings, stored XOR-encoded
    private static final String[] strings;

    static {
        // Fills the 25-entry table of log messages, scheme names and JSON keys used below, passing
        // each entry through decode.
        strings = new String[25];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    public static int flowFlag;

    final AppSession session;
    WebBridge fetchHook;
    WebBridge loadHook;
    private final Context appContext;
    private final Scheduler dispatcher;
    /**
     * Weak keys let a drawable be mapped back to its URI without this map keeping the drawable
     * alive.
     */
    Map<Drawable, URI> drawableUris = new WeakHashMap<>();
    /**
     * Strong store of loaded images; nothing here removes entries, so a stored URI is skipped by
     * enqueue and counts as cached in isAllCached.
     */
    Map<URI, Drawable> drawables = new HashMap<>();
    /**
     * URIs of the current batch still awaited; the batch finishes when this set is empty.
     */
    private Set<URI> pendingUris = new HashSet<>();
    /**
     * Batch number under which each listener-requested URI was asked for, so handleImageJson can
     * pass the matching id to deliver.
     */
    private Map<URI, Integer> requestIds = new HashMap<>();
    /**
     * Callbacks per batch number; enqueue clears it, so only the newest batch's callback is kept.
     */
    Map<Integer, List<TaggedRunnable>> pendingCallbacks = new ConcurrentHashMap<>();
    final ImageLoader downloader;
    ImageListener listener;

    private ResultCache resultCache;
    private Map<String, Converter<?, ?>> converters;
    final CacheIndex cache = new CacheIndex(this, null);

    /**
     * Number of the newest batch; finishIfDone compares incoming ids against it to ignore stale
     * ones.
     */
    private int requestCounter = 0;

    /**
     * XORs each character with a key chosen by its position mod 5 and interns the result; for
     * example, position 7 gives 7 % 5 = 2 and uses key 107.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static boolean isReservedName(String name) {
        return reservedNames.contains(name);
    }

    /**
     * Parses the string and marks the URI as recently used in the cache index; a malformed URI is
     * reported and nothing is touched.
     */
    private void touchUri(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.reportError(logTag, strings[2], e);
        }
        if (uri != null) {
            cache.touch(uri);
        }
    }

    /**
     * Fetches one URI as a new batch with a NoOpTask2 callback, so it supersedes any batch still
     * in progress.
     */
    private void requestUri(String uriString) {
        session.getEnvironment().prepare();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.reportError(logTag, strings[1], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(uri);
            enqueue(uris, new NoOpTask2(this));
        }
    }

    /**
     * Keeps the application context rather than the given one, so the cache does not hold on to a
     * shorter-lived context.
     */
    public ImageCache(Context context, Scheduler dispatcher, ExecutorService workQueue, ConnectivityChecker connectivity, AppSession session) {
        int flag = ImageCache.flowFlag;
        appContext = context.getApplicationContext();
        this.dispatcher = dispatcher;
        this.session = session;
        try {
            fetchHook = new BridgeBuilder(this).register(strings[22], ImageCache.class.getDeclaredMethod("", String.class)).build(session.getEnvironment());
            loadHook = new BridgeBuilder(this).register(strings[24], ImageCache.class.getDeclaredMethod("", String.class)).build(session.getEnvironment());
        } catch (NoSuchMethodException e) {
            // If the method lookup fails, the error is logged and the hook fields stay null.
            Logger.error(logTag, strings[23], e);
        }
        // The downloader shares this cache index, and its results come back through an
        // ImageCallback bound to this instance.
        downloader = new ImageLoader(new ImageCallback(this, null), context, workQueue, connectivity, cache);
        resultCache = new ResultCache(this, null);
        converters = new HashMap<>();
        // Each reserved name gets its own converter, but all of them write into the one
        // resultCache.
        for (String reservedName: reservedNames) {
            converters.put(reservedName, ConverterFactory.create(resultCache));
            if (flag != 0) {
                break;
            }
        }
        if (TaggedRunnable.flowFlag != 0) {
            flag++;
            ImageCache.flowFlag = flag;
        }
    }

    /**
     * Returns false at the first resolved URI that has no stored drawable, and true when every URI
     * is stored or none resolve; resolving clears resultCache as a side effect.
     */
    public synchronized boolean isAllCached(final List<ExperimentRecord> actionData) {
        int flag = flowFlag;
        for (URI uri : resolveUris(actionData)) {
            if (!drawables.containsKey(uri)) return false;
            if (flag != 0) break;
        }
        return true;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    /**
     * Records that resolve to no URIs run the callback immediately on the caller's thread, without
     * starting a batch.
     */
    public void fetch(final List<ExperimentRecord> actionData, TaggedRunnable runnable) {
        final List<URI> orderedURIs = resolveUris(actionData);

        if (orderedURIs.isEmpty()) {
            runnable.run();
            if (flowFlag == 0) {
                return;
            }
        }

        enqueue(orderedURIs, runnable);
    }

    /**
     * Each call increments the batch number and clears pendingUris and pendingCallbacks, so
     * callbacks registered by an earlier unfinished batch are never run.
     */
    private synchronized void enqueue(final List<URI> orderedURIs, TaggedRunnable runnable) {
        int flag = flowFlag;
        requestCounter++;

        pendingUris.clear();
        pendingCallbacks.clear();
        for (URI uri : orderedURIs) {
            // Images already in drawables are neither pending nor reloaded.
            if (drawables.containsKey(uri) && flag == 0) {
                continue;
            }
            Logger.debug(logTag, strings[15] + uri);
            pendingUris.add(uri);

            String scheme = uri.getScheme();
            schemes:
            {
                // For the listener scheme, the batch number is recorded before the request, so a
                // reply arriving through handleImageJson can be matched to it.
                if (scheme.equals(strings[17])) {
                    if (listener == null) {
                        break schemes;
                    }

                    requestIds.put(uri, requestCounter);
                    listener.request(uri);
                    if (flag == 0) {
                        break schemes;
                    }
                }
                // The two download schemes are loaded by the downloader, tagged with this batch
                // number for the later deliver call.
                if (scheme.equals(strings[19]) || scheme.equals(strings[20])) {
                    downloader.load(uri, requestCounter);
                    if (flag == 0) {
                        break schemes;
                    }
                }
                // URIs with this scheme are not loaded here; removing them from pending keeps them
                // from holding up the batch.
                if (scheme.equals(strings[16])) {
                    pendingUris.remove(uri);
                    if (flag == 0) {
                        break schemes;
                    }
                }
                // Unrecognised schemes are only logged.
                Logger.warn(logTag, strings[18] + uri);
            }
            if (flag != 0) {
                break;
            }
        }

        // The callback is registered only after every request is issued; finishIfDone then
        // completes the batch at once if nothing is pending, for example when every URI was
        // already cached.
        pendingCallbacks.put(requestCounter, new ArrayList<TaggedRunnable>());
        pendingCallbacks.get(requestCounter).add(runnable);
        finishIfDone(requestCounter);
    }

    /**
     * Flattens the records, clears the shared resultCache, and feeds the value of every KeyedModel
     * whose key has a converter to that converter. A conversion failure is reported and skips the
     * remaining models, so the URIs gathered so far are still returned. The whole method holds the
     * instance lock because resultCache is shared.
     */
    private List<URI> resolveUris(final List<ExperimentRecord> actionData) {
        synchronized (this) {
            int flag = flowFlag;
            final List<BaseJsonModel> items = ExperimentRecord.flatten(actionData);
            resultCache.clear();
            try {
                for (BaseJsonModel knownModel : items) {
                    if (knownModel instanceof KeyedModel) {
                        final KeyedModel model = (KeyedModel)knownModel;
                        if (converters.containsKey(model.getKey())) {
                            applyConverter(converters.get(model.getKey()), model.getValue());
                        }
                    }
                    if (flag != 0) {
                        break;
                    }
                }
            } catch (JSONException e) {
                Logger.reportError(logTag, strings[13], e);
            } catch (ApplyException e) {
                Logger.reportError(logTag, strings[14], e);
            }

            return resultCache.getResults();
        }
    }

    /**
     * The cast is checked first: a value that is not an instance of the converter's source class
     * throws a JSONException with the value in its message.
     */
    private static <S, T> void applyConverter(Converter<S, T> converter, Object value) throws JSONException, ApplyException {
        if (converter.getSourceClass().isInstance(value)) {
            converter.convert(converter.getSourceClass().cast(value));
            if (flowFlag == 0) {
                return;
            }
        }
        throw new JSONException(strings[21] + value);
    }

    /**
     * Ids from superseded batches are ignored; for the current batch, an empty pending set posts a
     * BatchRunnable with that id to the dispatcher and then removes marked cache entries.
     */
    private synchronized void finishIfDone(int requestCounter) {
        if (requestCounter != this.requestCounter) return;

        if (pendingUris.isEmpty()) {
            dispatcher.post(new BatchRunnable(this, requestCounter));
            cache.removeMarkedEntries();
        }
    }

    /**
     * Wraps the bitmap with the application resources, marks the URI as used in the index, records
     * it in both maps and clears it from pending.
     */
    private synchronized void store(URI uri, Bitmap image) {
        Drawable drawable = new BitmapDrawable(appContext.getResources(), image);
        cache.touch(uri);
        drawables.put(uri, drawable);
        drawableUris.put(drawable, uri);
        pendingUris.remove(uri);
    }

    /**
     * A late image from a superseded batch is still stored, but finishIfDone ignores its old id,
     * so it completes nothing.
     */
    final synchronized void deliver(URI uri, Bitmap image, int requestId) {
        Logger.verbose(logTag, strings[12] + uri);
        store(uri, image);
        finishIfDone(requestId);
    }

    /**
     * Input without the expected prefix throws IOException; otherwise the text after the prefix is
     * Base64-decoded.
     */
    private byte[] decodeDataUri(String datauri) throws IOException {
        if (!datauri.startsWith(strings[4])) {
            throw new IOException(strings[3] + datauri);
        }
        return Base64.decode(datauri.substring(strings[5].length()));
    }

    /**
     * Reads an image data URI and its target URI from the JSON, keeps the raw bytes in the cache
     * index, and delivers the bitmap if that URI was requested through the listener. JSON,
     * decoding and URI errors are logged as warnings and not thrown.
     */
    public void handleImageJson(JSONObject json) {
        try {
            byte[] imageBytes = decodeDataUri(json.getString(strings[6]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            URI uri = new URI(json.getString(strings[8]));
            cache.put(uri, imageBytes);
            // Entries in requestIds are never removed here, so a URI keeps the batch number of its
            // last listener request.
            if (requestIds.containsKey(uri)) {
                deliver(uri, bitmap, requestIds.get(uri));
                if (flowFlag == 0) {
                    return;
                }
            }
            Logger.verbose(logTag, strings[11] + uri);
        } catch (JSONException e) {
            Logger.reportWarning(logTag, strings[10], e);
        } catch (IOException e) {
            Logger.reportWarning(logTag, strings[7], e);
        } catch (URISyntaxException e) {
            Logger.reportWarning(logTag, strings[9], e);
        }
    }

    @Override
    public void fetchForRequest(SerializedAction action, TaggedRunnable next) {
        fetch(action.getEntries(), next);
    }

    @Override
    public void deliverFor(SerializedAction action, TaggedRunnable next) {
        int flag = flowFlag;
        // Fills drawables straight from the downloader's cached copies, without batch bookkeeping;
        // URIs with no cached image are logged and skipped, and next then runs on the caller's
        // thread.
        for (URI uri : resolveUris(action.getEntries())) {
            Bitmap image = downloader.decodeCached(uri);
            if (image == null) {
                Logger.warn(logTag, String.format(strings[0], uri));
                if (flag == 0) {
                    continue;
                }
            }
            store(uri, image);
            if (flag != 0) {
                break;
            }
        }
        next.run();
    }

    @Override
    public long getElapsedMillis() {
        // Timing is not tracked here: elapsed time is always 0, and start, stop and cancel do
        // nothing.
        return 0;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void cancel() {
    }

    public Listener createAdapter() {
        // Each call returns a new AdapterImpl bound to this cache.
        return new AdapterImpl(this, null);
    }
}
