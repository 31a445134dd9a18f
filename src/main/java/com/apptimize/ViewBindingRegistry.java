/*
 * Keeps view bindings grouped by view class name and binding name, and reads or hooks views
 * through them. register stores a binding. registerAndBind also looks up the property's method
 * and, when a NodeFactory listener is set, installs a BindingHook on that method through
 * MethodHooks. find and collectViewData walk the superclass chain of a view, so bindings
 * registered for a base class also apply to its subclasses. collectViewData gathers each matching
 * binding's toJson output into a JSONArray and logs bindings that fail. setListener must be called
 * before binding for hooks to be installed.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBindingRegistry {

    /** [(class name, binding name), value] */
    private final Map<String, Map<String, ViewBinding<?, ?, ?>>> handlers =
            new HashMap<String, Map<String, ViewBinding<?, ?, ?>>>();

    /**
     * Null until setListener is called. While it is null, attachMethod logs a warning and installs
     * no hook.
     */
    private NodeFactory listener;

    /**
     * Eight entries used as log text and format patterns by the methods below.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Eight passes fill slots 0 to 7 in order, from the default branch through case 6, which
        // stores slot 7 and exits. Keys by position mod 5 are 23, 113, 103, 26 and 37, so position
        // 9 (9 % 5 = 4) uses 37.
        String[] table = new String[8];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int index = pos;
                    while (true) {
                        char ch = work[index];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 23;
                                break;
                            case 1:
                                key = 113;
                                break;
                            case 2:
                                key = 103;
                                break;
                            case 3:
                                key = 26;
                                break;
                            default:
                                key = 37;
                                break;
                        }
                        work[index] = (char) (ch ^ key);
                        pos++;
                        // end is at least one whenever this loop runs, so one character is XORed
                        // per entry.
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        index = end;
                    }
                    state = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String decoded = new String(buffer).intern();
                    int endCopy = end;
                    switch (step) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            target = table;
                            slot = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[slot] = decoded;
                            target = table;
                            slot = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[slot] = decoded;
                            target = table;
                            slot = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[slot] = decoded;
                            target = table;
                            slot = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[slot] = decoded;
                            target = table;
                            slot = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[slot] = decoded;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
        strings = table;
    }

    /**
     * Bindings are keyed by the fully qualified name of the property's view class. Registering a
     * second binding with the same name on the same class replaces the first. The unsupported-type
     * check only warns and does not block registration. The same vb is returned.
     */
    public ViewBinding register(final ViewBinding<?, ?, ?> vb) {
        int counter = FlowCounter.value;
        final String key = vb.getProperty().getViewClass().getName();
        warnIfUnsupported(vb);
        if (!handlers.containsKey(key)) {
            handlers.put(key, new HashMap<String, ViewBinding<?, ?, ?>>());
        }
        handlers.get(key).put(vb.getName(), vb);
        // While TaggedRunnable.level is nonzero, each registration increments FlowCounter.value.
        // That value changes how attachMethod and collectViewData behave later.
        if (TaggedRunnable.level != 0) {
            counter++;
            FlowCounter.value = counter;
        }
        return vb;
    }

    /**
     * A null method is logged together with the binding and otherwise ignored. With a listener,
     * the hook is installed before the method is recorded on the binding. The closing warning is
     * reached when there is no listener, or when FlowCounter.value is nonzero after hooking.
     */
    private void attachMethod(final ViewBinding<?, ?, ?> vb, final Method viewProcedure) {
        if (viewProcedure == null) {
            Logger.error(TAG, strings[3] + vb);
            return;
        }
        if (listener != null) {
            MethodHooks.install(viewProcedure, new BindingHook(listener, vb, viewProcedure));
            vb.addMethod(viewProcedure);
            if (FlowCounter.value == 0) {
                return;
            }
        }
        Logger.warn(TAG, strings[2]);
    }

    /**
     * Registration happens first and stays in place even if findMethod throws
     * NoSuchMethodException. That case is only logged as a warning, leaving the binding findable
     * through find but unhooked.
     */
    public <S, T, V> ViewBinding<S, T, V> registerAndBind(final ViewBinding<S, T, V> vb) {
        register(vb);
        try {
            attachMethod(vb, vb.getProperty().findMethod());
        } catch (final NoSuchMethodException e) {
            Logger.warnThrowable(TAG, strings[7] + vb.getName(), e);
        }
        return vb;
    }

    /**
     * Lets callers supply the method directly instead of having the property look it up. It does
     * not register vb.
     */
    public void bindMethod(final ViewBinding<?, ?, ?> vb, final Method viewProcedure) {
        attachMethod(vb, viewProcedure);
    }

    /**
     * Starts from the runtime class of source, so a binding on the nearest class wins. For
     * example, a name registered only for a base class is found for an instance of a subclass that
     * has no binding of that name.
     */
    public ViewBinding<?, ?, ?> find(final Object source, final String path) {
        return findInHierarchy(source.getClass(), path);
    }

    /**
     * Only the superclass chain is searched, not interfaces. The recursion ends with null once
     * getSuperclass runs past the top of the chain.
     */
    private ViewBinding<?, ?, ?> findInHierarchy(final Class<?> clazz, final String path) {
        if (clazz == null) {
            return null;
        }
        final Map<String, ViewBinding<?, ?, ?>> h = handlers.get(clazz.getName());
        if (h != null && h.containsKey(path)) {
            return h.get(path);
        }
        return findInHierarchy(clazz.getSuperclass(), path);
    }

    /**
     * Results are ordered by class, nearest first. Within one class the order follows the HashMap
     * and is not fixed. A null toJson result is logged at debug level and left out.
     */
    public JSONArray collectViewData(final View view) {
        // Read once. When it is nonzero, each loop exits after its first pass, and a null toJson
        // result is appended as well.
        int counter = FlowCounter.value;
        final JSONArray resultArray = new JSONArray();
        Class<?> k = view.getClass();
        while (k != null) {
            final Map<String, ViewBinding<?, ?, ?>> h = handlers.get(k.getName());
            if (h != null || counter != 0) {
                for (final ViewBinding<?, ?, ?> vb : h.values()) {
                    try {
                        final JSONObject jsonValue = vb.toJson(view);
                        if (jsonValue != null) {
                            resultArray.put(jsonValue);
                        } else {
                            Logger.debug(TAG, String.format(strings[5], vb.getName(), view));
                            if (counter != 0) {
                                resultArray.put(jsonValue);
                            }
                        }
                    } catch (final JSONException e) {
                        Logger.reportThrowable(TAG, String.format(strings[6], vb.getName(), view), e);
                    } catch (final ApplyException e) {
                        // Skippable apply failures are dropped silently unless LogSettings.verbose
                        // is on. Other apply failures are logged at debug level, and the binding
                        // is left out of the result.
                        if (e instanceof SkippableApplyException && !LogSettings.verbose && counter == 0) {
                            continue;
                        }
                        Logger.debugThrowable(TAG, String.format(strings[4], vb.getName(), view), e);
                    }
                    if (counter != 0) {
                        break;
                    }
                }
            }
            k = k.getSuperclass();
            if (counter != 0) {
                break;
            }
        }
        return resultArray;
    }

    /**
     * Bindings whose converter targets Drawable or ImageValue get a warning unless ImageCache
     * reserves their name. Only the converter's target class is checked.
     */
    private static void warnIfUnsupported(final ViewBinding<?, ?, ?> vb) {
        final Class<?> returnType = vb.getConverter().getTargetClass();
        final boolean isImage = Drawable.class.isAssignableFrom(returnType)
                || ImageValue.class.isAssignableFrom(returnType);
        if (isImage && !ImageCache.isReservedName(vb.getName())) {
            Logger.warn(TAG, strings[0] + vb.getName() + strings[1]);
        }
    }

    public void setListener(final NodeFactory listener) {
        this.listener = listener;
    }

    /**
     * Log tag used in every Logger call of this class.
     */
    public static final String TAG = ViewBindingRegistry.class.getSimpleName();
}
