/*
 * Runs the client side of websocket framing for a WebSocketClient2. readFrames unmasks payloads,
 * joins continuation frames, hands each finished message to the client's listener, answers pings,
 * and stops at a close frame. frame builds outgoing frames, which are always final and masked with
 * fresh random bytes.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** Reads websocket frames (RFC 6455) from the server and builds the client's masked frames. */
class FrameDecoder {
    private static final SecureRandom random = new SecureRandom();
    private final WebSocketClient2 client;

    FrameDecoder(WebSocketClient2 client) {
        this.client = client;
    }

    /** Reads frames until the server closes the connection. */
    void readFrames(LineInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0F;
            // The low seven bits give the length, and 126 or 127 means a 16- or 64-bit length
            // follows. For example, second byte 0xFE is masked with length code 126, so the next
            // two bytes hold the real length.
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = null;
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            // A 64-bit length with its top bit set reads as negative, and no length above int
            // range fits in one array, so both cases throw instead of allocating.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new IOException("frame too large: " + length);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            switch (opcode) {
                case 0x0:
                case 0x1:
                case 0x2:
                    // A text or binary frame starts a new message and drops any unfinished one; a
                    // continuation frame (opcode 0) appends to the current message.
                    if (opcode != 0) {
                        messageOpcode = opcode;
                        message.reset();
                    }
                    message.write(payload);
                    // The FIN bit finishes the message, which is delivered as a UTF-8 string for
                    // text and as raw bytes otherwise.
                    if ((b0 & 0x80) != 0) {
                        byte[] data = message.toByteArray();
                        if (messageOpcode == 0x1) {
                            client.listener.onMessage(new String(data, StandardCharsets.UTF_8));
                        } else {
                            client.listener.onMessage(data);
                        }
                    }
                    break;
                case 0x8:
                    // A close payload starts with a big-endian two-byte status code, followed by
                    // an optional UTF-8 reason. For example, bytes 03 E8 give code 1000, and a
                    // payload shorter than two bytes gives code 0.
                    int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 0;
                    String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                    client.close();
                    client.listener.onError(code, reason);
                    return;
                case 0x9:
                    // A ping is answered with a pong carrying the same payload; pongs and all
                    // other opcodes are ignored.
                    client.send(frame(0xA, payload));
                    break;
                default:
                    break;
            }
        }
    }

    /** A final text frame carrying the given UTF-8 bytes. */
    byte[] toFrame(byte[] data) {
        return frame(0x1, data);
    }

    static byte[] frame(int opcode, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 14);
        out.write(0x80 | opcode);
        if (data.length < 126) {
            // Client frames always set the mask bit. Payloads up to 125 bytes fit in the length
            // byte, 126 to 65535 bytes use code 126 with two length bytes, and larger ones use
            // code 127 with eight length bytes.
            out.write(0x80 | data.length);
        } else if (data.length <= 0xFFFF) {
            out.write(0x80 | 126);
            out.write(data.length >>> 8);
            out.write(data.length);
        } else {
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) data.length >>> shift));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask, 0, 4);
        for (int i = 0; i < data.length; i++) {
            out.write(data[i] ^ mask[i % 4]);
        }
        return out.toByteArray();
    }
}
