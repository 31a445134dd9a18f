package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** The SDK's public face: listener interfaces, enums and the shared state its parts read (set up by the start). */
public class Apptimize {
    static ApptimizeManager2 h;
    static AppSession environment;
    static final CountDownLatch metadataLatch = new CountDownLatch(1);
    static SessionCache c;
    static String u = Apptimize.class.getSimpleName();
    static String tag = u;
    static int controlFlag;
    static int branchFlag;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason { CUSTOMER_USER_ID_CHANGED, OTHER }

    public enum IsFirstTestRun { YES, NO }

    /** Stops the SDK: the store stops recording and uploading. */
    public static void disable() {
        ApptimizeManager2 manager = h;
        if (manager != null) {
            manager.getStore().shutdown();
        }
    }

    static void logMessage(String message) {
        Logger.info(u, message);
    }

    /** The session cache became enabled: send its pending session events. */
    static void notifyCacheEnabled() {
        if (c != null && environment != null) {
            c.flushEvents(environment);
        }
    }
}
