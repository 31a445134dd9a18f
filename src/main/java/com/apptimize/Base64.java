package com.apptimize;

/** Base64 in the forms the SDK calls, over android.util.Base64. */
final class Base64 {
    private Base64() {
    }

    static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
