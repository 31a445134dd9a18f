package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.zip.Adler32;

/** Byte, text and checksum helpers. */
final class DataUtils {
    private DataUtils() {
    }

    /** Throws if a value cannot travel in a Bundle to another process. */
    static void checkSerializable(Object[] values) {
        if (values == null) {
            return;
        }
        for (Object value : values) {
            if (value != null && !(value instanceof Serializable)) {
                throw new IllegalArgumentException("not serializable: " + value.getClass().getName());
            }
        }
    }

    /** One-way SHA-256 digest of the value, as hex, so the plain value is never sent. */
    static String encrypt(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** UTF-8 bytes of the text; unpaired surrogates are an error. */
    static byte[] encode(String text) throws IOException {
        ByteBuffer buf = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(text));
        byte[] out = new byte[buf.remaining()];
        buf.get(out);
        return out;
    }

    /** UTF-8 text of the bytes; malformed input is an error. */
    static String decode(byte[] data) throws IOException {
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
    }

    static byte[] toBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Checksum of a set that does not depend on the order of its elements. */
    static long checksum(Set<?> values) {
        long sum = 0;
        for (Object value : values) {
            Adler32 a = new Adler32();
            a.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            sum += a.getValue();
        }
        return sum;
    }

    static void updateChecksum(Adler32 checksum, long value) {
        checksum.update(ByteBuffer.allocate(8).putLong(0, value).array());
    }
}
