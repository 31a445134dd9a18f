package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The facts targeting conditions are evaluated against: attributes, flags, groups, session and config version. */
class Context2 implements AttributeResolver {
    final Map<String, Object> identifiers;
    final AttributeProvider attributeProvider;
    final Map<String, Object> environment;
    final Map<String, Boolean> featureFlags;
    final List<Map<String, Object>> records;
    final Map<String, Set<String>> userGroups;
    final Defaults session;
    final int number;

    Context2(Map<String, Object> userAttributes, AttributeProvider attributeProvider, Map<String, Object> deviceAttributes, Map<String, Boolean> featureFlags, List<Map<String, Object>> customAttributes, Map<String, Set<String>> userGroups, Defaults session, int number) {
        this.identifiers = userAttributes != null ? userAttributes : Collections.<String, Object>emptyMap();
        this.attributeProvider = attributeProvider;
        this.environment = deviceAttributes != null ? deviceAttributes : Collections.<String, Object>emptyMap();
        this.featureFlags = featureFlags != null ? featureFlags : Collections.<String, Boolean>emptyMap();
        this.records = customAttributes != null ? customAttributes : Collections.<Map<String, Object>>emptyList();
        this.userGroups = userGroups != null ? userGroups : Collections.<String, Set<String>>emptyMap();
        this.session = session;
        this.number = number;
    }

    Context2 withSession(Defaults session) {
        return new Context2(identifiers, attributeProvider, environment, featureFlags, records, userGroups, session, number);
    }

    Context2 withUser(Map<String, Set<String>> groups) {
        return new Context2(identifiers, attributeProvider, environment, featureFlags, records, groups, session, number);
    }

    Context2 withVersion(int version) {
        return new Context2(identifiers, attributeProvider, environment, featureFlags, records, userGroups, session, version);
    }

    AttributeResolver getResolver() {
        return this;
    }

    Defaults getConfig() {
        return session;
    }

    /** The values URL templates are filled from: device attributes overridden by user attributes. */
    Map<String, Object> getParameters() {
        Map<String, Object> params = new HashMap<>(environment);
        params.putAll(identifiers);
        return params;
    }

    int getNumber() {
        return number;
    }

    @Override
    public boolean canResolve(String name) {
        return lookup(name, true) != null;
    }

    @Override
    public Object resolve(String name) {
        return lookup(name, false);
    }

    // Looks the name up in user, custom, device, provided attributes, feature flags and user groups in that order
    private Object lookup(String name, boolean presence) {
        if (identifiers.containsKey(name)) {
            return presence ? Boolean.TRUE : identifiers.get(name);
        }
        for (Map<String, Object> custom : records) {
            if (custom != null && custom.containsKey(name)) {
                return presence ? Boolean.TRUE : custom.get(name);
            }
        }
        if (environment.containsKey(name)) {
            return presence ? Boolean.TRUE : environment.get(name);
        }
        Map<String, Object> provided = null;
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
            return presence ? Boolean.TRUE : userGroups.get(name);
        }
        return null;
    }
}
