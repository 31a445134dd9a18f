/*
 * Delivers a user id. When the configuration is ready, it opens the event uploader and writes the
 * id to it. When it is not ready, or when SyncFlags.mode is nonzero, it also records the id in the
 * value recorder under a fixed key.
 */
package com.apptimize;

class SendUserIdTask extends TaggedRunnable {

    /**
     * The key under which the recorder stores the user id, built once at class load.
     */
    private static final String userIdKey;
    final EventUploader uploader;
    final String userId;
    final ApptimizeConfig config;
    final ValueRecorder recorder;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;

        // Each character is XORed with a five-value rotating key.
        while (index < length) {
            int key;
            // Index 12 gives 12 % 5 = 2, so key 104.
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
        }

        userIdKey = (new String(chars)).intern();
    }

    SendUserIdTask(EventUploader uploader, String userId, ApptimizeConfig config, ValueRecorder recorder) {
        this.uploader = uploader;
        this.userId = userId;
        this.config = config;
        this.recorder = recorder;
    }

    @Override
    public void run() {
        if (this.config.getStatus().isReady()) {
            // open is called before write on every ready path, so the uploader is opened before it
            // gets the id.
            this.uploader.open();
            this.uploader.write(this.userId);
            // Example: ready with mode 0 writes only to the uploader; ready with a nonzero mode
            // writes to the uploader and also records the id.
            if (SyncFlags.mode == 0) {
                return;
            }
        }

        // Reached whenever the status is not ready, whatever the mode.
        this.recorder.record(userIdKey, this.userId);
    }
}
