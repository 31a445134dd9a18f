/*
 * Second step of the GUID variant request. On the main thread it logs the app key, then calls
 * fetchVariants with the app key and GUID held by the fetch task that posted it, wrapping itself
 * in a GuidCallback for the reply.
 */
package com.apptimize;

class GuidRegistrationTask extends TaggedRunnable {
    final GuidFetchTask fetchTask;
    /**
     * Text put in front of the app key in the debug log line; decoded once when the class loads.
     */
    private static final String logPrefix;

    static {
        // XOR-decodes the stored text with a repeating five-value key
        char[] arr = "".toCharArray();
        int inc = 0;
        while (inc < arr.length) {
            int key;
            switch (inc % 5) {
                case 0:
                    key = 0x2c;
                    break;
                case 1:
                    key = 0xb;
                    break;
                case 2:
                    key = 0x5a;
                    break;
                case 3:
                    key = 0x5a;
                    break;
                default:
                    key = 0x63;
                    break;
            }
            arr[inc] = (char) (arr[inc] ^ key);
            inc++;
        }
        logPrefix = new String(arr).intern();
    }

    GuidRegistrationTask(GuidFetchTask fetchTask) {
        this.fetchTask = fetchTask;
    }

    @Override
    public void run() {
        Logger.debug(GuidManager.TAG, logPrefix + fetchTask.manager.appKey);
        fetchTask.apiClient.fetchVariants(fetchTask.manager.appKey, fetchTask.guid, new GuidCallback(this));
    }
}
