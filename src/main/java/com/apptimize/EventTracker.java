package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hooks the event and user-property calls of third-party analytics SDKs in the app (through
 * ReflectionGate) and turns them into Apptimize events and attributes. Each init step hooks one SDK.
 */
class EventTracker {
    static final String TAG = EventTracker.class.getSimpleName();
    // opaque control flags; they stay false
    static boolean earlyExit;
    static boolean flag;

    // hooked class and method names, extra keys and event names: hidden strings, blank here
    private static final String[] names = new String[26];

    static {
        Arrays.fill(names, "");
    }

    final Dispatcher dispatcher;
    final Map<Object, Map> cachedProperties = Collections.synchronizedMap(new WeakHashMap<Object, Map>());
    private final ClassLoader classLoader;

    EventTracker(ApptimizeStore store, ClassLoader classLoader) {
        this.dispatcher = new Dispatcher(store);
        this.classLoader = classLoader;
    }

    /** Sends events and user properties to the store. */
    static class Dispatcher {
        private final ApptimizeStore store;

        Dispatcher(ApptimizeStore store) {
            this.store = store;
        }

        void track(String event, EventData source, Map<String, Object> attrs) {
            if (event != null) {
                store.recordTrackingEvent(event, source, attrs);
            }
        }

        void track(PropertyKind kind, Map<String, Object> attrs) {
            store.updateAttributes(kind.namespace, attrs);
        }

        void track(PropertyKind kind, String key, String value) {
            store.setAttribute(kind.namespace, key, value);
        }

        void flush(PropertyKind kind) {
            store.updateAttributeType(kind.namespace);
        }
    }

    /** The name of an event sent with cached properties: its name entry, else the sender's class. */
    String resolveEventName(Object target, Map attrs) {
        Object name = attrs.get(names[25]);
        return name != null ? String.valueOf(name) : target.getClass().getSimpleName();
    }

    // Hooks the method names[i + 1] with the given argument count of the class names[i], if the app has it.
    private void hook(int i, int arity, CallbackBase callback) {
        try {
            for (Class<?> c = Class.forName(names[i], false, classLoader); c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(names[i + 1]) && method.getParameterTypes().length == arity) {
                        ReflectionGate.addHookIfAbsent(method, callback);
                        return;
                    }
                }
            }
            Logger.debug(TAG, "no method to hook: " + names[i] + "." + names[i + 1]);
        } catch (ClassNotFoundException e) {
            Logger.verbose(TAG, "not in the app: " + names[i]);
        }
    }

    void prepare() {
        hook(0, 2, new BundleEventForwarder(this, EventData.DEFAULT));
    }

    void restoreState() {
        hook(2, 2, new IgnoredValueForwarder(this));
    }

    void loadStoredData() {
        hook(4, 2, new JsonEventForwarder(this, EventData.DEFAULT));
    }

    void applyDefaults() {
        hook(6, 1, new FieldJsonHandler(this));
    }

    void configureTracking() {
        hook(8, 2, new EventMapForwarder(this, EventData.DEFAULT));
        hook(10, 2, new KeyedValueForwarder(this, names[22], EventData.DEFAULT));
    }

    void registerReceivers() {
        hook(12, 3, new PropertyMapForwarder(this, names[23], EventData.DEFAULT));
    }

    void startListening() {
        hook(14, 2, new MethodSourceForwarder(this, names[14]));
    }

    void scheduleWork() {
        hook(16, 1, new ObjectJsonForwarder(this, EventData.DEFAULT));
    }

    void notifyStarted() {
        hook(18, 1, new PropertyCacheForwarder(this, cachedProperties, EventData.DEFAULT));
    }

    void completeSetup() {
        hook(20, 2, new StandardEventForwarder(this, new String[]{names[24]}, names[21], EventData.DEFAULT));
    }
}
