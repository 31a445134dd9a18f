/*
 * First step of a URL key fetch. Running it posts a UrlCallbackTask to the main thread under
 * LogTags2.FETCH, and that task reads dispatcher and url back from here to call fetchKeys.
 */
package com.apptimize;

class UrlFetchTask extends TaggedRunnable {
    final RequestDispatcher dispatcher;
    final String url;
    final FetchListener callback;
    /**
     * Third argument to MainThread.post for the follow-up task; decoded once when the class loads
     * and interned.
     */
    private static final String urlTag;

    static {
        // XOR-decodes the stored text with a repeating five-value key
        char[] arr = "".toCharArray();
        int inc = 0;
        while (inc < arr.length) {
            int key;
            switch (inc % 5) {
                case 0:
                    key = 0x79;
                    break;
                case 1:
                    key = 0x42;
                    break;
                case 2:
                    key = 0x8;
                    break;
                case 3:
                    key = 0x45;
                    break;
                default:
                    key = 0x61;
                    break;
            }
            arr[inc] = (char) (arr[inc] ^ key);
            inc++;
        }
        urlTag = new String(arr).intern();
    }

    UrlFetchTask(RequestDispatcher dispatcher, String url, FetchListener callback) {
        this.dispatcher = dispatcher;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        MainThread.post(LogTags2.FETCH, new UrlCallbackTask(this), urlTag);
    }
}
