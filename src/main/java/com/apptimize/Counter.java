package com.apptimize;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/** The enrollment walk; also gives the user's stable bucket (0-999) for a test, from the app key and user id. */
class Counter extends RuleWrapper {
    static final int BUCKETS = 1000;
    private final String appKey;
    private final String userId;

    Counter(String appKey, String userId, ChainRule target) {
        super(target);
        this.appKey = appKey;
        this.userId = userId;
    }

    int bucketFor(long seed) {
        CRC32 crc = new CRC32();
        crc.update((appKey + ":" + userId + ":" + seed).getBytes(Charset.forName("UTF-8")));
        return (int) (crc.getValue() % BUCKETS);
    }
}
