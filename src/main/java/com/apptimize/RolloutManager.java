/*
 * Works out which rollout level this process runs at, from a level stored in a file and a fixed
 * sample taken from the client key. initialize resets the state, calls loadState to fill
 * cachedState, and then either reuses that cached level or samples the key through isInRollout.
 * The query methods only read the static state, so they report nothing enabled until initialize
 * has run. All fields are static and shared by every caller, and each call to initialize
 * recomputes them.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager {

    private static final String[] strings;

    static {
        String[] table = new String[5];
        for (int index = 0; index < table.length; index++) {
            table[index] = decode("");
        }
        strings = table;
    }

    private static RolloutLevel state = RolloutLevel.UNSET;
    private static final String logTag = RolloutManager.class.getSimpleName();
    private static RolloutLevel cachedState = RolloutLevel.UNSET;

    public static void initialize(Context context, String clientKey, RolloutCriteria criteria) {
        // DISABLED is set before the key is parsed, so a client key that is not a UUID leaves the
        // SDK disabled rather than UNSET.
        state = RolloutLevel.DISABLED;
        loadState(context);
        UUID clientUUID;

        try {
            clientUUID = UUID.fromString(clientKey);
        } catch (Exception clientKeyNotUUID) {
            // A client key that is not a UUID keeps the state set above
            return;
        }

        // Criteria that bypass sampling never call isInRollout: a cached level wins, and otherwise
        // allowsEnabled alone picks ENABLED or DISABLED.
        if (criteria.bypassesSampling()) {
            if (cachedState == RolloutLevel.UNSET) {
                if (criteria.allowsEnabled()) {
                    state = RolloutLevel.ENABLED;
                } else {
                    state = RolloutLevel.DISABLED;
                }
            } else {
                state = cachedState;
            }
        } else if (cachedState != RolloutLevel.UNSET) {
            state = cachedState;
        } else if (criteria.allowsEnabled()) {
            // A client can reach FULL on this branch only after passing the ENABLED sample first,
            // since FULL is tested only when the state is already ENABLED.
            if (isInRollout(clientUUID, RolloutLevel.ENABLED)) {
                state = RolloutLevel.ENABLED;
            } else {
                state = RolloutLevel.NOT_SELECTED;
            }

            if (state == RolloutLevel.ENABLED) {
                state = isInRollout(clientUUID, RolloutLevel.FULL) ? RolloutLevel.FULL : state;
            }
        } else if (isInRollout(clientUUID, RolloutLevel.MINIMAL)) {
            state = RolloutLevel.MINIMAL;
        } else if (isInRollout(clientUUID, RolloutLevel.FULL)) {
            state = RolloutLevel.FULL;
        }

        Logger.debug(logTag, strings[0] + state.getValue());
    }

    public static int getCurrentValue() {
        return state.getValue();
    }

    public static boolean isEnabled() {
        return state == RolloutLevel.ENABLED || state == RolloutLevel.FULL;
    }

    public static boolean isMinimal() {
        return state == RolloutLevel.MINIMAL;
    }

    public static boolean isFull() {
        return state == RolloutLevel.FULL;
    }

    private static boolean isInRollout(UUID clientUUID, RolloutLevel targetRolloutLevel) {
        // A cached level equal to the target counts as in rollout whatever the key's sample is.
        if (cachedState == targetRolloutLevel) {
            return true;
        }

        // Uses the low 28 bits of the UUID as a fraction in [0, 1], so the same key always lands
        // in the same place. For example, low bits 0x08000000 give about 0.5, which is in rollout
        // only for a level whose fraction is above 0.5.
        double clientFraction = ((double) (clientUUID.getLeastSignificantBits() & 0x0FFFFFFFL)) / 0x0FFFFFFFL;
        return (clientFraction < targetRolloutLevel.getFraction());
    }

    private static void loadState(Context context) {
        // Default until a cached value matches a level
        cachedState = RolloutLevel.UNSET;
        long cachedValue = cachedState.getValue();

        // Check in cache
        File f = new File(strings[1], strings[4]);
        // The file's first token is expected to be a level's numeric value. A null result skips
        // parsing, and an unparsable token is logged and leaves the default in place.
        String content = CommonUtils.readFirstToken(f);

        if (content != null) {
            try {
                cachedValue = Long.parseLong(content);
            } catch (Exception ex) {
                Logger.warn(logTag, strings[3] + content, ex);
            }
        }

        // The first level whose value equals the parsed number is taken, and a number that matches
        // no level leaves cachedState UNSET.
        for (RolloutLevel rolloutLevel : RolloutLevel.values()) {
            if (rolloutLevel.getValue() == cachedValue) {
                cachedState = rolloutLevel;
                break;
            }
        }

        // Logs only when a token was read from the file.
        if (content != null) {
            Logger.debug(logTag, strings[2] + cachedState.getValue());
        }
    }

    // Decodes an entry of the obfuscated string table
    private static String decode(String encoded) {
        // XORs each character with one of five keys, chosen by its index mod 5, and interns the
        // result.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
