/*
 * Counts down a shared fetch counter as fetches finish, passing each result to the dispatcher's
 * user groups and submitting the completion callback to their executor when the count reaches
 * zero. A failure counts down only under the CONTINUE policy; under any other policy a failed
 * fetch keeps the count from reaching zero.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCallback implements FetchListener {
    final AtomicInteger fetchesRemaining;

    final TaggedRunnable completionCallback;

    final FailurePolicy failurePolicy;

    final RequestDispatcher dispatcher;

    private static final String WARNING_MESSAGE;

    static {
        WARNING_MESSAGE = decode("");
    }

    /**
     * Decodes a string constant by XOR with a repeating 5-char key.
     */
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its index modulo 5, and intern returns the
        // pooled String instance.
        char[] data = s.toCharArray();
        for (int i = 0; i < data.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 99;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }
        return new String(data).intern();
    }

    FetchCallback(final RequestDispatcher dispatcher,
                  AtomicInteger fetchesRemaining, TaggedRunnable completionCallback,
                  FailurePolicy failurePolicy) {
        this.dispatcher = dispatcher;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    @Override
    public void onFetched(final String url, Set<String> values) {
        dispatcher.userGroups.handleFetched(url, values);
        // Only the call that takes the shared count to zero submits the callback; with a count of
        // 3, the third completed fetch submits it.
        if (fetchesRemaining.decrementAndGet() == 0) {
            dispatcher.userGroups.executor.submit(completionCallback);
        }
    }

    @Override
    public void onFailed(String url) {
        if (failurePolicy == FailurePolicy.CONTINUE) {
            Logger.warn(LogTags2.FETCH, WARNING_MESSAGE);
            // we don't cancel the entire sync
            if (fetchesRemaining.decrementAndGet() == 0) {
                dispatcher.userGroups.executor.submit(completionCallback);
            }
        }
    }

}
