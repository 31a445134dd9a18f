/*
 * Processes a polled JSON response for a PollScheduler. A handler installed on the scheduler sees
 * the response first. If it reports the response as handled, polling is switched off and nothing
 * else happens. Otherwise the response is parsed into an ExperimentConfig and submitted to the
 * scheduler's sender with the URLs hash, a header read from the connection, and an EnableFlagTask
 * built from this task. JSON and reporting failures are logged, not rethrown.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class HandleResponseTask extends TaggedRunnable {

    /**
     * Slot 0 is the JSON error message, slot 1 the response header name and slot 2 the reporting
     * error message.
     */
    private static final String[] responseStrings;

    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[3];

        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int length = chars.length;
            int index = 0;

            // Each character is XORed with a five-value rotating key.
            while (index < length) {
                int key;
                // Index 9 gives 9 % 5 = 4, so key 90.
                switch (index % 5) {
                    case 0:
                        key = 111;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 5;
                        break;
                    case 3:
                        key = 27;
                        break;
                    default:
                        key = 90;
                        break;
                }

                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            decoded[slot] = (new String(chars)).intern();
        }

        responseStrings = decoded;
    }

    final JSONObject response;
    final HttpURLConnection httpURLConnection;
    final PollScheduler scheduler;
    final String urlsHash;

    HandleResponseTask(PollScheduler scheduler, JSONObject response, HttpURLConnection connection, String urlsHash) {
        this.scheduler = scheduler;
        this.response = response;
        this.httpURLConnection = connection;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        try {
            if (this.scheduler.handler != null) {
                this.scheduler.handler.handleResponse(this.response);
                if (this.scheduler.handler.isHandled()) {
                    // Returning here skips parsing and submission, so a handled response never
                    // reaches the sender.
                    PollScheduler.setPollingEnabled(false);
                    return;
                }
            }

            // The scheduler's config is passed to fromJson together with the response; a
            // JSONException from parsing lands in the first catch.
            ExperimentConfig experimentConfig = ExperimentConfig.fromJson(this.response,
                    this.scheduler.config);
            // getHeaderField returns null when the header is absent, and that null is passed on to
            // submit as it is.
            String headerField = this.httpURLConnection.getHeaderField(responseStrings[1]);
            // EnableFlagTask gets this task, so it can reach the scheduler, response, connection
            // and hash through these fields.
            this.scheduler.sender.submit(experimentConfig, this.urlsHash, headerField, new EnableFlagTask(this));
        } catch (JSONException e) {
            Logger.error(PollScheduler.TAG, responseStrings[0], e);
        } catch (ReportingException e) {
            Logger.error(PollScheduler.TAG, responseStrings[2], e);
        }

    }
}
