/*
 * Checks how activity lifecycle and hooked methods reach the SDK. A Robolectric activity moving to
 * the front and back changes the store's active count, which is read back from the store's log,
 * and queues one view event. Lifecycle hooks installed by hand on Part route reflective calls made
 * through HookEngine to the listeners registered with the hooks. Further checks cover what
 * HookEngine does when no hook exists, when a hook throws, and while a reflection session is open.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Activity lifecycle drives the store's foreground count; hooked fragment calls reach the hooks' listeners. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /** A fragment-like part of an activity, as the lifecycle hooks see it. */
    public static class Part {
        /**
         * The view that onCreateView and getView return; each test sets it before making calls.
         */
        View view;

        public void onAttach(Activity activity) {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onDestroy() {
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
            return view;
        }

        public View getView() {
            return view;
        }

        /**
         * Returns the view's earlier tag and then sets the new one, so a test can tell the
         * method's own result apart from its side effect.
         */
        public String swap(String value) {
            String old = view == null ? null : (String) view.getTag();
            view.setTag(value);
            return old;
        }

        /**
         * Returns its count unchanged, so a test can check what a hook receives for a primitive
         * long and a string argument.
         */
        public long skip(long count, String why) {
            return count;
        }
    }

    /** What adjustActiveCount logs: each change and the count after it. */
    private static String counts() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ApptimizeStore.class.getSimpleName())) {
            // Only messages that are whole, possibly negative, integers are kept; "1 1 -1 0" reads
            // as a change of +1 leaving 1, then a change of -1 leaving 0.
            if (item.msg.matches("-?[0-9]+")) {
                out.append(item.msg).append(' ');
            }
        }
        return out.toString().trim();
    }

    /**
     * Counts the store's pending tracked results whose type is view.
     */
    private static long views(ApptimizeStore store) {
        return store.resultsTracker.getPending().stream().filter(e -> "view".equals(e.get("type"))).count();
    }

    @Test
    public void foregroundAndBackgroundDriveTheActiveCount() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ApptimizeStore store = sdk.store();
            // With no activity in front, queuing an attribute set adds no view event.
            store.queueEvents(Collections.singletonList(new AttributeSet(Collections.<String, Object>singletonMap("k", "v"))));
            assertEquals(0, views(store));
            // Clears the log so counts() sees only the changes this activity causes.
            ShadowLog.clear();
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            // The lifecycle work is posted to the main looper and runs only once the looper idles;
            // after that one view event is pending.
            ShadowLooper.idleMainLooper();
            assertEquals(1, views(store));
            assertEquals("1 1", counts());
            activity.pause().stop();
            assertEquals("1 1 -1 0", counts());
            // With the activity stopped, a further attribute set adds no view event.
            store.queueEvents(Collections.singletonList(new AttributeSet(Collections.<String, Object>singletonMap("k", "w"))));
            assertEquals(1, views(store));
        }
    }

    /** The start inits the native engine (after the rollout), then the lifecycle hooks with its view listener. */
    @Test
    public void hookedFragmentCallsReachTheListeners() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            assertEquals(0, RolloutManager.getCurrentValue()); // the app key is no UUID: disabled
            assertTrue(ReflectionGate.isInitialized());
            // The first listener registered on the hooks is the activity view listener, and its
            // tracking controller holds the view registry checked below.
            ActivityLifecycleHooks hooks = Apptimize.lifecycleHost.get().hooks;
            TrackingController tracking = ((ActivityViewListener) TestDocs.<List<?>>field(hooks, "listeners").get(0)).tracking;
            List<String> told = new ArrayList<>();
            // Records each callback in order, for comparison with the expected sequence.
            hooks.addListener(new ActivityListener() {
                public void onActivityCreated(Object target, Activity activity) {
                    told.add("created " + activity.getClass().getSimpleName());
                }

                public void onActivityDestroyed(Object target) {
                    told.add("destroyed");
                }

                public void onActivityResumed(Object target) {
                    told.add("resumed");
                }

                public void onActivityPaused(Object target) {
                    told.add("paused");
                }

                public void onViewCreated(Object target, View view) {
                    told.add("view " + view.getId());
                }
            });
            // The hooked class and method names are blank hidden strings, so the hooks install these as registerHooks would.
            Method attach = Part.class.getMethod("onAttach", Activity.class);
            Method createView = Part.class.getMethod("onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class);
            // attach is installed with addHookOnce and the rest with addHookIfAbsent; every
            // handler wraps the same hooks, so each call reaches all of the hooks' listeners.
            ReflectionGate.addHookOnce(attach, new ActivityLifecycleHandler(hooks));
            ReflectionGate.addHookIfAbsent(Part.class.getMethod("onResume"), new ActivityCallbackHandler(hooks));
            ReflectionGate.addHookIfAbsent(Part.class.getMethod("onPause"), new ActivityEventHandler(hooks));
            ReflectionGate.addHookIfAbsent(Part.class.getMethod("onDestroy"), new IoPassthroughHandler(hooks));
            ReflectionGate.addHookIfAbsent(createView, new ViewCreationHandler(hooks));

            Activity activity = Robolectric.buildActivity(Activity.class).create().get();
            Part part = new Part();
            part.view = new View(activity);
            part.view.setId(42);
            // HookEngine.call runs the hook along with the method; the listener hears created
            // Activity.
            HookEngine.call(attach, part, activity);
            // The hooked onCreateView still returns the part's own view, and the listener hears
            // its id, 42.
            assertSame(part.view, HookEngine.call(createView, part, null, null, null));
            // The id the registry holds for the part before it is destroyed.
            Integer id = tracking.viewRegistry.lookup(part);
            HookEngine.call(Part.class.getMethod("onResume"), part);
            HookEngine.call(Part.class.getMethod("onPause"), part);
            HookEngine.call(Part.class.getMethod("onDestroy"), part);
            assertEquals("[created Activity, view 42, resumed, paused, destroyed]", told.toString());
            // After onDestroy the registry no longer gives the part the same id.
            assertNotEquals(id, tracking.viewRegistry.lookup(part));
        }
    }

    /** Where no hook is installed the engine runs the method alone, and a failing hook leaves the call's result intact. */
    @Test
    public void missingOrFailingHooks() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            // The hook count before the constructions below, used to show they install nothing.
            int hooked = HookEngine.hooked.size();
            // The hooks are built once with LongArgs.initResult null and once with 0, and neither
            // construction adds a hook.
            LongArgs.initResult = null;
            new ActivityLifecycleHooks(sdk.app.getClassLoader());
            LongArgs.initResult = 0;
            new ActivityLifecycleHooks(sdk.app.getClassLoader());
            // the analytics hooks name their classes with blank hidden strings: none is installed
            new InitSequenceTask(new EventTracker(sdk.store(), sdk.app.getClassLoader())).run();
            assertEquals(hooked, HookEngine.hooked.size());

            List<Object[]> calls = new ArrayList<>();
            Part part = new Part();
            part.view = new View(sdk.app);
            Method swap = Part.class.getMethod("swap", String.class);
            // swap has no hook yet, so the method runs alone and returns the view's earlier tag,
            // null.
            assertEquals(null, HookEngine.call(swap, part, "1"));
            ReflectionGate.addHookIfAbsent(swap, new CallbackBase() {
                @Override
                public void invoke(Method method, Object target, Object[] args) {
                    calls.add(args);
                    throw new IllegalStateException("hook broke");
                }
            });
            // The hook throws, yet the call returns the method's result "1", the tag becomes "2",
            // and the hook has run once.
            assertEquals("1", HookEngine.call(swap, part, "2"));
            assertEquals("2", part.view.getTag());
            assertEquals(1, calls.size());
            // the SDK's own reflection inside a session runs no hooks
            assertTrue(ReflectionGate.checkSession());
            HookEngine.call(swap, part, "3");
            ReflectionGate.releaseSession();
            assertEquals(1, calls.size());

            Method skip = Part.class.getMethod("skip", long.class, String.class);
            ReflectionGate.addHookIfAbsent(skip, new CallbackBase() {
                @Override
                public void invoke(Method method, Object target, Object[] args) {
                    calls.add(args);
                }
            });
            // The method's return value 2L is kept, and the hook sees the long boxed next to the
            // string.
            assertEquals(2L, HookEngine.call(skip, part, 2L, "why"));
            assertEquals("[2, why]", java.util.Arrays.toString(calls.get(1)));
        }
    }
}
