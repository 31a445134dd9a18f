/*
 * Builds Defaults settings by copying a base Defaults, overlaying the non-null fields of further
 * Defaults, and optionally adding one property under a fixed key. The builder is mutable and each
 * method returns this for chaining, while build creates a new Defaults from the current fields.
 * Lists and the properties map are taken by reference from the sources, except in withProperty,
 * which copies the map before adding.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsBuilder {
    private Long userId;

    private Long deviceId;

    private Long expiry;

    private Long lastSeen;

    private List<String> includeKeys;

    private List<String> excludeKeys;

    private List<String> tags;

    private List<String> events;

    private Map<String, String> properties;

    private final static String propertyKey;

    // The key is stored XOR-encoded
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles every five positions: position 0 uses 56 and position 1 uses 31, so
            // position 6 uses 31 again.
            switch (index % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        propertyKey = new String(chars).intern();
    }


    /**
     * Copies every field as is, nulls included; defaults() starts from Defaults.DEFAULT.
     */
    public SettingsBuilder(Defaults settings) {
        userId = settings.userId;
        deviceId = settings.deviceId;
        expiry = settings.expiry;
        lastSeen = settings.lastSeen;
        includeKeys = settings.includeKeys;
        excludeKeys = settings.excludeKeys;
        tags = settings.tags;
        events = settings.events;
        properties = settings.properties;
    }

    public static SettingsBuilder defaults() {
        return new SettingsBuilder(Defaults.DEFAULT);
    }

    /**
     * A null argument leaves the builder unchanged, and only non-null fields replace current ones,
     * so merge cannot reset a field to null; lists are replaced whole, not concatenated.
     */
    public SettingsBuilder merge(Defaults settings) {
        if (settings == null) return this;
        if (settings.userId != null) userId = settings.userId;
        if (settings.deviceId != null) deviceId = settings.deviceId;
        if (settings.expiry != null) expiry = settings.expiry;
        if (settings.lastSeen != null) lastSeen = settings.lastSeen;
        if (settings.includeKeys != null) includeKeys = settings.includeKeys;
        if (settings.excludeKeys != null) excludeKeys = settings.excludeKeys;
        if (settings.tags != null) tags = settings.tags;
        if (settings.events != null) events = settings.events;
        if (settings.properties != null) properties = settings.properties;
        return this;
    }

    /**
     * A null value is ignored; otherwise the map is copied before the put, so the source map stays
     * unmodified and any earlier value under the key is replaced; properties must be non-null
     * here.
     */
    public SettingsBuilder withProperty(String value) {
        if (value != null) {
            final Map<String, String> newProps = new HashMap<>(properties);
            newProps.put(propertyKey, value);
            properties = newProps;
        }
        return this;
    }

    public Defaults build() {
        return new Defaults(userId, deviceId, expiry, lastSeen, includeKeys, excludeKeys, tags, events, properties);
    }
}
