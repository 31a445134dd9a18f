// Stand-in for the live editor's websocket server, on loopback only. A plain socket server: it reads the
// client's upgrade request (whatever bytes it sends), answers with an HTTP status line (101 by default),
// then reads the client's masked frames and writes unmasked ones. It records what the SDK sends and
// sends the commands a test gives.
package com.apptimize.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StubEditorServer implements AutoCloseable {
    /** Texts of the messages the SDK sent, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** The upgrade requests the clients sent, one per connection. */
    public final BlockingQueue<String> handshakes = new LinkedBlockingQueue<>();
    /** Status lines to answer the next upgrades with; 101 once they are used up. */
    public final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final BlockingQueue<Socket> opened = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> pongs = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private volatile Socket client;

    public StubEditorServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "StubEditorServer");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** Waits for the next client to finish its upgrade. */
    public boolean awaitClient(long millis) throws InterruptedException {
        Socket socket = opened.poll(millis, TimeUnit.MILLISECONDS);
        if (socket != null) {
            client = socket;
        }
        return socket != null;
    }

    /** Sends one text frame to the connected SDK. */
    public synchronized void send(String text) throws IOException {
        writeFrame(client.getOutputStream(), 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Pings the connected SDK and waits for its pong: the client has then handled all that came before. */
    public boolean ping(long millis) throws IOException, InterruptedException {
        synchronized (this) {
            writeFrame(client.getOutputStream(), 0x9, "ping".getBytes(StandardCharsets.UTF_8));
        }
        return "ping".equals(pongs.poll(millis, TimeUnit.MILLISECONDS));
    }

    /** The next message the SDK sent, or null after the wait. */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Drops the current connection without a close frame. */
    public void drop() throws IOException {
        client.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "StubEditorClient");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            handshakes.add(readUpgrade(s, in));
            String status = answers.poll();
            OutputStream out = s.getOutputStream();
            if (status != null) {
                out.write((status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            opened.add(s);
            readFrames(in, out);
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** The request ends at a blank line, or when the client has sent what it has and waits. */
    private static String readUpgrade(Socket s, DataInputStream in) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        s.setSoTimeout(200);
        try {
            for (int b; (b = in.read()) != -1; ) {
                request.write(b);
                if (request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
            if (request.size() == 0) {
                throw e;
            }
        }
        s.setSoTimeout(0);
        return request.toString(StandardCharsets.ISO_8859_1);
    }

    private void readFrames(DataInputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            int opcode = b0 & 0x0F;
            if (opcode == 0x8) {
                synchronized (this) {
                    writeFrame(out, 0x8, new byte[0]);
                }
                return;
            } else if (opcode == 0x9) {
                synchronized (this) {
                    writeFrame(out, 0xA, payload);
                }
            } else if (opcode == 0xA) {
                pongs.add(new String(payload, StandardCharsets.UTF_8));
            } else if (opcode <= 0x2) {
                message.write(payload);
                if ((b0 & 0x80) != 0) {
                    received.add(message.toString(StandardCharsets.UTF_8));
                    message.reset();
                }
            }
        }
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (data.length < 126) {
            frame.write(data.length);
        } else if (data.length <= 0xFFFF) {
            frame.write(126);
            frame.write(data.length >>> 8);
            frame.write(data.length);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) data.length >>> shift));
            }
        }
        frame.write(data);
        out.write(frame.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
    }
}
