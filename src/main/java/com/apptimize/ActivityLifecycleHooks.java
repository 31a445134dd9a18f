/*
 * Installs method hooks on activity classes loaded by name through ReflectionGate, and passes the
 * intercepted lifecycle and view-creation events to registered ActivityListener objects. The
 * constructor loads each candidate class and calls registerHooks, which wires four handlers that
 * each hold this instance. hookCreateView adds a fifth hook later, for each concrete activity
 * class. Because the handlers hold this instance, they can reach the package-private dispatch
 * methods, which walk the shared copy-on-write listener list. Lookup failures are logged, and
 * warnOnce adds one general warning per instance.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hooks activity lifecycle methods and forwards the calls to the registered
 * listeners.
 */
public class ActivityLifecycleHooks {

    /**
     * The list is created before the initialization check, so an instance built while
     * ReflectionGate is not ready still accepts listeners and dispatches without failing on a null
     * list; it simply has no hooks installed.
     */
    public ActivityLifecycleHooks(final ClassLoader classLoader) {
        listeners = new CopyOnWriteArrayList<ActivityListener>();
        if (!ReflectionGate.isInitialized()) {
            Logger.info(TAG, String.format(messages[2]));
            return;
        }
        String[] names = new String[] {
                messages[4],
                messages[5],
        };

        // Set by the first class that loads, even if registerHooks then logged a missing method,
        // because that failure is caught inside it. After that, later load failures are ignored
        // silently; failures before it still warn and log each name.
        boolean found = false;
        for (String name : names) {
            try {
                Class<?> targetClass = classLoader.loadClass(name);
                registerHooks(targetClass);
                found = true;    // At least one registered is adequate.
            } catch (final ClassNotFoundException e) {
                // A missing class whose name equals messages[6] never triggers the warning or the
                // debug log, even when nothing has loaded yet.
                if (!found && !name.equals(messages[6])) {
                    warnOnce();

                    // List all attempts if none succeed.
                    Logger.debug(TAG, messages[3] + name, e);
                }
            }
        }
    }

    /**
     * The first hook uses addHookOnce and the rest use addHookIfAbsent. If any method lookup
     * throws, the hooks after it in this sequence are not added, while the earlier ones stay
     * installed.
     */
    private void registerHooks(final Class<?> activityClass) {
        try {
            ReflectionGate.addHookOnce(
                    MethodFinder.findMethod(activityClass, messages[9], Activity.class),
                    new ActivityLifecycleHandler(this));
            ReflectionGate.addHookIfAbsent(
                    MethodFinder.findMethod(activityClass, messages[8]),
                    new ActivityCallbackHandler(this));
            ReflectionGate.addHookIfAbsent(
                    MethodFinder.findMethod(activityClass, messages[7]),
                    new IoPassthroughHandler(this));
            ReflectionGate.addHookIfAbsent(
                    MethodFinder.findMethod(activityClass, messages[10]),
                    new ActivityEventHandler(this));
        } catch (final NoSuchMethodException e) {
            warnOnce();
            Logger.warn(TAG, messages[11], e);
        }
    }

    /**
     * Looks up the method taking (LayoutInflater, ViewGroup, Bundle) on the activity's runtime
     * class, so each concrete activity subclass is hooked separately. activity must be non-null
     * because getClass is called on it.
     */
    final void hookCreateView(final Object activity) {
        try {
            ReflectionGate.addHookIfAbsent(
                    MethodFinder.findMethod(activity.getClass(),
                            messages[1],
                            LayoutInflater.class, ViewGroup.class, Bundle.class),
                    new ViewCreationHandler(this));
        } catch (final NoSuchMethodException e) {
            warnOnce();
            Logger.warn(TAG, messages[0], e);
        }
    }

    /**
     * Emits the general warning at most once per instance, whichever lookup fails first; the
     * caller's own log line still follows each failure.
     */
    private void warnOnce() {
        if (!warned) {
            Logger.warnMessage(TAG, messages[12]);
            warned = true;
        }
    }

    /**
     * Each dispatch method iterates a snapshot of the copy-on-write list, so a listener added
     * during a dispatch is first called on the next event. An exception from one listener stops
     * the remaining listeners for that event.
     */
    void dispatchActivityCreated(final Object activity, final Activity activityCompat) {
        for (final ActivityListener listener : listeners) {
            listener.onActivityCreated(activity, activityCompat);
        }
    }

    void dispatchActivityDestroyed(final Object activity) {
        for (final ActivityListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
    }

    final void dispatchActivityResumed(final Object activity) {
        for (final ActivityListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    final void dispatchActivityPaused(final Object activity) {
        for (final ActivityListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    void dispatchViewCreated(final Object activity, final View view) {
        for (final ActivityListener listener : listeners) {
            listener.onViewCreated(activity, view);
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice per event.
     */
    public void addListener(final ActivityListener listener) {
        listeners.add(listener);
    }

    private boolean warned;
    private List<ActivityListener> listeners;

    /**
     * Entries are read by position throughout the class, so their order must not change.
     */
    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    static final String TAG = ActivityLifecycleHooks.class.getSimpleName();

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(final String encoded) {
        // Each character is XORed with the key chosen by its index modulo 5, so index 7 uses the
        // index-2 key. XOR is its own inverse, so passing the result through again restores the
        // input. Interning lets equal results share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
