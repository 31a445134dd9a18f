/*
 * Coordinates the SDK's experiment state by wiring attribute, metrics, results, enrollment,
 * feature-flag and user-group stores to a SnapshotManager engine that evaluates experiments.
 * Refreshes pass an attribute context built by buildSnapshot, a metric snapshot and the enabled
 * test ids to the engine, along with a completion task built with this instance. applyNewResults
 * and finishRefresh then report enrollments, update the enrollment store, restore metrics, persist
 * and notify listeners. Recording methods first check the volatile shutdown flag, then change
 * trackers under the instance lock and mark the persister dirty. Listener references are copied
 * inside the lock and the callbacks are posted through DeviceInfo.postTask after it is released;
 * the cached info maps are cleared whenever enrollment changes.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeStore {

    /**
     * Lookup table of log messages, map keys and reflective names, filled once in the static block
     * by running each entry of the encoded table through decode; code elsewhere indexes it by
     * fixed position, so entries must keep their order.
     */
    private static final String[] strings;
    /**
     * Logger tag, set to the simple class name after the table has been built.
     */
    static final String TAG;

    static {
        // encoded string table
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // The decoded array has the same length as the encoded one, so each index in strings
        // matches the encoded entry at the same position.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        TAG = ApptimizeStore.class.getSimpleName();
    }

    /**
     * Undoes a per-character XOR: character i is XORed with keyAt(i), and applying the same key a
     * second time restores the original. The result is interned, so equal decoded strings share
     * one String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
        }
        return new String(chars).intern();
    }

    /**
     * Key that repeats every five characters. For example, index 7 gives 7 % 5 = 2 and so the
     * third case. Indexes from decode are never negative, so index % 5 stays in 0..4 and the
     * default branch handles remainder 4.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 30;
            case 1:
                return 53;
            case 2:
                return 82;
            case 3:
                return 70;
            default:
                return 126;
        }
    }

    /**
     * Holds the stored ExperimentSource. The constructor reads it to restore the enabled ids, and
     * saveEnabledTests, saveRuntimeInfo and processVariants replace it.
     */
    private final SourceStore sourceStore;
    /**
     * Receives enrollment reports, tracked and logged events, and the pending results that
     * sendPendingData uploads.
     */
    final ResultsTracker resultsTracker;
    final MetricsTracker metricsTracker;
    private final DataProvider dataProvider;
    private final AttributeStore attributeStore;
    private final FeatureFlagStore featureFlags;
    private final LogTags2 userGroups;
    private final EnrollmentStore enrollmentStore;
    /**
     * Owns the active ExperimentSource and the current ExperimentSnapshot; getState,
     * getCurrentState, getEnrolledIds and the info builders all delegate to it.
     */
    private final SnapshotManager engine;
    private final Context context;
    /**
     * Third condition, besides both reflective methods being found, for notifyNativeEnrollment to
     * call into the native layer.
     */
    private final boolean callListenersEnabled;
    /**
     * Local counter used by adjustActiveCount when the bridge does not handle the call; when it
     * comes back to zero, the engine's handleRetry runs.
     */
    private int activeCount;
    /**
     * Volatile so the unlocked checks at the top of the public methods see a shutdown() from
     * another thread; every method that tests it returns early once it is true.
     */
    volatile boolean shutdown = false;
    private final String environmentKey;
    /**
     * Set by the constructor and afterwards changed only by setUserId, which also runs the
     * unenrollment and attribute-reset sequence.
     */
    private String userId;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener;

    /**
     * Copy-on-write lists, so the notify helpers can iterate them without the lock while other
     * threads add or remove listeners.
     */
    List<ActionCallback> experimentListeners = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();
    private List<EventSink> trackingListeners = new CopyOnWriteArrayList<>();
    /**
     * Test ids forced on. Restored from the stored source in the constructor, passed to the engine
     * on each refresh and enqueue, and written back into the source by saveEnabledTests.
     */
    private final Set<Long> enabledTestIds;
    /**
     * Ids already counted in the current result set. Set.add returning false is the repeat check
     * in updateTestEnrollment and removeEnrollment, and applyNewResults clears the set so each new
     * result set counts enrollments again.
     */
    private final Set<Long> enrolledIds = new HashSet<>();
    private AppSession sdkConfig;
    private WebBridge nativeCallProxy;
    private final AttributeProvider attributeProvider;
    /**
     * Static methods found by reflection in loadNativeMethods. Both must be non-null before
     * notifyNativeEnrollment invokes them, and both stay null when the class is not present.
     */
    private Method nativeSetMethod = null;
    private Method nativeSetArrayMethod = null;
    TrackerHelper trackerHelper;

    private RemoteSession remoteSession;
    private final SessionHolder sessionHolder;

    final boolean offlineMode;

    /**
     * Lazily built unmodifiable maps. Set back to null on enrollment changes, on processed
     * experiments and in updateTestEnrollment, so the next getter rebuilds them from the engine.
     */
    private Map<String, ApptimizeTestInfo> testInfoCache = null;
    private Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdateCache = null;

    final Persister persister;
    private boolean autoRefresh;

    /**
     * Wraps the shared executor; processAssignmentAsync submits its tasks here instead of doing
     * the work on the calling thread.
     */
    private final SerialExecutor backgroundQueue;

    /**
     * Builds the collaborators in a fixed order. The reflective lookups, tracker helper, bridge,
     * user-group listener and engine all exist before persister.attach and the observer
     * registration. enabledTestIds is restored before the closing refresh, which hands it to the
     * engine. sdkConfig must be non-null because its session holder is read first.
     */
    public ApptimizeStore(
            SourceStore sourceStore,
            ResultsTracker resultsTracker,
            DataProvider dataProvider,
            MetricsTracker metricsTracker,
            AttributeStore attributeStore,
            FeatureFlagStore featureFlags,
            LogTags2 userGroups,
            EnrollmentStore enrollmentStore,
            Apptimize.OnExperimentRunListener experimentRunListener,
            Apptimize.OnTestRunListener testRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener,
            List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
            AttributeProvider attributeProvider,
            String appKey,
            String environmentKey,
            String userId,
            Map<String, Object> predefinedAttributes,
            Map<String, Object> customAttributes,
            StorageProvider storageProvider,
            StorageProvider storageProviderFallback,
            ExtraProvider extraProvider,
            Persister persister,
            Context context,
            AppSession sdkConfig,
            RemoteSession session,
            final boolean offlineMode,
            final boolean callListenersEnabled,
            final boolean autoRefresh) {
        // Read before anything else; every other use of sdkConfig in the constructor comes later.
        this.sessionHolder = sdkConfig.getSessionHolder();

        this.sourceStore = sourceStore;
        this.resultsTracker = resultsTracker;

        this.dataProvider = dataProvider;
        this.metricsTracker = metricsTracker;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.userGroups = userGroups;
        this.enrollmentStore = enrollmentStore;
        this.attributeProvider = attributeProvider;
        this.environmentKey = environmentKey;
        this.userId = userId;
        this.persister = persister;
        this.context = context;
        this.sdkConfig = sdkConfig;
        this.experimentRunListener = experimentRunListener;
        // A null list leaves the listener list empty. addAll copies the entries, so later changes
        // to the caller's list are not seen here.
        if (experimentsProcessedListeners != null) {
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);
        }
        this.testRunListener = testRunListener;
        this.enrollmentChangedListener = enrollmentChangedListener;
        this.offlineMode = offlineMode;
        this.remoteSession = session;
        this.callListenersEnabled = callListenersEnabled;
        this.autoRefresh = autoRefresh;
        this.backgroundQueue = new SerialExecutor(ExecutorHolder.sharedExecutor);

        // Runs before the engine and the first refresh exist, so the reflective fields are settled
        // before any path can reach notifyNativeEnrollment.
        loadNativeMethods();

        trackerHelper = new TrackerHelper(this);
        trackerHelper.init();
        try {
            // Builds the bridge from the SDK settings with one registered method that takes an
            // Integer. If the lookup throws, a warning is logged and nativeCallProxy stays null,
            // which sends adjustActiveCount down its local counting path.
            this.nativeCallProxy = new BridgeBuilder(this)
                    .register(strings[58], ApptimizeStore.class.getDeclaredMethod("", Integer.class))
                    .build(sdkConfig.getSettings());
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, strings[56], e);
        }


        userGroups.addListener(new UserGroupListener(this));
        // Extra sources handed to the engine: the SDK state for the session, the user-group
        // notification source and the extra provider, in that order.
        List sources = new ArrayList();
        sources.add(new SdkState(session));
        sources.add(userGroups.getNotificationSource());
        sources.add(extraProvider);
        engine = new SnapshotManager(
                sourceStore,
                storageProvider,
                storageProviderFallback,
                sources,
                this,
                session,
                featureFlags,
                appKey,
                userId,
                environmentKey,
                sdkConfig,
                userGroups.getGroupStore());

        // Attaching and observing only after the engine exists matters because getters such as
        // getState and getEnrolledIds dereference engine.
        persister.attach(this);
        engine.addObserver(new EngineListener(this));

        // Restore the enabled test ids from the stored experiment source
        ExperimentSource source = this.sourceStore.getSource();
        // With no stored source, a new empty set is used, so a first run starts with no forced
        // tests.
        if (source != null) {
            enabledTestIds = source.getEnrolledIds();
            Logger.debug(TAG, strings[57] + enabledTestIds.toString());
        } else {
            enabledTestIds = new HashSet<>();
        }

        // Initial refresh: pushes the given predefined and custom attributes into the store and
        // starts the first engine evaluation.
        refresh(predefinedAttributes, customAttributes);
    }

    /**
     * Reports every experiment of the previous state as unenrolled after a user id change.
     */
    private void unenrollOnUserChange(ExperimentSnapshot oldState) {
        if (oldState == null) {
            return;
        }
        List<Event> experiments = oldState.findExperiments(oldState.getIds());
        for (Event ex : experiments) {
            notifyUnenrolled(ex, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Delegates the diff between two snapshots to computeUnenrollments, with a callback bound to
     * this store. setUserId calls it with a null old state after switching users.
     */
    void handleStateChange(ExperimentSnapshot oldState, ExperimentSnapshot newState) {

        ExperimentSnapshot.computeUnenrollments(oldState, newState, new UnenrollCallback(this));
    }


    /**
     * Uses a no-op completion task; callers that must act once the engine finishes use
     * refreshWithCallback instead.
     */
    synchronized void refresh(Map<String, Object> predefinedAttributes, Map<String, Object> customAttributes) {
        refreshWithCallback(predefinedAttributes, customAttributes, new NoOpTask(this));
    }

    private synchronized void refreshWithCallback(Map<String, Object> predefinedAttributes, Map<String, Object> customAttributes, TaggedRunnable callback) {
        // The non-short-circuit | updates both namespaces even when the first one changed. For
        // example, predefined changed and custom unchanged gives true | false, which is true.
        boolean needAttributesUpdateEntry = attributeStore.update(EventNames.PREDEFINED, predefinedAttributes) | attributeStore.update(EventNames.CUSTOM, customAttributes);
        // One snapshot is taken and given both to the engine and to the completion task, so the
        // two see the same metric values.
        MetricsSnapshot metrics = metricsTracker.snapshot();
        engine.refreshState(metrics, enabledTestIds, autoRefresh, buildSnapshot(), new AttributesUpdateTask(this, needAttributesUpdateEntry, metrics, callback));
    }

    /**
     * Runs after a refresh completes. When the fallback source was used, enrollments are reported
     * again through the two-argument overload. A persist happens when the new metric snapshot is
     * newer than the persisted time or results are still pending. For example, time 120 against a
     * persisted 100 persists, while 100 against 100 with nothing pending does not.
     */
    synchronized void finishRefresh(boolean usingFallback, MetricsSnapshot newRemainingMetricsInTS) {
        Logger.verbose(TAG, strings[68]);

        ExperimentSnapshot next = getState();
        // A null state skips only the enrollment-store update; the fallback report and the persist
        // check still run.
        if (next != null) {
            enrollmentStore.update(next);
        }
        if (usingFallback) {
            List<EnrollmentSummary> enrolls = new LinkedList<>();
            for (Long key : getEnrolledIds()) {
                enrolls.add(createSummary(key));
            }
            resultsTracker.reportEnrollments(getEnrolledIds(), enrolls);
        }

        boolean persistRequired;

        if (newRemainingMetricsInTS.getTime() > metricsTracker.getPersistedTime() || resultsTracker.hasPending()) {
            persistRequired = true;
        } else {
            persistRequired = false;
        }

        if (persistRequired) {
            persister.persist();
        }
    }

    /**
     * Synchronous path: passes a fresh metric snapshot, the enabled ids and the attribute context
     * to enqueueWithSync with no callback.
     */
    synchronized void processAssignment(ExperimentConfig config, String attr, String code, boolean inExercise) {
        if (shutdown) {
            return;
        }
        engine.enqueueWithSync(config, attr, code, inExercise, metricsTracker.snapshot(), enabledTestIds, autoRefresh, buildSnapshot(), null);
    }

    /**
     * Not synchronized and no shutdown check here; a ConditionalFetchTask holds the arguments and
     * runs later on the background queue.
     */
    void processAssignmentAsync(ExperimentConfig config, String attr, String code, boolean inExercise) {
        backgroundQueue.execute(new ConditionalFetchTask(this, config, attr, code, inExercise));
    }

    /**
     * Like processAssignment, but goes through enqueueEvent without the inExercise flag and with a
     * completion callback. After shutdown the callback is dropped without being run.
     */
    public synchronized void processAssignmentWithCallback(ExperimentConfig config, String attr, String code, TaggedRunnable callback) {
        if (shutdown) {
            return;
        }
        engine.enqueueEvent(config, attr, code, metricsTracker.snapshot(), enabledTestIds, autoRefresh, buildSnapshot(), callback);
    }

    /** Keeps a fetched variants-only document (format 3) as the source and applies it. */
    synchronized void processVariants(JSONObject variants) {
        if (shutdown) {
            return;
        }
        try {
            // The new source carries the environment, the current user id, the app and OS
            // versions, the parsed action and the enabled ids, and replaces whatever source was
            // stored.
            sourceStore.setSource(new ExperimentSource(environmentKey, userId, null, sdkConfig.getRuntime().getAppVersion(), sdkConfig.getRuntime().getOsVersion(), SerializedAction.parse(variants, sdkConfig), enabledTestIds, CommonUtils.getLabelText(), true));
        } catch (JSONException | ReportingException e) {
            Logger.error(TAG, "variants document unreadable", e);
            return;
        }
        // Empty maps leave attributes unchanged, so this refresh re-evaluates against the newly
        // stored source.
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    /**
     * Hands a remote config straight to the engine; no attribute context is built and no refresh
     * starts here.
     */
    public synchronized void handleAssignment(ExperimentConfig config) {
        if (shutdown) {
            return;
        }
        engine.applyRemoteConfig(config);
    }

    /**
     * The only effect is asking the engine to revert to its base state.
     */
    public synchronized void flushPending() {
        if (shutdown) {
            return;
        }
        engine.revertToBase();
    }

    /**
     * Called once fresh results exist. Clears enrolledIds so tests can be counted again, and
     * reports the engine's enrolled ids with timestamp -1 when attributes changed, or with the
     * active action's timestamp otherwise. It then updates the enrollment store, restores the
     * remaining metrics and pulls provider attributes, reporting again if they changed. Finally it
     * marks the persister dirty and notifies listeners.
     */
    synchronized void applyNewResults(boolean needAttributesUpdateEntry, MetricsSnapshot newRemainingMetricsInTS) {
        enrolledIds.clear();
        List<EnrollmentSummary> enrolls = new LinkedList<>();
        for (Long key : getEnrolledIds()) {
            enrolls.add(createSummary(key));
        }
        if (needAttributesUpdateEntry) {
            resultsTracker.reportEnrollments(-1, getEnrolledIds(), enrolls);
        } else {
            // With no active source the timestamp is 0.
            int timestampSeconds = getCurrentState() == null ? 0 : getCurrentState().getAction().getTimestampSeconds();
            resultsTracker.reportEnrollments(timestampSeconds, getEnrolledIds(), enrolls);
        }
        enrollmentStore.update(getState());
        metricsTracker.restore(newRemainingMetricsInTS.getRecordsById(), newRemainingMetricsInTS.getRecords());
        Map<String, Object> providedAttributes;
        // A provider that throws a RuntimeException is treated as supplying no attributes, so
        // result processing goes on.
        try {
            providedAttributes = attributeProvider.getAttributes();
        } catch (RuntimeException e) {
            Logger.error(TAG, strings[38], e);
            providedAttributes = new HashMap<>();
        }

        // The second report goes out only when the provided attributes changed the store.
        if (attributeStore.update(EventNames.PROVIDED, providedAttributes)) {
            resultsTracker.reportEnrollments(getEnrolledIds(), enrolls);
        }

        persister.markDirty();
        scheduleUpdate();
        notifyExperimentsProcessed();
    }

    /**
     * The lock covers only the submission; the ListenerDispatchTask runs later on the background
     * executor thread.
     */
    final synchronized void scheduleUpdate() {
        ExecutorHolder.backgroundExecutor.submit(new ListenerDispatchTask(this));
    }

    /**
     * Clears both caches and copies the listener list while locked. The notifier is then posted
     * with that copy, so listeners run without this lock and listeners added afterwards miss this
     * round.
     */
    final void notifyExperimentsProcessed() {
        List<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            Logger.info(TAG, strings[55]);
            testInfoCache = null;
            instantUpdateCache = null;
            listeners = new LinkedList<>(experimentsProcessedListeners);
        }
        // The shared metadata latch is counted down only once a source has been stored; processing
        // without one leaves it untouched.
        if (sourceStore.getSource() != null) {
            Apptimize.metadataLatch.countDown();
        }
        DeviceInfo.postTask(new ExperimentsProcessedNotifier(this, listeners));
    }

    /**
     * The caches are cleared even when no listener is registered. The test info is built and the
     * notifier posted outside the lock, using the listener read inside it.
     */
    void notifyUnenrolled(Event ex, Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener;

        synchronized (this) {
            Logger.info(TAG, strings[43]);
            testInfoCache = null;
            instantUpdateCache = null;
            listener = enrollmentChangedListener;
        }

        if (listener != null) {
            ApptimizeTestInfo testInfo = createTestInfo(ex);
            DeviceInfo.postTask(new UnenrollmentNotifier(this, listener, testInfo, reason));
        }
    }

    /**
     * Same pattern as notifyUnenrolled, but posts an enrollment task and carries no reason.
     */
    void notifyEnrolled(Event ex) {
        Apptimize.OnTestEnrollmentChangedListener listener;

        synchronized (this) {
            Logger.info(TAG, strings[31]);
            testInfoCache = null;
            instantUpdateCache = null;
            listener = enrollmentChangedListener;
        }

        if (listener != null) {
            ApptimizeTestInfo testInfo = createTestInfo(ex);
            DeviceInfo.postTask(new EnrollmentNotifyTask(this, listener, testInfo));
        }
    }

    /**
     * Packs the user, device, feature-flag, custom-data and group attributes, the session data and
     * the active action's timestamp into the context the engine evaluates against; with no active
     * source the timestamp is 0.
     */
    final synchronized Context2 buildSnapshot() {
        int timestampSeconds = 0;
        if (getCurrentState() != null) {
            timestampSeconds = getCurrentState().getAction().getTimestampSeconds();
        }
        return new Context2(
                getUserAttributes(),
                attributeProvider,
                getDeviceAttributes(),
                getFeatureFlags(),
                getCustomAttributes(),
                getUserGroups(),
                remoteSession.getSessionData(),
                timestampSeconds);
    }

    /**
     * Enables a test id for this applicaton.
     */
    public void enableTest(Long id) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            enabledTestIds.add(id);
        }
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveEnabledTests();
    }

    /**
     * Disables a test id for this application.
     */
    public void disableTest(Long id) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            enabledTestIds.remove(id);
        }
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveEnabledTests();
    }

    /**
     * Clears all enabled test ids.
     */
    public void clearEnabledTests() {

        if (shutdown) {
            return;
        }

        synchronized (this) {
            enabledTestIds.clear();
        }
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveEnabledTests();
    }

    /**
     * Because the list is copy-on-write, an add here does not disturb a dispatch that is already
     * iterating it.
     */
    public synchronized void addExperimentListener(ActionCallback listener) {
        experimentListeners.add(listener);
    }

    /**
     * Tracking listeners get onTimestamp from getVariable and removeEnrollment, and onEvent from
     * the metric and event recording methods.
     */
    public synchronized void addTrackingListener(EventSink listener) {
        trackingListeners.add(listener);
    }


    /**
     * Saves the currently enabled test IDs into the stored {@link ExperimentSource}.
     */
    public synchronized void saveEnabledTests() {
        if (shutdown) {
            return;
        }

        final ExperimentSource experiments = sourceStore.getSource();

        if (experiments == null) {
            Logger.notice(TAG, strings[59]);
            return;
        }

        ExperimentSource updatedExperiments = experiments.withEnrolled(enabledTestIds);
        sourceStore.setSource(updatedExperiments);
    }

    /**
     * Updates SDK {@link ExperimentSource} with latest {@link SessionHolder} info
     */
    public synchronized void saveRuntimeInfo() {
        if (shutdown) {
            return;
        }
        final ExperimentSource experiments = sourceStore.getSource();

        if (experiments == null) {
            Logger.notice(TAG, strings[27]);
            return;
        }

        final ExperimentSource updatedExperiments = experiments.withSession(sessionHolder.getSessionId(),
                sessionHolder.getDeviceId());
        sourceStore.setSource(updatedExperiments);
    }

    /**
     * Returns the last sync time of the stored experiment source.
     */
    public synchronized Long getStateId() {
        ExperimentSource experiments = sourceStore.getSource();

        if (experiments != null) {
            return experiments.getLastSyncTime();
        }

        return null;
    }

    /**
     * When online and a bridge exists, the delta goes to the bridge with 0L and the local counter
     * is left alone. Otherwise the counter moves by delta; for example, +1, +1, -1, -1 brings it
     * back to 0, and reaching 0 runs engine.handleRetry under the lock. In the local path a null
     * delta throws when it is unboxed.
     */
    void adjustActiveCount(Integer delta) {
        Logger.log(TAG, strings[29] + delta);
        if (!sdkConfig.getRuntime().isOffline() && nativeCallProxy != null) {
            nativeCallProxy.invoke(strings[30], 0L, new Object[]{delta});
            return;
        }
        activeCount += delta;
        Logger.log(TAG, strings[28] + activeCount);

        if (activeCount == 0) {
            synchronized (this) {
                engine.handleRetry();
            }
        }
    }

    /**
     * The handler receives a fresh ActivityTracker2 bound to this store and decides what to do
     * with it.
     */
    public void attachHandler(final Listener handler) {
        handler.handle(new ActivityTracker2(this));
    }

    /**
     * Not synchronized; after the shutdown check the list goes straight to the results tracker.
     */
    public void trackEvents(List<AttributeSet> events) {
        if (shutdown)
            return;
        resultsTracker.track(events);
    }

    /**
     * Differs from trackEvents only in calling queue instead of track.
     */
    public void queueEvents(List<AttributeSet> events) {
        if (shutdown)
            return;

        resultsTracker.queue(events);
    }

    /**
     * Returns the variant value (if any) for the given name.
     */
    public Variant getVariable(String name) {
        if (shutdown)
            return null;
        Variant result = null;
        Long testId = null;
        try {
            synchronized (this) {
                ExperimentSnapshot state = getState();
                if (state != null) {
                    Map<String, Long> testIds = state.getTestIdsByVariable();
                    testId = testIds.get(name);
                    Variant byName = state.getVariantsByName().get(name);
                    if (byName != null) {
                        return byName;
                    } else {
                        Variant byKey = state.getVariantsByKey().get(name);
                        if (byKey != null) {
                            // LegacyVariant and other key matches log different trace messages;
                            // either kind is returned.
                            if (byKey instanceof LegacyVariant) {
                                Logger.trace(TAG, strings[26] + VariantBase.formatKey(name) + strings[24]);
                            } else {
                                Logger.trace(TAG, strings[23] + VariantBase.formatKey(name) + strings[25]);
                            }
                        }

                        result = byKey;
                        return byKey;
                    }
                }
            }

        }
        finally {
            if (testId != null) {
                notifyTrackingListeners(testId);
            }
        }

        // Reached only when there is no state, so result is still null here.
        return result;
    }

    /**
     * Iterates the copy-on-write list without locking; listeners added during a dispatch are seen
     * only on the next call.
     */
    private void notifyTrackingListeners(long testId) {
        for (EventSink listener : trackingListeners) {
            listener.onTimestamp(testId);
        }
    }

    /**
     * Same lock-free iteration as notifyTrackingListeners, forwarding name, type and properties to
     * each listener.
     */
    private void notifyTrackingEvent(String name, EventData type, Map<String, Object> props) {
        for (EventSink listener : trackingListeners) {
            listener.onEvent(name, type, props);
        }
    }

    /**
     * Reads the state, both listener references and the test info under the lock. It returns early
     * when there is no state, the action is not an ExperimentConfig or the test id is missing from
     * it. When hasVariantBeenRun is true, the native layer and the tracker helper are told while
     * still locked. The session trace and both listener tasks are posted after the lock is
     * released.
     */
    private void notifyExperimentRun(Long testId, boolean hasVariantBeenRun) {
        Event experiment;
        ApptimizeTestInfo testInfo;
        Apptimize.OnExperimentRunListener experimentListener;
        Apptimize.OnTestRunListener testListener;

        synchronized (this) {
            ExperimentSnapshot state = getState();
            if (state == null) {
                return;
            }

            experimentListener = experimentRunListener;
            testListener = testRunListener;

            SerializedAction action = state.getSource().getAction();
            if (action instanceof ExperimentConfig) {
                experiment = ((ExperimentConfig) action).findFirst(testId);
                if (experiment == null) {
                    return;
                }
                testInfo = createTestInfo(experiment);

                // notify the native layer when the variant has been run
                if (hasVariantBeenRun) {
                    notifyNativeEnrollment(experiment);
                    Set<String> tagSet = new HashSet<String>();
                    tagSet.add(TrackerHelper.createKey(testInfo, false));
                    tagSet.add(TrackerHelper.createKey(testInfo, true));
                    // Two tags per test, built with the flag false and with it true, are handed to
                    // the tracker helper together.
                    trackerHelper.track(tagSet);
                }
            } else {
                return;
            }
        }

        if (experiment != null) {
            SessionTracker.track(strings[42] + hasVariantBeenRun + strings[41] + (experimentListener != null ? strings[39] : strings[40]) + " " + experiment.getTestId() + "" + experiment.getTestName() + "" + experiment.getVariantName());

            if (experimentListener != null) {
                DeviceInfo.postTask(new ExperimentRunNotifyTask(this, experimentListener, experiment, hasVariantBeenRun));
            }
        }

        if (testInfo != null && testListener != null) {
            DeviceInfo.postTask(new TestRunNotifier(this, testListener, testInfo, hasVariantBeenRun));
        }
    }

    /** Forgets the app's declarations of the named dynamic variable. */
    public void removeVariable(String name) {
        VariableStore.remove(name);
    }

    /**
     * Re-evaluates the enrollment of the test behind the given variable name.
     */
    public synchronized void updateTestEnrollment(String name) {
        if (shutdown) {
            return;
        }

        Logger.info(TAG, strings[72]);
        testInfoCache = null;
        instantUpdateCache = null;

        ExperimentSnapshot state = getState();
        if (state == null) {
            return;
        }

        Long key = state.getTestIdsByVariable().get(name);
        if (key == null) {
            return;
        }

        Event ex = findAssignment(key);
        if (ex == null) {
            return;
        }

        if (state.getVariantsByName().containsKey(name)) {

            // The boolean returned by record is passed to notifyExperimentRun as its run flag.
            boolean previouslyEnrolled = enrollmentStore.record(key, ex.getVariantIndex());
            notifyExperimentRun(key, previouslyEnrolled);
            if (!enrolledIds.add(key)) {
                return;
            }

            if (SessionTracker.sink != null) {
                SessionTracker.track(strings[71] + key + "" + ex.getTestName() + "" + ex.getVariantName());
            }

            metricsTracker.trackEnrollment(key);
            this.resultsTracker.addEnrollment(createSummary(key));
            recordEnrollment(key);
            persister.markDirty();
        }
    }

    /**
     * Prefers the engine's active source and falls back to the snapshot's source. Returns null
     * when neither gives a source or the action is not an ExperimentConfig.
     */
    Event findAssignment(long key) {
        ExperimentSource src = engine.getActiveSnapshot();
        if (src == null) {
            src = getState().getSource();
            if (src == null) {
                return null;
            }
        }
        SerializedAction action = src.getAction();
        if (!(action instanceof ExperimentConfig)) {
            return null;
        }
        ExperimentConfig config = (ExperimentConfig) action;

        return config.findFirst(key);
    }

    /**
     * A test with no assignment still gets a summary, with -1 for both cycle and variant index, so
     * reporting loops produce one summary for each enrolled id.
     */
    private EnrollmentSummary createSummary(long testId) {
        Event assign = findAssignment(testId);
        if (assign == null) {
            return new EnrollmentSummary(testId, -1L, -1L);
        } else {
            return new EnrollmentSummary(assign.getTestId(), assign.getCycle(), assign.getVariantIndex());
        }
    }

    /**
     * Stores the variant index under two test-tag attributes, one keyed by test id plus cycle and
     * one by test key plus cycle. Assignments with variant index -1 are skipped. Both tags are
     * written when either one is missing, and because updateAttributes ignores changes in the
     * test-tag namespace, these writes start no refresh.
     */
    private void recordEnrollment(long key) {
        Event assign = findAssignment(key);
        if (assign == null) {
            return;
        }
        if (assign.getVariantIndex() != -1) {
            String tag = "" + key + "" + assign.getCycle();
            String leveledTag = "" + assign.getTestKey() + "" + assign.getCycle();
            if (attributeStore.get(EventNames.TEST_TAGS, tag) == null || attributeStore.get(EventNames.TEST_TAGS, leveledTag) == null) {
                Logger.warn(TAG, strings[53] + tag + strings[54] + leveledTag + strings[52] + String.valueOf(assign.getVariantIndex()));
                setAttribute(EventNames.TEST_TAGS, tag, new Integer(assign.getVariantIndex()));
                setAttribute(EventNames.TEST_TAGS, leveledTag, new Integer(assign.getVariantIndex()));
            } else {
                Logger.warn(TAG, strings[51]);
            }
        }
    }

    /**
     * Counts the first sighting of a test id in each result set. A repeat re-notifies run
     * listeners with false when the engine still lists the id, and returns before the try, so
     * tracking listeners are not told. On a first sighting the metrics tracker records it in every
     * case. When the engine lists the id, a summary is added, the enrollment store records it,
     * listeners are notified and test tags are stored. The finally then reports the timestamp.
     */
    public void removeEnrollment(long testId) {
        if (shutdown) {
            FileLogger.logMessage(strings[34] + testId);
            return;
        }
        FileLogger.logMessage(strings[35] + testId);
        synchronized (this) {
            if (!enrolledIds.add(testId)) {
                FileLogger.logKeyValue(strings[32], testId);
                if (getEnrolledIds().contains(testId)) {
                    FileLogger.logKeyValue(strings[36], testId);
                    notifyExperimentRun(testId, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                metricsTracker.trackEnrollment(testId);
                if (getEnrolledIds().contains(testId)) {
                    FileLogger.logKeyValue(strings[33], testId);
                    this.resultsTracker.addEnrollment(createSummary(testId));
                    Event assignment = findAssignment(testId);
                    boolean previouslyEnrolled = false;
                    if (assignment != null) {
                        previouslyEnrolled = enrollmentStore.record(testId, assignment.getVariantIndex());
                    }
                    notifyExperimentRun(testId, previouslyEnrolled);
                    recordEnrollment(testId);
                }
                persister.markDirty();
            }
        }
        finally {
            notifyTrackingListeners(testId);
        }
    }

    /**
     * Uses addValue where setMetric uses setValue; the METRIC event carries the value in its
     * properties, and listeners hear of it while the lock is held.
     */
    public void recordMetric(String name, double value) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            metricsTracker.addValue(name, value);

            Map<String, Object> properties = new HashMap<>();
            properties.put(strings[50], value);
            resultsTracker.trackEvent(name, EventData.METRIC, properties);
            notifyTrackingEvent(name, EventData.METRIC, properties);
            persister.markDirty();
        }
    }

    /**
     * Counts one occurrence by adding 1.0 and reports a METRIC event with empty properties.
     */
    public void recordEvent(String name) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsTracker.addValue(name, 1.0);

            Map<String, Object> properties = new HashMap<>();
            resultsTracker.trackEvent(name, EventData.METRIC, properties);
            notifyTrackingEvent(name, EventData.METRIC, properties);
            persister.markDirty();
        }
    }

    /**
     * The session trace runs before the null check, so a null name is traced with a placeholder
     * and then throws. Listeners are notified before the lock is taken. PASSIVE and SILENT events
     * still reach the results tracker but add no metric; every other type adds 1.0 under its V3
     * prefix joined to the key from buildEventKey.
     */
    public void recordTrackingEvent(String name, EventData type, Map<String, Object> props) {
        if (shutdown) {
            return;
        }

        if (SessionTracker.sink != null) {
            SessionTracker.track(strings[66] + type + strings[64] + ((name != null) ? name : strings[65]) + "");
        }

        if (name == null) {
            throw new NullPointerException(strings[67]);
        }

        notifyTrackingEvent(name, type, props);

        synchronized (this) {
            if (type != EventData.PASSIVE && type != EventData.SILENT) {
                metricsTracker.addValue(type.getV3Prefix() + buildEventKey(name, type, props), 1.0);
            }
            resultsTracker.trackEvent(name, type, props);
            persister.markDirty();
        }
    }

    /**
     * Non-keyed types use the event name as is. KEYED and KEYED_DETAIL keys are assembled from
     * property values: a leading value, then at most one of two alternative values chosen by
     * comparing a property against a fixed string, then a trailing value. A separator is added
     * only when something already precedes. properties must be non-null for keyed types.
     */
    private static String buildEventKey(String eventName, EventData eventData, Map<String, Object> properties) {
        if (eventData == EventData.KEYED || eventData == EventData.KEYED_DETAIL) {
            String key = "";

            if (properties.containsKey(strings[22])) {
                key += properties.get(strings[19]);
            }

            if (strings[20].equals(properties.get(strings[8]))) {
                if (properties.containsKey(strings[15])) {
                    if (key.length() > 0) {
                        key += strings[12];
                    }

                    key += properties.get(strings[17]);
                }
            } else if (strings[13].equals(properties.get(strings[16]))) {
                if (properties.containsKey(strings[10])) {
                    if (key.length() > 0) {
                        key += strings[9];
                    }

                    key += properties.get(strings[7]);
                }
            }

            if (properties.containsKey(strings[18])) {
                if (key.length() > 0) {
                    key += strings[14];
                    key += properties.get(strings[21]);
                    key += "";
                } else {
                    key += properties.get(strings[11]);
                }
            }

            return key;
        }
        return eventName;
    }

    /**
     * Unlike the other recording methods, this touches no metrics and notifies no tracking
     * listeners.
     */
    public void logEventData(String eventName, Map<String, Object> properties) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            resultsTracker.logEvent(eventName, properties);
            persister.markDirty();
        }
    }

    /**
     * Same effect as recordEvent, except that tracking listeners are notified before the lock is
     * taken.
     */
    public void trackCountedEvent(String name) {
        if (shutdown) {
            return;
        }
        Map<String, Object> properties = new HashMap<>();

        notifyTrackingEvent(name, EventData.METRIC, properties);

        synchronized (this) {
            metricsTracker.addValue(name, 1.0);
            resultsTracker.trackEvent(name, EventData.METRIC, properties);
            persister.markDirty();
        }
    }


    /**
     * Replaces the metric's value through setValue and reports the same METRIC event shape as
     * recordMetric.
     */
    public void setMetric(String name, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsTracker.setValue(name, value);

            Map<String, Object> properties = new HashMap<>();
            properties.put(strings[37], value);
            resultsTracker.trackEvent(name, EventData.METRIC, properties);
            notifyTrackingEvent(name, EventData.METRIC, properties);
            persister.markDirty();
        }
    }

    /**
     * Uploads the pending results immediately.
     */
    public void sendPendingData() {
        if (shutdown) {
            return;
        }

        ExperimentSource config;
        MetricsSnapshot snapshot;
        List results;
        Map<String, Object> predefined;
        Map<String, Object> custom;
        long realTime;
        List<String> eventNames;
        synchronized (this) {
            config = engine.getActiveSnapshot();
            if (config == null) {
                Logger.fine(TAG, strings[69]);
                return;
            }

            snapshot = metricsTracker.snapshot();
            predefined = attributeStore.getPredefined();
            custom = attributeStore.getUserAttributes();
            realTime = metricsTracker.getPersistedTime();
            results = resultsTracker.getPending();
            eventNames = config.getAction().getNames();
            if (eventNames == null || eventNames.size() == 0) {
                Logger.fine(TAG, strings[70]);
                return;
            }
        }
        final HttpURLConnection connection = persister.upload(
                eventNames,
                config,
                snapshot,
                predefined,
                custom,
                realTime,
                results,
                getState());

        if (connection != null) {
            metricsTracker.commit(snapshot);
            resultsTracker.onUploaded(results, connection);
        }

    }

    /**
     * Sets the flag first so concurrent callers checking it return early, then shuts down the
     * results tracker, metrics tracker and persister in that order; nothing in this class sets the
     * flag back.
     */
    public synchronized void shutdown() {
        shutdown = true;
        resultsTracker.shutdown();
        metricsTracker.shutdown();
        persister.shutdown();
    }

    /**
     * Returns a new empty list after shutdown or when the engine has no snapshot; otherwise it
     * returns the snapshot's list itself.
     */
    public synchronized List<ExperimentRecord> getPendingEvents() {
        if (shutdown) {
            return new ArrayList<>();
        }

        ExperimentSnapshot snapshot = engine.getSnapshot();
        if (snapshot == null) {
            return new ArrayList<>();
        }

        return snapshot.getExperiments();
    }

    public synchronized ExperimentSource getCurrentState() {
        return engine.getActiveSnapshot();
    }

    /**
     * Writes into the predefined namespace through the same change-and-refresh path as
     * updateAttributes.
     */
    public synchronized void setAttributes(Map<String, Object> attributes) {
        updateAttributes(EventNames.PREDEFINED, attributes);
    }

    public synchronized Object getAttribute(EventNames type, String key) {
        return attributeStore.get(type, key);
    }

    /**
     * Wraps the single key and value in a SetAttributeTask, which is passed where a map is
     * expected.
     */
    public synchronized void setAttribute(EventNames type, String key, Object value) {
        updateAttributes(type, new SetAttributeTask(this, key, value));
    }

    /**
     * A change triggers a refresh through notifyStateChanged, except in the test-tag namespace
     * that recordEnrollment writes. An update that changes nothing does nothing more.
     */
    public synchronized void updateAttributes(EventNames type, Map<String, Object> attributes) {
        if (shutdown) {
            return;
        }
        boolean changed = attributeStore.update(type, attributes);
        if (changed) {
            if(type != EventNames.TEST_TAGS){
                notifyStateChanged(strings[77]);
            }
        }
    }

    public synchronized void updateAttributeType(EventNames type) {
        updateAttributeTypes(Arrays.asList(type));
    }

    /**
     * Resets each namespace, then asks for a single refresh, even when the list is empty.
     */
    public synchronized void updateAttributeTypes(List<EventNames> types) {
        if (shutdown) {
            return;
        }
        for (EventNames type : types) {
            attributeStore.reset(type);
        }
        notifyStateChanged(strings[6]);
    }

    /**
     * Refreshes with empty attribute maps only while an ExperimentConfig is active; the key is
     * passed to the DebugLogTask that runs on completion.
     */
    private synchronized void notifyStateChanged(String key) {
        ExperimentSource src = engine.getActiveSnapshot();
        if (src == null || !(src.getAction() instanceof ExperimentConfig)) {
            return;
        }
        refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new DebugLogTask(this, key));
    }

    /**
     * Looks up a class and two static methods by name, one taking a String and a Map and one
     * taking a String and a String[]. A missing class is logged at debug level and leaves both
     * fields null. If the second lookup fails, the first field may already be set, and the double
     * null check in notifyNativeEnrollment covers that case.
     */
    private synchronized void loadNativeMethods() {
        try {
            Class<?> clazz = Class.forName(strings[5]);
            nativeSetMethod = clazz.getDeclaredMethod(strings[0], String.class, Map.class);
            nativeSetArrayMethod = clazz.getDeclaredMethod(strings[4], String.class, String[].class);
            Logger.debug(TAG, strings[2]);
        } catch (ClassNotFoundException e) {
            Logger.debug(TAG, strings[3]);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[1]);
        }
    }

    /**
     * Sends the native layer a map that describes this assignment under a fixed key. It then
     * sends, under the same key, the name-plus-variant strings of every participated test in
     * getTestInfoMap. Reflection failures are logged and not rethrown, so an error in the second
     * call leaves the first call's effect in place.
     */
    public synchronized void notifyNativeEnrollment(Event assignment) {
        if (nativeSetMethod != null && nativeSetArrayMethod != null && callListenersEnabled) {
            try {
                String key = strings[44];
                String testName = assignment.getTestName();
                String variantName = assignment.getVariantName();
                Map<String, Object> testMap = new HashMap<>();
                testMap.put(strings[46], assignment.getTestName());
                testMap.put(strings[45], assignment.getVariantName());
                testMap.put(strings[47], testName + "" + variantName);

                nativeSetMethod.invoke(null, key, testMap);

                Map<String, ApptimizeTestInfo> testsInfo = getTestInfoMap();
                List<String> userParticipatedTestNames = new ArrayList<>();
                for (String name : testsInfo.keySet()) {
                    ApptimizeTestInfo testInfo = testsInfo.get(name);
                    if (testInfo.userHasParticipated()) {
                        userParticipatedTestNames.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                    }
                }
                nativeSetArrayMethod.invoke(null, key, userParticipatedTestNames.toArray(new String[userParticipatedTestNames.size()]));
            } catch (IllegalAccessException e) {
                Logger.error(TAG, strings[49]);
            } catch (InvocationTargetException e) {
                Logger.error(TAG, strings[48]);
            }
        }
    }

    /**
     * The reset time and enrollment date become Dates only when present, so either can be null.
     * The level uid is read with the same id-plus-cycle tag that recordEnrollment writes, must be
     * an Integer when present, and is 0 when missing.
     */
    private ApptimizeTestInfo createTestInfo(Event ex) {
        Long testId = ex.getTestId();
        Date lastResetTime = (ex.getLastResetTime() == null) ? null : new Date(ex.getLastResetTime());
        Map<Long, Long> enrollmentDates = enrollmentStore.getEnrollmentDates();
        Date enrollmentDate = (enrollmentDates.containsKey(testId)) ? new Date(enrollmentDates.get(testId)) : null;
        String tag = "" + testId + "" + ex.getCycle();
        Integer storedLevelUid = (Integer) attributeStore.get(EventNames.TEST_TAGS, tag);
        if (storedLevelUid == null) {
            storedLevelUid = 0;
        }

        return new ApptimizeTestInfo(
                ex.getTestName(),
                ex.getTestKey(),
                ex.getVariantId(),
                ex.getVariantName(),
                testId,
                lastResetTime,
                enrollmentDate,
                enrollmentStore.hasParticipated(testId),
                ex.getCycle(),
                ex.getVariantIndex(),
                storedLevelUid,
                getUserId(),
                getEnvironmentKey()
        );
    }

    /**
     * Builds one entry for each enrolled id found in the active config, keyed by test name, so two
     * tests with the same name keep the later one. Empty maps for a missing source or a non-config
     * action are not cached, so the next call tries again; ids missing from the config are logged
     * and skipped.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfoMap() {
        if (testInfoCache != null) {
            Logger.info(TAG, strings[63]);
            return testInfoCache;
        }

        Map<String, ApptimizeTestInfo> enrollments = new HashMap<>();

        ExperimentSource source = engine.getActiveSnapshot();
        if (source == null) {
            return Collections.unmodifiableMap(enrollments);
        }

        SerializedAction action = source.getAction();
        if (!(action instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(enrollments);
        }
        ExperimentConfig experiments = (ExperimentConfig) action;
        for (Long testId : getEnrolledIds()) {
            Event ex = experiments.findFirst(testId);
            if (ex == null) {
                Logger.error(TAG, strings[60] + testId + strings[62]);
                continue;
            }

            ApptimizeTestInfo testInfo = createTestInfo(ex);
            enrollments.put(ex.getTestName(), testInfo);
        }

        Logger.info(TAG, strings[61]);

        testInfoCache = Collections.unmodifiableMap(enrollments);
        return testInfoCache;
    }

    /**
     * For each condition group, takes the first live variant and adds one entry keyed by the group
     * name. A variant is live if it is a Variant among the snapshot's key-mapped variants, or a
     * RolloutVariant whose key is in the experiment list. The type is INSTANT_UPDATE when the
     * group says so and WINNER otherwise. Empty maps for a missing source, snapshot or config are
     * not cached.
     */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfoMap() {
        if (instantUpdateCache != null) {
            Logger.info(TAG, strings[78]);
            return instantUpdateCache;
        }

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdates = new HashMap<>();

        ExperimentSource source = engine.getActiveSnapshot();
        if (source == null) {
            return Collections.unmodifiableMap(instantUpdates);
        }

        ExperimentSnapshot state = engine.getSnapshot();
        if (state == null) {
            return Collections.unmodifiableMap(instantUpdates);
        }

        SerializedAction action = source.getAction();
        if (!(action instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(instantUpdates);
        }

        ExperimentConfig experiments = (ExperimentConfig) action;
        Collection<Variant> variants = state.getVariantsByKey().values();
        List<ExperimentRecord> enrollmentList = state.getExperiments();

        for (ExperimentGroup e : experiments.getConditions()) {
            List<VariantBase> variantList = e.getVariantList();
            if (variantList == null) {
                continue;
            }

            for (VariantBase base : variantList) {
                if ((base instanceof Variant && variants.contains(base))
                        || (base instanceof RolloutVariant && enrollmentList.contains(((RolloutVariant) base).getKey()))) {
                    ResultType resultType;
                    String tag = e.getName();
                    if (e.isInstantUpdate()) {
                        resultType = ResultType.INSTANT_UPDATE;
                    } else {
                        resultType = ResultType.WINNER;
                    }

                    Object instantUpdateValue = null;
                    String instantUpdateExerciseName = null;
                    if (e.isInstantUpdate()) {
                        instantUpdateValue = e.getInstantUpdateValue();
                        instantUpdateExerciseName = e.getName();
                    }

                    Object winnerValue = null;
                    String winnerExerciseName = null;
                    if (e.isWinner()) {
                        winnerValue = e.getWinnerValue();
                        winnerExerciseName = e.getName();
                    }

                    ApptimizeInstantUpdateOrWinnerInfo instantUpdateInfo = new ApptimizeInstantUpdateOrWinnerInfo(
                            resultType,
                            instantUpdateValue,
                            instantUpdateExerciseName,
                            winnerValue,
                            winnerExerciseName,
                            e.getCount(),
                            e.getMeta(),
                            getUserId(),
                            getEnvironmentKey()
                    );

                    instantUpdates.put(tag, instantUpdateInfo);
                    // one entry per group is enough
                    break;
                }
            }
        }

        Logger.info(TAG, strings[79]);

        instantUpdateCache = Collections.unmodifiableMap(instantUpdates);
        return instantUpdateCache;
    }

    /**
     * Built fresh on every call and never cached; each collected result gets one read-only detail
     * map keyed by test id, so a repeated id keeps the last one.
     */
    public synchronized Map<Long, Map<String, Object>> getTestDetails() {
        Map<Long, Map<String, Object>> enrollments = new HashMap<>();

        ExperimentSource source = engine.getActiveSnapshot();
        if (source == null) {
            return Collections.unmodifiableMap(enrollments);
        }

        SerializedAction action = source.getAction();
        if (!(action instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(enrollments);
        }

        ExperimentConfig experiments = (ExperimentConfig) action;
        List<Event> exRecords = experiments.collectResults();
        for (Event ex : exRecords) {
            Map<String, Object> details = new HashMap<>();
            details.put(strings[73], ex.getTestId());
            details.put(strings[75], ex.getVariantName());
            details.put(strings[76], ex.getTestKey());
            details.put(strings[74], ex.getTestName());

            enrollments.put(ex.getTestId(), Collections.unmodifiableMap(details));
        }

        return Collections.unmodifiableMap(enrollments);
    }

    /**
     * Does nothing when the id is unchanged, and Objects.equals treats two nulls as equal.
     * Otherwise the order matters: unenrollment notices go out from the old snapshot before the id
     * changes. Next the results tracker and engine get the new id and the id upload is submitted.
     * The user-scoped namespaces are then reset, which refreshes, and last a diff from a null old
     * state runs on the engine's snapshot.
     */
    public synchronized void setUserId(String userId) {
        if (!java.util.Objects.equals(this.userId, userId)) {
            unenrollOnUserChange(engine.getSnapshot());
            this.userId = userId;
            resultsTracker.setUserId(userId);
            engine.setUserId(userId);
            ExecutorHolder.backgroundExecutor.submit(new SendUserIdTask(Apptimize.uploader, userId, sdkConfig, null));

            final EventNames[] namespaces = new EventNames[]{
                    EventNames.PREDEFINED,
                    EventNames.USER_PROFILE,
                    EventNames.USER_SESSION,
                    EventNames.USER_HISTORY,
                    EventNames.USER_STATE
            };

            updateAttributeTypes(Arrays.asList(namespaces));

            handleStateChange(null, engine.getSnapshot());
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }

    public String getInstallId() {
        return sessionHolder.getDeviceId();
    }

    /**
     * Falls back to the install id from the session holder when no user id is set.
     */
    public synchronized String getUserKey() {
        return userId != null ? userId : getInstallId();
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        this.testRunListener = listener;
    }

    public synchronized void setEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.enrollmentChangedListener = listener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    /**
     * The engine's cached enrolled ids; the reporting loops, getTestInfoMap and removeEnrollment's
     * checks all read this set.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return engine.getCachedKeys();
    }

    public synchronized AttributeProvider getAttributeProvider() {
        return attributeProvider;
    }

    public synchronized ExperimentSnapshot getState() {
        return engine.getSnapshot();
    }

    /**
     * Wrapped read-only here, whereas getDeviceAttributes and getAttributesFor return the store's
     * maps without a wrapper.
     */
    public synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(attributeStore.getUserAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return attributeStore.getDeviceAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(EntryFilter filter) {
        return attributeStore.filter(filter);
    }

    public synchronized Map<String, Object> getAttributeMap(EventNames type) {
        return attributeStore.getByType(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getUserGroups() {
        return Collections.unmodifiableMap(userGroups.getGroups());
    }

    public synchronized List<Map<String, Object>> getCustomAttributes() {
        return Collections.unmodifiableList(dataProvider.getAll());
    }

    /**
     * Static helper that reads a namespace from whatever store is passed in, without touching this
     * instance.
     */
    public static Map<String, Object> readAttributes(AttributeStore attributeStore, EventNames eventType) {
        return attributeStore.getByType(eventType);
    }

}
