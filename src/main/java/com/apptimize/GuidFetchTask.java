/*
 * First of two steps that request variants for a GUID. Running this task posts a
 * GuidRegistrationTask to the main thread, and that task reads manager, apiClient and guid back
 * from this object to make the fetch. The fetch therefore happens on the main thread, not on the
 * thread that ran this task.
 */
package com.apptimize;

class GuidFetchTask extends TaggedRunnable {
    final GuidManager manager;
    final ConfigApiClient apiClient;
    final String guid;
    /**
     * Tag given to MainThread.post together with the follow-up task; decoded once at class load.
     */
    private static final String requestTag;

    static {
        // XOR-decodes the stored text with a repeating five-value key
        char[] arr = "".toCharArray();
        int inc = 0;
        while (inc < arr.length) {
            int key;
            switch (inc % 5) {
                case 0:
                    key = 0x5f;
                    break;
                case 1:
                    key = 0x52;
                    break;
                case 2:
                    key = 0x17;
                    break;
                case 3:
                    key = 0x6;
                    break;
                default:
                    key = 0x72;
                    break;
            }
            arr[inc] = (char) (arr[inc] ^ key);
            inc++;
        }
        requestTag = new String(arr).intern();
    }

    GuidFetchTask(GuidManager manager, ConfigApiClient apiClient, String guid) {
        this.manager = manager;
        this.apiClient = apiClient;
        this.guid = guid;
    }

    @Override
    public void run() {
        MainThread.post(GuidManager.TAG, new GuidRegistrationTask(this), requestTag);
    }
}
