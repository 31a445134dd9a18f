/*
 * Tracks which stored experiment source is active and builds the current experiment snapshot from
 * it. The active source is either the base store passed in or a local store made from local state.
 * The local store takes over when it already holds a source or when a remote config arrives.
 * enqueueEvent and enqueueWithSync record a new source and, when it counts as newer, pass it to
 * listener tasks. refreshState and applyIfNewer lead into processSnapshot, which runs the config
 * through rule pipelines, stores a new ExperimentSnapshot and announces it to background tasks and
 * the web bridge. activeStore, currentSnapshot and failureCount are guarded by the instance
 * monitor.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Of its timer methods, getElapsedMillis returns a checksum of the snapshot's content rather than
 * a time, and cancel, start and stop have empty bodies.
 */
public class SnapshotManager implements TimerControl {
    static final String TAG = SnapshotManager.class.getSimpleName();

    /**
     * Filled once at class load and read by fixed index, for log messages and for method names
     * passed to the web bridge.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        // Each slot is decoded in place, so the table always has the same length as the encoded
        // array.
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    // Decodes an entry of the string table with a repeating five-value XOR
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ keyAt(index % 5));
        }
        // Interning makes equal decoded entries share one String instance.
        return new String(chars).intern();
    }

    /**
     * decode passes index % 5, so positions cycle through 0 to 4, and position 4 falls to the
     * default branch; for example, index 7 gives position 2 and returns 40.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 7;
            case 1:
                return 47;
            case 2:
                return 40;
            case 3:
                return 76;
            default:
                return 105;
        }
    }

    /**
     * Read only by refreshState, which rebuilds the snapshot from its load() result when the
     * active action is not an ExperimentConfig.
     */
    private StorageProvider baseState;
    private UserInfo userInfo;
    private final SourceStore baseStore;
    private WebBridge webBridge;
    private final AppSession environment;
    private final ApptimizeStore store;
    private final Reporter reporter;
    private final FeatureFlagStore featureFlags;
    private final String environmentKey;
    private final SourceStore localStore;
    /**
     * Always refers to either baseStore or localStore; isUsingFallback compares it by reference
     * with baseStore.
     */
    SourceStore activeStore;
    /**
     * The list given by the caller is kept as is, and ListenerGroup.of wraps it again on each run,
     * so later changes to the list take effect.
     */
    private final List<Listener> listeners;
    //thread-safe list
    List<StateObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Null until the first snapshot is built; getElapsedMillis, getCachedKeys and getSnapshot must
     * cope with that.
     */
    private ExperimentSnapshot currentSnapshot;
    /**
     * Counts handleRetry calls made while in fallback; only applyRemoteConfig sets it back to
     * zero.
     */
    private int failureCount = 0;

    private String userId;
    private final String appKey;

    public SnapshotManager(SourceStore baseStore, StorageProvider baseState, StorageProvider localState, List<Listener> listeners, ApptimizeStore store, Reporter reporter, FeatureFlagStore featureFlags, final String appKey, String userId, String environmentKey, AppSession environment, UserInfo userInfo) {
        // Both fields start as the same object, so the manager is not in fallback unless the local
        // store below already has a source.
        this.baseStore = this.activeStore = baseStore;
        this.baseState = baseState;
        this.listeners = listeners;
        this.store = store;
        this.reporter = reporter;
        this.featureFlags = featureFlags;
        this.appKey = appKey;
        this.environmentKey = environmentKey;
        this.environment = environment;
        this.userInfo = userInfo;
        setUserId(userId);

        Logger.info(TAG, STRINGS[2]);
        // A local store that already holds a source becomes active at once and is reset, which
        // puts the manager in fallback mode from the start.
        localStore = new SourceStore(localState, environment, true);
        if (localStore.getSource() != null) {
            activeStore = localStore;
            activeStore.reset();
        }

        // Initialize web bridge
        try {
            // Registers three handlers with the bridge, keyed by table strings, with the parameter
            // types of each handler method.
            webBridge = new BridgeBuilder(this)
                    .register(STRINGS[3], SnapshotManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(STRINGS[1], SnapshotManager.class.getDeclaredMethod(""))
                    .register(STRINGS[4], SnapshotManager.class.getDeclaredMethod("", Map.class))
                    .build(environment.getSettings());
        }
        catch (NoSuchMethodException ex) {
            Logger.debug(TAG, STRINGS[0], ex);
            // A failed method lookup still leaves a bridge built from the same settings, only
            // without the registered handlers.
            webBridge = new BridgeBuilder(this).build(environment.getSettings());
        }

        setUserId(userId);
    }

    @Override
    public synchronized long getElapsedMillis() {
        // Combines a checksum of the snapshot's ids with one of its names; with no snapshot, both
        // come from empty sets. Every webBridge.invoke passes this value as its second argument.
        Adler32 checksum = new Adler32();
        Set<Long> ids = Collections.emptySet();
        Set<String> names = Collections.emptySet();
        if (currentSnapshot != null) {
            ids = currentSnapshot.getIds();
            names = currentSnapshot.getNames();
        }
        DataUtils.updateChecksum(checksum, DataUtils.checksum(ids));
        DataUtils.updateChecksum(checksum, DataUtils.checksum(names));
        return checksum.getValue();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * In fallback mode the source goes straight into baseStore, and cb runs without any listener
     * task. Otherwise the call goes to enqueueWithSync with didChange set to false, so only a
     * source that isNewerSnapshot accepts reaches the listeners.
     */
    public synchronized void enqueueEvent(final ExperimentConfig snapshot, final String userId, final String userLabel, final MetricsSnapshot results, final Set<Long> enabledTestIds, boolean checkPermissions, final Context2 context, final TaggedRunnable cb) {
        // Cannot enqueue with sync if in fallback mode
        if (isUsingFallback()) {
            ExperimentSource experimentSource = new ExperimentSource(environmentKey, userId, userLabel, environment.getRuntime().getAppVersion(), environment.getRuntime().getOsVersion(), snapshot, enabledTestIds, CommonUtils.getLabelText(), false);
            baseStore.setSource(experimentSource);
            if (cb != null) {
                cb.run();
            }
            return;
        }

        enqueueWithSync(snapshot, userId, userLabel, false, results, enabledTestIds, checkPermissions, context, cb);
    }

    /**
     * With no active source, the method only logs and runs after. Unlike cb in enqueueEvent, after
     * is not null-checked here, so it must be non-null.
     */
    public synchronized void refreshState(final MetricsSnapshot results, final Set<Long> enabledTestIds, final boolean checkPermissions, final Context2 context, final TaggedRunnable after) {
        ExperimentSource activeSource = activeStore.getSource();
        if (activeSource != null) {
            final SerializedAction snapshot = activeSource.getAction();

            if (snapshot instanceof ExperimentConfig) {
                // ApplyResultsTask is run through the listener preprocessing wrapper and receives
                // the source read just above.
                runTask(snapshot, new ApplyResultsTask(this, snapshot, results, activeSource, enabledTestIds, checkPermissions, context, after));
            } else {
                // allowThreadDiskWrites returns the previous policy, and the finally block
                // restores it even if loading or building the snapshot throws.
                StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
                try {
                    ExperimentSnapshot oldSnapshot = currentSnapshot;
                    currentSnapshot = SnapshotFactory.create(baseState.load(), environment);
                    notifyChange(oldSnapshot, currentSnapshot, ChangeKind.SECONDARY);
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }

                runTask(snapshot, new CompletionLogTask(this, after));
            }
        } else {
            Logger.verbose(TAG, STRINGS[9]);
            after.run();
        }
    }

    /**
     * Equal versions still apply: with an active version of 5, an incoming 5 is processed and an
     * incoming 4 is skipped. The cast fails if the action is not an ExperimentConfig.
     */
    synchronized void applyIfNewer(SerializedAction snapshot, MetricsSnapshot results, ExperimentSource activeSource, Set<Long> enabledTestIds, boolean checkPermissions, Context2 context) {
        ExperimentSource oldSnapshot = getActiveSnapshot();
        if (oldSnapshot == null || oldSnapshot.getAction().getVersion() <= snapshot.getVersion()) {
            processSnapshot((ExperimentConfig) snapshot, results, activeSource, enabledTestIds, checkPermissions, context);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private static TaggedRunnable createTask(SerializedAction snapshot, ListenerGroup<Listener> reporters, TaggedRunnable after) {
        // Wraps the task in PreprocessSubmitTask; runWithListeners uses this wrapper, and runTask
        // uses the MetaDataPreprocessTask wrapper below.
        return new PreprocessSubmitTask(reporters, after, snapshot);
    }

    static TaggedRunnable createListenerTask(SerializedAction snapshot, ListenerGroup<Listener> listeners, TaggedRunnable after) {
        return new MetaDataPreprocessTask(listeners, after, snapshot);
    }

    private void runWithListeners(SerializedAction snapshot, TaggedRunnable task) {
        ListenerGroup<Listener> group = ListenerGroup.of(listeners);
        // run() is called directly, so the wrapper starts on the calling thread and under the
        // caller's lock.
        createTask(snapshot, group, task).run();
    }

    private void runTask(SerializedAction snapshot, TaggedRunnable task) {
        ListenerGroup<Listener> group = ListenerGroup.of(listeners);
        createListenerTask(snapshot, group, task).run();
    }

    /**
     * Acts only when settings are enabled and the manager is in fallback. The first failure resets
     * the active store and the second reverts to base. Third and later failures change nothing
     * until applyRemoteConfig clears the counter.
     */
    void handleRetry() {
        if (!environment.getSettings().isEnabled()) {
            return;
        }

        if (!isUsingFallback()) {
            return;
        }

        int failures;
        synchronized (this) {
            failures = ++failureCount;
            if (failures == 1) {
                activeStore.reset();
            }
        }
        // revertToBase takes the monitor itself, so it is called after the counter update has
        // released it.
        if (failures == 2) {
            // second failure: revert to the base store
            revertToBase();
        }
    }

    /**
     * The store switch happens under the lock. The asynchronous assignment, with an empty user id
     * and a null label, and the bridge call run outside it. A JSON failure is logged and reported
     * after the assignment has already been queued.
     */
    public void applyRemoteConfig(ExperimentConfig snapshot) {
        synchronized (this) {
            failureCount = 0;

            Logger.info(TAG, STRINGS[13]);
            activeStore = localStore;
            activeStore.reset();
            activeStore.persist();
        }

        store.processAssignmentAsync(snapshot, "", null, true);
        try {
            webBridge.invoke(STRINGS[11], getElapsedMillis(), new Object[]{JsonUtil.toMap(snapshot.toJson())});
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[12], e);
            environment.getErrorReporter().report(EventType.ERROR, e);
        }
    }


    /**
     * Resets whichever store was active before switching back to baseStore. The base action is
     * reprocessed only if it is an ExperimentConfig; a null source fails the instanceof check. The
     * bridge is notified in every case, with a null argument.
     */
    public void revertToBase() {
        ExperimentSource baseSource;
        synchronized (this) {
            activeStore.reset();
            activeStore = baseStore;
            baseSource = activeStore.getSource();

        }
        SerializedAction snapshot = baseSource != null ? baseSource.getAction() : null;
        if (snapshot instanceof ExperimentConfig) {
            store.processAssignmentAsync((ExperimentConfig) snapshot, baseSource.getUserId(), baseSource.getUserLabel(), true);
        }

        webBridge.invoke(STRINGS[10], getElapsedMillis(), new Object[]{null});
    }

    /**
     * A null map means revert to base. A parse failure is logged and reported, and the current
     * store stays active.
     */
    public void onConfigReceived(Map<Object, Object> configMap) {
        ExperimentConfig snapshot = null;
        if (configMap == null) {
            revertToBase();
            return;
        }
        try {
            snapshot = ExperimentConfig.fromJson(JsonUtil.toJsonObject(configMap), environment);
        } catch (JSONException | ReportingException e) {
            Logger.error(TAG, STRINGS[5], e);
            environment.getErrorReporter().report(EventType.ERROR, e);
        }
        if (snapshot != null) {
            applyRemoteConfig(snapshot);
        }
    }

    /**
     * When the source counts as changed or newer, MetaDataUpdateTask receives the new source
     * instead of storing it here. Otherwise the source is stored directly and cb runs at once.
     */
    synchronized void enqueueWithSync(final ExperimentConfig activeSnapshot, final String userId, final String userLabel, boolean didChange, final MetricsSnapshot results, final Set<Long> enabledTestIds, final boolean checkPermissions, final Context2 context, final TaggedRunnable cb) {
        ExperimentSource oldSource = activeStore.getSource();
        ExperimentSource newSource = new ExperimentSource(environmentKey, userId, userLabel, environment.getRuntime().getAppVersion(), environment.getRuntime().getOsVersion(), activeSnapshot, enabledTestIds, CommonUtils.getLabelText(), true);
        if (didChange || isNewerSnapshot(oldSource, newSource)) {
            runWithListeners(activeSnapshot, new MetaDataUpdateTask(this, activeSnapshot.getVersion(), newSource, activeSnapshot, results, enabledTestIds, checkPermissions, context, cb));
        }
        else {
            activeStore.setSource(newSource);

            if (cb != null) {
                cb.run();
            }
        }
    }

    /**
     * Turns each variant into a plain map so the bridge receives only JSON-shaped values;
     * fromRawMap reverses this.
     */
    private static Map<String, Map<Object, Object>> toRawMap(Map<String, Variant> map) throws JSONException {
        Map<String, Map<Object, Object>> result = new HashMap<>();
        for (Map.Entry<String, Variant> entry : map.entrySet()) {
            result.put(entry.getKey(), JsonUtil.toMap(entry.getValue().toJson()));
        }
        return result;
    }

    private Map<String, Variant> fromRawMap(Map<String, Map<Object, Object>> map) throws JSONException {
        Map<String, Variant> result = new HashMap<>();
        for(Map.Entry<String, Map<Object, Object>> entry : map.entrySet()) {
            try {
                Variant v = (Variant)ExperimentKey.fromJson(JsonUtil.toJsonObject(entry.getValue()), environment);
                result.put(entry.getKey(), v);
            } catch (ClassCastException ex) {
                // A parsed key that is not a Variant becomes a JSONException, so callers need only
                // their JSON handler.
                throw new JSONException(ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Rebuilds the snapshot from the plain maps in the shape storeSnapshot sends to the bridge,
     * and notifies with PRIMARY. It makes no bridge call. If parsing throws, currentSnapshot keeps
     * its old value.
     */
    private synchronized void storeRawSnapshot(Map<Object, Object> cacheMap, Map<String, Map<Object, Object>> filteredView, Map<String, Map<Object, Object>> allExperiments, Map<String, Long> variableTests, Set<Long> testIds, Set<String> variableNames, List<Object> fixups) {
        try {
            ExperimentSnapshot oldSnapshot = this.currentSnapshot;
            this.currentSnapshot = new ExperimentSnapshot(ExperimentSource.fromJson(JsonUtil.toJsonObject(cacheMap), environment), fromRawMap(filteredView), fromRawMap(allExperiments), variableTests, testIds, variableNames, ExperimentRecord.fromJsonArray(JsonUtil.toJsonArray(fixups)));
            notifyChange(oldSnapshot, this.currentSnapshot, ChangeKind.PRIMARY);
        } catch (JSONException ex) {
            Logger.error(TAG, STRINGS[14], ex);
            environment.getErrorReporter().report(EventType.ERROR, ex);
        } catch (ReportingException ex) {
            Logger.error(TAG, STRINGS[15], ex);
            environment.getErrorReporter().report(EventType.ERROR, ex);
        }
    }

    private synchronized void storeSnapshot(ExperimentSource configSnapshot, Map<String, Variant> filteredView, Map<String, Variant> allExperiments, Map<String, Long> variableTests, Set<Long> testIds, Set<String> variableNames, List<ExperimentRecord> fixups) {
        ExperimentSnapshot oldSnapshot = this.currentSnapshot;
        this.currentSnapshot = new ExperimentSnapshot(configSnapshot, filteredView, allExperiments, variableTests, testIds, variableNames, fixups);
        // The notification is queued before the bridge call, and a bridge conversion failure does
        // not undo the new snapshot.
        notifyChange(oldSnapshot, this.currentSnapshot, ChangeKind.SECONDARY);

        // Update bridge
        try {
            webBridge.invoke(STRINGS[6], getElapsedMillis(), new Object[]{JsonUtil.toMap(configSnapshot.toJson()), toRawMap(filteredView), toRawMap(allExperiments), variableTests, testIds, variableNames, JsonUtil.toList(ExperimentRecord.toJsonArray(fixups))});
        } catch (JSONException ex) {
            Logger.error(TAG, STRINGS[7], ex);
            environment.getErrorReporter().report(EventType.ERROR, ex);
        }
    }
    
    /**
     * Feature flags are updated before the targeting context is built, so the context carries the
     * new session. allExperiments is filled only when enabledTestIds is empty or checkPermissions
     * is true. The reporter gets the built settings before the snapshot is stored and the results
     * are flushed.
     */
    synchronized void processSnapshot(ExperimentConfig snapshot, MetricsSnapshot results, final ExperimentSource configSnapshot, Set<Long> enabledTestIds, boolean checkPermissions, Context2 context) {
        List<ResultRecord> remainingRecords = new ArrayList<>(results.getRecords());
        Map<Long, ResultRecord> previousRecords = results.getRecordsById();
        featureFlags.update(snapshot.getSessionConfig(), context);
        Context2 targetingContext = context.withSession(featureFlags.getSession()).withUser(userInfo.getAttributes()).withVersion(snapshot.getVersion());
        Map<String, Variant> filteredView = new HashMap<>();
        Map<String, Variant> allExperiments = new HashMap<>();
        Map<String, Long> variableTests = new HashMap<>();
        Map<Long, ResultRecord> keptRecords = new HashMap<>();
        final Set<Long> testIds = new HashSet<>();
        Set<String> variableNames = new HashSet<>();
        List<ExperimentRecord> fixups = new ArrayList<>();
        SettingsBuilder settingsBuilder = SettingsBuilder.defaults();
        // Computed once from the config's top-level target conditions; a null list counts as a
        // match.
        boolean filterMismatch = !allMatch(snapshot.getTargetConditions(), targetingContext);
        if (enabledTestIds.isEmpty() || checkPermissions) {
            buildLitePipeline(snapshot, allExperiments, variableTests, fixups, targetingContext, environment);
        }
        variableNames = collectKeys(snapshot, enabledTestIds, targetingContext);
        buildPipeline(snapshot, previousRecords, keptRecords, filteredView, testIds, variableTests, fixups, settingsBuilder, enabledTestIds, targetingContext, appKey, userId, environment);

        for (ConditionalRecord fixup : snapshot.getConditionalRecords()) {
            // A record is kept if any of its any-conditions match, or if all of its all-conditions
            // match and the top-level targeting matched. For example, an empty any-list with a
            // null all-list keeps the record only when filterMismatch is false.
            if (anyMatch(fixup.getAnyConditions(), targetingContext) || (allMatch(fixup.getAllConditions(), targetingContext) && !filterMismatch)) {
                fixups.add(fixup.getRecord());
            }
        }

        // Previous records that buildPipeline did not put into keptRecords are added to the
        // remaining list that is flushed.
        for (Map.Entry<Long, ResultRecord> entry : previousRecords.entrySet()) {
            if (!keptRecords.containsKey(entry.getKey())) {
                remainingRecords.add(entry.getValue());
            }
        }

        reporter.update(settingsBuilder.build());
        storeSnapshot(configSnapshot, filteredView, allExperiments, variableTests, testIds, variableNames, fixups);
        // The -1L is passed through to MetricsSnapshot as given.
        reportFlush(new MetricsSnapshot(keptRecords, remainingRecords, -1L));
        Logger.debug(TAG, STRINGS[16] + variableNames);
        Logger.notice(TAG, STRINGS[17]);
    }

    /**
     * A null evaluation counts as no match, and an empty list returns false.
     */
    private static boolean anyMatch(List<Condition> conditions, Context2 context) {
        for (Condition condition : conditions) {
            Boolean res = condition.evaluate(context);
            if (res != null && res) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list returns true, and a null evaluation counts as a failure.
     */
    private static boolean allMatch(List<Condition> conditions, Context2 context) {
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean res = condition.evaluate(context);
            if (res == null || !res) {
                return false;
            }
        }
        return true;
    }


    /**
     * The same rule instances are given to the visitor and added to the request, so both work from
     * one shared state.
     */
    private static Set<String> collectKeys(ExperimentConfig snapshot, Set<Long> enabledTestIds, Context2 context) {
        KeyCollector visitor = new KeyCollector();
        FlagRule2 testIdRule = new FlagRule2(enabledTestIds);
        visitor.testIdRule = testIdRule;
        FlagRule flagRule = new FlagRule(context);
        visitor.flagRule = flagRule;
        CollectRequest request = new CollectRequest(visitor);
        request.addRule(testIdRule);
        request.addRule(flagRule);
        snapshot.accept(request);
        return visitor.result;
    }

    /**
     * The rules refer to each other through fields assigned after construction, so all of this
     * wiring must be done before snapshot.accept(counter) runs. counter is both the top-level
     * visitor and rangeRule's bucket.
     */
    private static void buildPipeline(ExperimentConfig snapshot, Map<Long, ResultRecord> previousRecords, Map<Long, ResultRecord> keptRecords, Map<String,Variant> variants, Set<Long> testIds, Map<String,Long> variableTests, List<ExperimentRecord> fixups, SettingsBuilder settingsBuilder, Set<Long> enabledTestIds, Context2 context, String appKey, String userId, AppSession environment) {
        SnapshotRules inner = new SnapshotRules(previousRecords, keptRecords, testIds, variants, variableTests, fixups, environment);
        RootRule outer = new RootRule(null);
        SdkEventFilter sdkEventFilter = new SdkEventFilter(settingsBuilder);
        // outer wraps a chain of inner followed by sdkEventFilter.
        ChainRule wrappedInner = new ChainRule(outer, new ChainRule(inner, sdkEventFilter));
        FlagRule flagRule = new FlagRule(context);
        RangeRule rangeRule = new RangeRule();
        CompositeRule compositeRule = new CompositeRule();
        FlagRule2 keyRule = new FlagRule2(enabledTestIds);
        PassThroughRule passThroughRule = new PassThroughRule();
        Counter counter = new Counter(appKey, userId, wrappedInner);
        // setup top-level rule
        {
            counter.addRule(flagRule);
            counter.addRule(keyRule);
            counter.addRule(rangeRule);
            counter.addRule(compositeRule);
            counter.addRule(passThroughRule);
        }
        // setup rule for composite rule
        {
            compositeRule.rangeRule = rangeRule;
            compositeRule.flagRule = flagRule;
            compositeRule.stateRule = keyRule;
        }
        // setup rule for bucket rule
        rangeRule.bucket = counter;
        // setup rule for root control
        {
            outer.flagRule = flagRule;
            outer.keyRule = keyRule;
            outer.compositeRule = compositeRule;
        }
        // setup rule for sdk events
        {
            SdkEventFilter.setEnabledFlag(sdkEventFilter, compositeRule);
        }
        // setup rule for inner rules
        {
            inner.passThroughRule = passThroughRule;
            inner.compositeRule = compositeRule;
        }
        snapshot.accept(counter);
    }

    /**
     * Fills allExperiments, variableTests and fixups through a KeyRuleSet that shares its flag and
     * pass-through rules with the wrapper.
     */
    private static void buildLitePipeline(ExperimentConfig snapshot, Map<String, Variant> allExperiments, Map<String, Long> variableTests, List<ExperimentRecord> fixups, Context2 context, AppSession environment) {
        KeyRuleSet keyRuleSet = new KeyRuleSet(allExperiments, variableTests, fixups, environment);
        PassThroughKeyRule passThrough = new PassThroughKeyRule();
        keyRuleSet.passThroughKeyRule = passThrough;
        FlagRule flagRule = new FlagRule(context);
        keyRuleSet.flagRule = flagRule;
        RuleWrapper wrapper = new RuleWrapper(keyRuleSet).addRule(flagRule).addRule(passThrough);
        snapshot.accept(wrapper);
    }

    /**
     * Returns false only for an old config with the same or a higher version, the same user id and
     * the same enrolled ids. With old and new both at version 3, the same user and the same ids,
     * it returns false; a new version 2 with another user still returns true.
     */
    private static boolean isNewerSnapshot(ExperimentSource oldSource, ExperimentSource newSource) {
        if (oldSource == null) return true;
        if (newSource.getAction().getVersion() > oldSource.getAction().getVersion()) return true;
        if (!(oldSource.getAction() instanceof ExperimentConfig)) return true;
        if (!newSource.getUserId().equals(oldSource.getUserId())) return true;
        if (!newSource.getEnrolledIds().equals(oldSource.getEnrolledIds())) return true;
        return false;
    }

    public synchronized void addObserver(StateObserver observer) {
        // observers is a CopyOnWriteArrayList, so code iterating it elsewhere sees a stable copy
        // while observers are added.
        observers.add(observer);
    }

    private synchronized void reportFlush(MetricsSnapshot results) {
        // Publishing runs on the background executor, while the bridge call below runs on the
        // caller's thread.
        environment.getRuntime().execute(ExecutorHolder.BACKGROUND, new PublishResultsTask(this, results));
        webBridge.invoke(STRINGS[8], getElapsedMillis(), new Object[0]);
    }

    synchronized void requestRefresh() {
        environment.getRuntime().execute(ExecutorHolder.BACKGROUND, new RefreshTask2(this));
    }

    //run the notification on background thread.
    private synchronized void notifyChange(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot, ChangeKind kind) {
        // Runs ProcessSwitchTask in the background with the old and new snapshots. PRIMARY comes
        // only from storeRawSnapshot; refreshState and storeSnapshot use SECONDARY.
        environment.getRuntime().execute(ExecutorHolder.BACKGROUND, new ProcessSwitchTask(this, oldSnapshot, newSnapshot, kind));
    }

    final synchronized boolean isUsingFallback() {
        // Compares by reference, so a localStore with no source still counts as fallback once it
        // is active.
        return activeStore != baseStore;
    }

    public synchronized ExperimentSource getActiveSnapshot() {
        // Null when the active store holds no source.
        return activeStore.getSource();
    }

    public synchronized Set<Long> getCachedKeys() {
        return currentSnapshot != null ? currentSnapshot.getIds() : Collections.<Long>emptySet();
    }

    public synchronized ExperimentSnapshot getSnapshot() {
        return currentSnapshot;
    }
}
