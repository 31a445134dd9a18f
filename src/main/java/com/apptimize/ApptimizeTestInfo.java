/*
 * Immutable description of one test the user is enrolled in, created inside the package and read
 * by the app through public getters. Each getter returns its stored field directly.
 */
package com.apptimize;

import java.util.Date;

/** What the app is told about a test the user is enrolled in. */
public class ApptimizeTestInfo {
    private final String testName;
    private final String testKey;
    /**
     * Boxed ids and levelUid can be null, while cycle and variantIndex are primitives and always
     * hold a number.
     */
    private final Long variantId;
    private final String variantName;
    private final Long testId;
    /**
     * The Date objects are stored and returned as given, so a caller that mutates one changes what
     * later getters return.
     */
    private final Date lastResetTime;
    private final Date enrollmentDate;
    private final boolean participated;
    private final int cycle;
    private final int variantIndex;
    private final Integer levelUid;
    private final String userId;
    private final String environmentKey;

    ApptimizeTestInfo(String testName, String testKey, Long variantId, String variantName, Long testId, Date lastResetTime, Date enrollmentDate,
            boolean participated, int cycle, int variantIndex, Integer levelUid, String userId, String environmentKey) {
        this.testName = testName;
        this.testKey = testKey;
        this.variantId = variantId;
        this.variantName = variantName;
        this.testId = testId;
        this.lastResetTime = lastResetTime;
        this.enrollmentDate = enrollmentDate;
        this.participated = participated;
        this.cycle = cycle;
        this.variantIndex = variantIndex;
        this.levelUid = levelUid;
        this.userId = userId;
        this.environmentKey = environmentKey;
    }

    public String getTestName() { return testName; }
    public String getTestKey() { return testKey; }
    public Long getEnrolledVariantId() { return variantId; }
    public String getEnrolledVariantName() { return variantName; }
    public Long getTestId() { return testId; }
    /**
     * The reported start date is the stored last reset time, so it moves whenever the test is
     * reset.
     */
    public Date getTestStartedDate() { return lastResetTime; }
    public Date getTestEnrolledDate() { return enrollmentDate; }
    public boolean userHasParticipated() { return participated; }
    public int getCycle() { return cycle; }
    public int getVariantIndex() { return variantIndex; }
    public Integer getLevelUid() { return levelUid; }
    public String getUserId() { return userId; }
    public String getEnvironmentKey() { return environmentKey; }
}
