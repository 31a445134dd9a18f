// Stand-in for the live editor's websocket server, on loopback only. Java-WebSocket does the
// handshake and framing; the server records what the SDK sends and sends the commands it is given.
package com.apptimize.stubs;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StubEditorServer extends WebSocketServer {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
    private volatile WebSocket client;

    public StubEditorServer() throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        for (int i = 0; i < 100 && getPort() == 0; i++) {
            Thread.sleep(20);
        }
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** Waits for the SDK to connect. */
    public boolean awaitClient(long millis) throws InterruptedException {
        WebSocket ws = opened.poll(millis, TimeUnit.MILLISECONDS);
        if (ws != null) {
            client = ws;
        }
        return client != null;
    }

    /** Sends one command to the connected SDK. */
    public void send(String text) {
        client.send(text);
    }

    /** The next message the SDK sent, or null after the wait. */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        opened.add(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn == client) {
            client = null;
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }

    public void shutdown() throws InterruptedException {
        stop(1000);
    }
}
