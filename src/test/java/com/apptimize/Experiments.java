package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Hands experiment documents to a started SDK as the poller does, and lets the SDK's queued work finish. */
final class Experiments {
    /** Test 7 (t7): code-block test "t" runs variant1(); v = 9; loc keeps the app's default; cb = 3 in code block "p1". */
    static final String G7 = "{id:7,name:'g7',variants:[{name:'t',method:'variant1'},{name:'v',type:'int',value:9},"
            + "{name:'loc',type:'int',value:9,useLocalValue:true},{name:'cb',type:'int',value:3,codeBlockPath:'p1'}]}";
    /** Test 8 (t8): code-block variants that declare a checked exception, throw, or do not exist. */
    static final String G8 = "{id:8,name:'g8',variants:[{name:'chk',method:'checked'},{name:'boom',method:'boom'},{name:'gone',method:'missing'}]}";
    private static int version;

    static void give(TestSdk sdk, String... groups) throws Exception {
        List<ExperimentGroup> list = new ArrayList<>();
        List<Test> tests = new ArrayList<>();
        for (String json : groups) {
            ExperimentGroup group = TestDocs.group(json);
            long id = group.getMetricId();
            list.add(group);
            tests.add(Test.fromJson(new JSONObject().put("testId", id).put("testName", "t" + id).put("variantName", "var" + id)
                    .put("variantIndex", 1).put("variantId", id * 10), null));
        }
        CountDownLatch done = new CountDownLatch(1);
        sdk.store().processAssignmentWithCallback(TestDocs.doc(++version, Collections.<Condition>emptyList(), new ArrayList<ConfigPart>(),
                list, new ArrayList<Variant>(), tests), "hash", "etag", new TaggedRunnable() {
                    @Override
                    public void run() {
                        done.countDown();
                    }
                });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        settle();
    }

    /** Waits for the engine's task thread and the store's background queue, then runs the main looper. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch idle = new CountDownLatch(1);
            TaskThread.post(new TaggedRunnable() {
                @Override
                public void run() {
                    idle.countDown();
                }
            });
            assertTrue(idle.await(5, TimeUnit.SECONDS));
            ExecutorHolder.backgroundExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Records what the processed and enrollment listeners hear: "processed", "enrolled TEST USER MAIN", "unenrolled TEST USER REASON MAIN". */
    static List<String> listen(TestSdk sdk) {
        List<String> heard = new ArrayList<>();
        sdk.api.addExperimentsProcessedListener(() -> heard.add("processed"));
        sdk.api.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("enrolled " + info.getTestName() + " " + info.getUserId() + " " + onMain());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("unenrolled " + info.getTestName() + " " + info.getUserId() + " " + reason + " " + onMain());
            }
        });
        return heard;
    }

    static boolean onMain() {
        return android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
    }
}
