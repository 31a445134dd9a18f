/*
 * Holds the SDK's process-wide static state together with the setup routine that fills it. setup
 * is synchronized and runs only once; it wires parts in a fixed order. The order is: session and
 * environment; server settings, API client and storage; the image cache and store; poller and
 * uploader; runtime and managers; activity lifecycle and view tracking; rollout, native hooks and
 * the lifecycle host. Last, it starts polling and the startup wait. Other parts read the static
 * fields afterwards, and disable and notifyCacheEnabled do nothing until setup has set the fields
 * they use.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's public face: listener interfaces, enums and the shared state its parts read (set up by the start). */
public class Apptimize {
    /**
     * Non-null after the first setup; every later setup call returns it unchanged and ignores its
     * own arguments.
     */
    static ApptimizeManager2 instance;
    static AppSession environment;
    static CountDownLatch metadataLatch = new CountDownLatch(1);
    static SessionCache sessionCache;
    static PollScheduler poller;
    static EventUploader uploader;
    static ViewChangeTracker views;
    static ImageCache images;
    /**
     * setup dereferences this right after ManagerInitTask runs with it, so that task has to leave
     * a host in it.
     */
    static final AtomicReference<LifecycleHost> lifecycleHost = new AtomicReference<>();
    static String simpleName = Apptimize.class.getSimpleName();
    static String tag = simpleName;
    static int controlFlag;
    static int branchFlag;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason { CUSTOMER_USER_ID_CHANGED, OTHER }

    public enum IsFirstTestRun { YES, NO }

    /**
     * Starts the SDK; the app's Application calls it once from onCreate with its app key and the
     * options that name the servers.
     */
    public static synchronized ApptimizeManager2 setup(Context context, String appKey, ApptimizeOptions options) {
        if (instance != null) {
            return instance;
        }
        // The cast assumes the application context is an Application; any other context throws
        // ClassCastException.
        Application app = (Application) context.getApplicationContext();
        // The private directory holds the pending, source, enrollments and local files created
        // below.
        File dir = app.getDir(simpleName, Context.MODE_PRIVATE);
        AppSession session = new AppSession();
        // Each process start gets a fresh random UUID as its session id.
        session.init(app, new SessionHolder(UUID.randomUUID().toString(), DeviceInfo.readStoredValue(app, session)), false);
        environment = session;
        sessionCache = new SessionCache(app, session, true, false);
        FileLogger.init(session, app);

        Settings settings = new Settings(options.getServerUrl());
        ConnectivityChecker connectivity = new ConnectivityChecker(app);
        ConfigApiClient api = new ConfigApiClient(settings, new Random(), new DeviceProperties(DeviceInfo.getSdkVersion()),
                appKey, session, connectivity);
        // Uploads resolve against the same server settings as the config and batch paths.
        Persister persister = new Persister(new StorageProvider(new File(dir, "pending")), api, settings.resolve("/upload"));
        StorageProvider sourceFile = new StorageProvider(new File(dir, "source"));
        images = new ImageCache(app, new Scheduler(), ExecutorHolder.executor, connectivity, session);
        ApptimizeStore store = new ApptimizeStore(new SourceStore(sourceFile, session, false), new ResultsTracker(),
                Collections::emptyList, new MetricsTracker(), new AttributeStore(), new FeatureFlagStore(),
                new LogTags2(new ResourceStore(), ExecutorHolder.executor, api),
                new EnrollmentStore(new StorageProvider(new File(dir, "enrollments"))), null, null, null, null,
                HashMap::new, appKey, appKey, null, new HashMap<>(), new HashMap<>(), sourceFile,
                new StorageProvider(new File(dir, "local")), (ExtraProvider) images.createAdapter(), persister, app, session,
                new RemoteSession(), false, true, true);

        // The only poll target is the config path under the server URL; poll results go to the
        // store's assignment callback.
        PollScheduler poller = new PollScheduler(session, api, Collections.singletonList(settings.resolve("/config")),
                60000, sessionCache, store::processAssignmentWithCallback);
        // Attached before poller.start() below, so the first poll round already has it.
        poller.guids = new GuidManager(appKey, api, store);
        Apptimize.poller = poller;
        uploader = new BatchUploader(new DatabaseHelper(app), session, api, settings.resolve("/batch"));
        // When the options give no editor URL, the runtime uses the server URL instead.
        ApptimizeRuntime runtime = new ApptimizeRuntime(appKey, store.getInstallId(), DeviceInfo.getSdkVersion(),
                options.getEditorUrl() != null ? options.getEditorUrl() : options.getServerUrl(), settings, store,
                poller::refresh, session, false);
        AnalyticsReporter.setSink(runtime.client);
        ApptimizeManager manager = new ApptimizeManager(session);
        // The back-link is set before manager.start, so the session can reach the manager from
        // then on.
        session.manager = manager;
        PersistentStore storage = new PersistentStore(persister::persist);
        instance = new ApptimizeManager2(store, runtime, session, app, appKey, storage, storage, options, new Properties(), true);
        instance.initializeStorage();
        manager.start(app);
        WebBridge.connect(manager);

        // The constructor registers for activity callbacks, so creating the tracker is enough to
        // start counting.
        ActivityLifecycleTracker lifecycle = new ActivityLifecycleTracker(app);
        store.attachHandler(lifecycle);
        Host host = new Host(runtime, new Scheduler(), images);
        runtime.setHandler(host);
        // The host is a lifecycle listener, so it gets the foreground and background
        // notifications.
        lifecycle.handle(host);
        ViewBindingRegistry bindings = new ViewBindingRegistry();
        TrackingController tracking = new TrackingController();
        views = new ViewChangeTracker(new NodeFactory(bindings, new Scheduler(), new ValueReceiver(tracking)), store);
        ViewBindings.bindLinearLayout(bindings);
        ScrollViewRegistrar.register(bindings);
        app.registerActivityLifecycleCallbacks(views);
        store.addExperimentsProcessedListener(views);
        // the rollout level first (the native engine reads it), then the engine, then the lifecycle hooks that need it
        RolloutManager.initialize(app, appKey, new RolloutCriteria() {
            @Override
            public boolean bypassesSampling() {
                return false;
            }

            @Override
            public boolean allowsEnabled() {
                return true;
            }
        });
        // initNative is found by name through reflection; get() throws NoSuchElementException if
        // HookEngine declares no such method.
        Method initNative = Arrays.stream(HookEngine.class.getDeclaredMethods())
                .filter(m -> m.getName().equals("initNative")).findFirst().get();
        new NativeInitTask(new LongArgs(), initNative, 0, 0, 0, 0, 0, 0, null, null, null, null,
                app.getApplicationInfo().targetSdkVersion, new UnsafeOffsets(), false).run();
        new ManagerInitTask(app, context, lifecycleHost).run();
        // This depends on ManagerInitTask having filled lifecycleHost on the line above.
        lifecycleHost.get().hooks.addListener(new ActivityViewListener(tracking));
        new InitSequenceTask(new EventTracker(store, app.getClassLoader())).run();
        // Polling starts only after the store, runtime and lifecycle parts it feeds are wired.
        poller.start();
        new ScheduleLogTask().run();
        // The editor connection is opened only when the options name an editor URL.
        if (options.getEditorUrl() != null) {
            runtime.registerObserver(lifecycle);
            runtime.client.connect();
        }
        // The startup task receives the options, including the metadata timeout, and a prepared
        // timeout exception.
        new StartupTask(options, new java.util.concurrent.TimeoutException("experiment metadata not yet received")).run();
        return instance;
    }

    /** Stops the SDK: the store stops recording and uploading. */
    public static void disable() {
        // The field is read once into a local, so the null check and the call see the same
        // manager.
        ApptimizeManager2 manager = instance;
        if (manager != null) {
            manager.getStore().shutdown();
        }
    }

    static void logMessage(String message) {
        Logger.info(simpleName, message);
    }

    /** The session cache became enabled: send its pending session events. */
    static void notifyCacheEnabled() {
        // Does nothing before setup has set both the cache and the environment.
        if (sessionCache != null && environment != null) {
            sessionCache.flushEvents(environment);
        }
    }
}
