/*
 * Ties a named JSON attribute to a view property through a converter. setValue checks the value
 * and view classes, converts the value forward and writes the property. getValue and toJson read
 * the property and convert it back with reverse. Mismatches in setValue are only logged, while
 * getValue throws JSONException. addMethod collects reflected methods in a list, and bindMethod
 * hands each pairing to a ViewBindingRegistry.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A binding that describes how to manipulate a view and its properties.
 */
public class ViewBinding<S, T, V>
{
    private final static String TAG = ViewBinding.class.getSimpleName();

    private String name;
    /**
     * Supplies the expected value class, used for the isInstance check and the cast, and writes
     * the JSON output.
     */
    private JsonAttribute<S> sourceType;
    /**
     * Converts forward when setting the property and in reverse when reading it.
     */
    private Converter<S, T> converter;
    private ViewProperty<T, V> property;

    /**
     * Mutable internally; it is exposed only through the read-only view from getMethods.
     */
    private List<Method> methods = new ArrayList<Method>();

    private ViewBinding(String name, JsonAttribute<S> sourceType, Converter<S, T> converter, ViewProperty<T, V> property) {
        this.name = name;
        this.sourceType = sourceType;
        this.converter = converter;
        this.property = property;
    }

    static public <S, T, V> ViewBinding<S, T, V> create(String name, JsonAttribute<S> sourceType, Converter<S, T> converter, ViewProperty<T, V> property) {
        return new ViewBinding<S, T, V>(name, sourceType, converter, property);
    }

    static public <V> ViewBinding<Number, Integer, V> createForInteger(String name, ValueSource sourceType, ViewProperty<Integer, V> property) {
        return create(name, sourceType, new IntegerConverter(), property);
    }

    /**
     * TypeUtils builds an int-typed property with the binding's name on propertyClass, which is
     * then paired with IntegerConverter (Number to Integer).
     */
    static public <V> ViewBinding<Number, Integer, V> createForClass(String name, ValueSource sourceType, Class<V> propertyClass) {
        ViewProperty<Integer, V> property = TypeUtils.createProperty(propertyClass, Integer.TYPE, name);
        return createForInteger(name, sourceType, property);
    }

    public String getName() {
        return name;
    }

    public Converter<S, T> getConverter() {
        return converter;
    }

    public ViewProperty<T, V> getProperty() {
        return property;
    }

    public S getValue(View view) throws JSONException {
        // Rejects a view of the wrong class, including null, with a JSONException formatted with
        // the name, the expected class and the view.
        if (!property.getViewClass().isInstance(view)) {
            throw new JSONException(String.format(strings[1], name, property.getViewClass(), view));
        }

        return converter.reverse(
                property.get(property.getViewClass().cast(view))
        );
    }

    public void setValue(View view, Object value) {
        try {
            // A null value never passes isInstance, so it lands here. The ternary keeps getClass
            // from being called on null while the message is formatted.
            if (!sourceType.getValueClass().isInstance(value)) {
                throw new JSONException(String.format(strings[3], name, sourceType.getValueClass(), value, value == null ? null : value.getClass()));
            }

            if (!property.getViewClass().isInstance(view)) {
                throw new JSONException(String.format(strings[4], name, property.getViewClass(), view));
            }

            // The order is: cast to the source class, convert to T, cast the view, then set.
            property.set(property.getViewClass().cast(view), converter.convert(sourceType.getValueClass().cast(value)));
        } catch (JSONException e) {
            Logger.error(TAG, String.format(strings[2], name), e);
        } catch (ApplyException e) {
            Logger.error(TAG, String.format(strings[5], name), e);
        }
    }

    private final static String[] strings;

    public JSONObject toJson(View view) throws JSONException {
        S value = getValue(view);
        // A null reverse-converted value yields null rather than a JSON object. Exceptions from
        // getValue propagate.
        if (value == null) {
            return null;
        }
        return sourceType.toJson(name, value);
    }

    public List<Method> getMethods() {
        // unmodifiableList is a live view, so methods added later show through it.
        return Collections.unmodifiableList(methods);
    }

    public void addMethod(Method method) {
        methods.add(method);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public ViewBinding bindMethod(ViewBindingRegistry viewBindingRegistry, Method m) {
        viewBindingRegistry.bindMethod(this, m);
        return this;
    }

    public ViewBinding bindMethodByName(ViewBindingRegistry viewBindingRegistry, String name, Class<?>... args) {

        // When no session is granted, it returns without any lookup. releaseSession is reached
        // only after a successful check.
        if (!ReflectionGate.checkSession()) {
            return this;
        }

        try {
            // getDeclaredMethod searches only the view class itself, so a method declared on a
            // superclass ends up in the info log.
            bindMethod(viewBindingRegistry, property.getViewClass().getDeclaredMethod(name, args));
        } catch (NoSuchMethodException e) {
            Logger.info(TAG, strings[6] + name + strings[7] + property.getViewClass());
        } finally {
            ReflectionGate.releaseSession();
        }

        return this;
    }

    @Override
    public String toString() {
        return name + strings[0] + sourceType;
    }

    //Decodes the XOR-obfuscated string table
    static {
        // Each character is XORed with a key chosen by k % 5. For example, k = 9 gives 4, which
        // selects the default key 115.
        String[] values = new String[]{"", "", "", "", "", "", "", ""};

        for (int i = 0; i < values.length; i++) {
            char[] chars = values[i].toCharArray();

            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 86;
                        break;
                    case 1:
                        key = 95;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }

            values[i] = (new String(chars)).intern();
        }

        strings = values;
    }
}
