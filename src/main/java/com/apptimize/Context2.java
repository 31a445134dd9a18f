/*
 * A bundle of final fields holding the inputs targeting uses. Null maps and lists become empty
 * ones, and the with methods copy it with one field replaced. As an AttributeResolver it finds a
 * name in the first source that holds it, in a fixed priority. canResolve reports presence and
 * resolve returns the value.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The facts targeting conditions are evaluated against: attributes, flags, groups, session and config version. */
class Context2 implements AttributeResolver {
    final Map<String, Object> userAttributes;
    final AttributeProvider attributeProvider;
    final Map<String, Object> deviceAttributes;
    final Map<String, Boolean> featureFlags;
    final List<Map<String, Object>> customAttributes;
    final Map<String, Set<String>> userGroups;
    final Defaults session;
    final int version;

    Context2(Map<String, Object> userAttributes, AttributeProvider attributeProvider, Map<String, Object> deviceAttributes, Map<String, Boolean> featureFlags, List<Map<String, Object>> customAttributes, Map<String, Set<String>> userGroups, Defaults session, int version) {
        // Null inputs become empty collections, so lookup needs no null checks on them; session
        // and attributeProvider may still be null.
        this.userAttributes = userAttributes != null ? userAttributes : Collections.<String, Object>emptyMap();
        this.attributeProvider = attributeProvider;
        this.deviceAttributes = deviceAttributes != null ? deviceAttributes : Collections.<String, Object>emptyMap();
        this.featureFlags = featureFlags != null ? featureFlags : Collections.<String, Boolean>emptyMap();
        this.customAttributes = customAttributes != null ? customAttributes : Collections.<Map<String, Object>>emptyList();
        this.userGroups = userGroups != null ? userGroups : Collections.<String, Set<String>>emptyMap();
        this.session = session;
        this.version = version;
    }

    /**
     * Copies every field except session; the maps and lists are shared, not copied.
     */
    Context2 withSession(Defaults session) {
        return new Context2(userAttributes, attributeProvider, deviceAttributes, featureFlags, customAttributes, userGroups, session, version);
    }

    /**
     * Replaces userGroups; a null argument becomes an empty map.
     */
    Context2 withUser(Map<String, Set<String>> groups) {
        return new Context2(userAttributes, attributeProvider, deviceAttributes, featureFlags, customAttributes, groups, session, version);
    }

    Context2 withVersion(int version) {
        return new Context2(userAttributes, attributeProvider, deviceAttributes, featureFlags, customAttributes, userGroups, session, version);
    }

    /**
     * Resolves against this context itself.
     */
    AttributeResolver getResolver() {
        return this;
    }

    Defaults getConfig() {
        return session;
    }

    /** The values URL templates are filled from: device attributes overridden by user attributes. */
    Map<String, Object> getParameters() {
        // Example: device {os:"x", lang:"en"} and user {lang:"fr"} give {os:"x", lang:"fr"}.
        Map<String, Object> params = new HashMap<>(deviceAttributes);
        params.putAll(userAttributes);
        return params;
    }

    int getVersion() {
        return version;
    }

    @Override
    public boolean canResolve(String name) {
        // Asks with presence true, so a key mapped to null still counts: with user {a:null},
        // canResolve("a") is true while resolve("a") is null.
        return lookup(name, true) != null;
    }

    @Override
    public Object resolve(String name) {
        // A name found nowhere and a name mapped to null both give null.
        return lookup(name, false);
    }

    // Looks the name up in user, custom, device, provided attributes, feature flags and user groups in that order
    private Object lookup(String name, boolean presence) {
        if (userAttributes.containsKey(name)) {
            return presence ? Boolean.TRUE : userAttributes.get(name);
        }
        // Custom maps are searched in list order and the first match wins; null maps in the list
        // are skipped.
        for (Map<String, Object> custom : customAttributes) {
            if (custom != null && custom.containsKey(name)) {
                return presence ? Boolean.TRUE : custom.get(name);
            }
        }
        if (deviceAttributes.containsKey(name)) {
            return presence ? Boolean.TRUE : deviceAttributes.get(name);
        }
        Map<String, Object> provided = null;
        // The provider is called anew on every lookup that gets this far. If it throws, the error
        // is logged and the search goes on to flags and groups.
        try {
            provided = attributeProvider != null ? attributeProvider.getAttributes() : null;
        } catch (RuntimeException e) {
            Logger.error(SnapshotManager.TAG, "attribute provider failed", e);
        }
        if (provided != null && provided.containsKey(name)) {
            return presence ? Boolean.TRUE : provided.get(name);
        }
        if (featureFlags.containsKey(name)) {
            return presence ? Boolean.TRUE : featureFlags.get(name);
        }
        if (userGroups.containsKey(name)) {
            // A group name resolves to its whole Set.
            return presence ? Boolean.TRUE : userGroups.get(name);
        }
        return null;
    }
}
