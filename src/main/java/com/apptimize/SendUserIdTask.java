package com.apptimize;

class SendUserIdTask extends TaggedRunnable {

    private static final String userIdKey;
    final EventUploader uploader;
    final String userId;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;

        // Each character is XORed with a five-value rotating key.
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 53;
                    break;
            }

            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);

        userIdKey = (new String(chars)).intern();
    }

    SendUserIdTask(EventUploader uploader, String userId) {
        this.uploader = uploader;
        this.userId = userId;
    }

    @Override
    public void run() {
        if (this.uploader.manager.lock.getStatus().isReady()) {
            EventUploader._access$100(this.uploader);
            EventUploader._access$500(this.uploader, this.userId);
            if (SyncFlags.mode == 0) {
                return;
            }
        }

        this.uploader.manager.counter.record(userIdKey, this.userId);
    }
}
