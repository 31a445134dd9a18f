package com.apptimize;

/** Rollout levels of the SDK's native features: the value kept in the cache file and the share of clients sampled in. */
enum RolloutLevel {
    UNSET(-1, 0f), DISABLED(0, 0f), ENABLED(1, 1f), NOT_SELECTED(2, 0f), MINIMAL(3, 1f), FULL(4, 0f);

    private final int value;
    private final float fraction;

    RolloutLevel(int value, float fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    float getFraction() {
        return fraction;
    }
}
