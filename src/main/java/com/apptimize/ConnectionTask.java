/*
 * Runs a WebSocket client's handshake and turns each kind of failure into a listener error call.
 * Known network failures are reported as code 0 with a fixed message, and any other exception is
 * passed to the listener whole. The outer catch logs a RuntimeException thrown by a listener or
 * logger while a failure is being reported, so none escapes the task.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

class ConnectionTask extends TaggedRunnable {
    private static final String[] strings;
    final WebSocketClient2 client;

    // Decodes the XOR-obfuscated string constants
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 103;
                        break;
                    case 3:
                        key = 56;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    ConnectionTask(WebSocketClient2 client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            try {
                this.client.doHandshake();
            } catch (ConnectException e) {
                // ConnectException is a subclass of SocketException, so its handler must stay
                // before the SocketException one or it would never be reached.
                this.client.listener.onError(0, strings[4]);
            } catch (SocketException e2) {
                Logger.info(WebSocketClient2.TAG, strings[0], e2);
                this.client.listener.onError(0, strings[7]);
            } catch (EOFException e3) {
                Logger.debug(WebSocketClient2.TAG, strings[3]);
                this.client.listener.onError(0, strings[1]);
            } catch (SSLException e4) {
                Logger.info(WebSocketClient2.TAG, strings[2], e4);
                this.client.listener.onError(0, strings[5]);
            } catch (Exception e5) {
                // This catch also takes RuntimeExceptions from doHandshake, so the outer handler
                // only sees ones raised while a failure is being reported.
                Logger.info(WebSocketClient2.TAG, strings[6], e5);
                this.client.listener.onError(e5);
            }
        } catch (RuntimeException e6) {
            Logger.fatal(WebSocketClient2.TAG, strings[8], e6);
        }
    }
}
