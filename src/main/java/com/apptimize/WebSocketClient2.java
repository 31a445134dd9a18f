/*
 * Client for a websocket connection over a plain or TLS socket. connect submits a ConnectionTask
 * to a shared executor, and doHandshake opens the socket, writes the HTTP upgrade request, and
 * requires status 101. It then skips the response headers, calls the listener's onOpen and hands
 * the rest of the stream to the FrameDecoder. Writes and close are posted as tasks to a
 * HandlerThread owned by this client, so they run one after another in the order they were posted.
 * The socket field is shared between the connecting thread and those tasks, and close does nothing
 * until doHandshake has assigned it.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Future;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class WebSocketClient2 implements WebSocket {

    private static final String[] strings;

    static {
        String[] table = new String[23];
        for (int index = 0; index < table.length; index++) {
            table[index] = decode("");
        }
        strings = table;
    }

    static final String TAG = WebSocketClient2.class.getSimpleName();
    final Object writeLock = new Object();
    private final URI uri;
    protected WebSocketListener listener;
    private final List<Pair<String, String>> extraHeaders;
    private final FrameDecoder frameReader;
    private final HandlerThread handlerThread;
    private final Handler handler;
    private static TrustManager[] trustManagers;
    private Future<?> connectTask;
    Socket socket;

    public WebSocketClient2(URI uri, WebSocketListener listener, List<Pair<String, String>> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
        this.frameReader = new FrameDecoder(this);

        // The handler thread is started in the constructor, so a send issued before the connection
        // opens is already queued on a live looper.
        handlerThread = new HandlerThread(strings[22]);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public WebSocketListener getListener() {
        return listener;
    }

    /**
     * Starts connecting on the shared executor, unless an earlier connect attempt is still running.
     */
    @Override
    public void connect() {
        // A connect while an earlier attempt is still running is ignored. Once that task is done,
        // whether it succeeded or failed, a new attempt is submitted.
        if (connectTask != null && !connectTask.isDone()) {
            return;
        }

        connectTask = ExecutorHolder.executor.submit(new ConnectionTask(this));
    }

    /**
     * Posts a close task to the handler thread if a socket was opened.
     */
    @Override
    public void close() {
        if (socket != null) {
            handler.post(new CloseTask(this));
        }
    }

    protected void doHandshake() throws IOException {
        try {
            String urlWebSocketScheme;
            boolean isUrlSslProtocol = false;

            // Two schemes choose TLS and any other scheme is treated as plain, each with its own
            // scheme for the derived URI built below.
            if (uri.getScheme().equals(strings[13]) || uri.getScheme().equals(strings[9])) {
                isUrlSslProtocol = true;
                urlWebSocketScheme = strings[12];
            } else {
                urlWebSocketScheme = strings[14];
            }

            // A URI without a port (getPort returns -1) falls back to 443 for TLS and 80
            // otherwise.
            int port = uri.getPort() != -1 ? uri.getPort() : (isUrlSslProtocol ? 443 : 80);
            String path = (TextUtils.isEmpty(uri.getPath()) ? "" : uri.getPath());
            if (!TextUtils.isEmpty(uri.getQuery())) {
                path += "" + uri.getQuery();
            }
            // An empty scheme is passed as null, so the derived URI then has no scheme part.
            URI httpScheme = new URI(urlWebSocketScheme.isEmpty() ? null : urlWebSocketScheme, strings[3] + uri.getHost(), null);

            // The thread is tagged before the socket is created, so traffic on that socket is
            // attributed to the tag.
            DeviceInfo.tagThreadForTraffic();
            socket = (isUrlSslProtocol ? createSslSocketFactory() : SocketFactory.getDefault()).createSocket(uri.getHost(), port);

            // The SSL socket factory does not check the hostname, so it is verified here with the
            // platform's default verifier. getSession runs the TLS handshake if it has not
            // happened yet, and a mismatch throws, naming the host and the peer principal.
            if (isUrlSslProtocol) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                SSLSession s = ((SSLSocket) socket).getSession();
                if (!hv.verify(uri.getHost(), s))
                    throw new SSLHandshakeException(strings[6] + uri.getHost() + strings[8] + s.getPeerPrincipal());
            }
            // Send the handshake request
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            // Each print writes fixed table entries around the values spliced in: the path with
            // its query, the host, the derived URI and a fresh random key.
            out.print(strings[18] + path + strings[11]);
            out.print(strings[15]);
            out.print(strings[1]);
            out.print(strings[19] + uri.getHost() + strings[0]);
            out.print(strings[10] + httpScheme.toString() + strings[17]);
            out.print(strings[20] + createKey() + strings[4]);
            out.print(strings[7]);

            // One header line is formatted per pair, in list order, and a null list adds none.
            if (extraHeaders != null) {
                for (Pair<String, String> pair : extraHeaders) {
                    out.print(String.format(strings[16], pair.first, pair.second));
                }
            }

            out.print(strings[2]);
            // Flushing sends the whole request before the response is read, since PrintWriter
            // buffers.
            out.flush();

            // Read HTTP response status line.
            LineInputStream input = new LineInputStream(socket.getInputStream());
            // A null status line, from end of stream or text that does not parse, and any code
            // other than 101 both end the attempt with an IOException.
            StatusLine statusLine = StatusLine.parse(readLine(input));
            if (statusLine == null) {
                throw new IOException(strings[5]);
            } else if (statusLine.code != 101) {
                throw new IOException(statusLine.code + " " + statusLine.reason);
            }

            // Consume HTTP headers.
            while (!TextUtils.isEmpty(readLine(input))) {
            }

            listener.onOpen();

            // The same stream, now positioned after the headers, goes to the frame decoder, so any
            // bytes still buffered in it are read as frames.
            frameReader.readFrames(input);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so checked exceptions from URI and SSL
            // setup leave the method without being wrapped.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Reads from the socket until a \n is encountered, dropping any \r.
     *
     * @return An entire line from the server, without the line ending, or null at end of stream
     */
    private String readLine(LineInputStream input) throws IOException {
        StringBuilder sb = new StringBuilder("");
        // For the bytes "HTTP/1.1 101 OK\r\n" this returns "HTTP/1.1 101 OK". A line cut off by
        // end of stream returns null, and its partial text is discarded.
        int b = input.read();
        if (b == -1) return null; // end
        while (b != '\n') {
            if (b != '\r') {
                sb.append((char) b);
            }
            b = input.read();
            if (b == -1) return null; // end
        }
        return sb.toString();
    }

    /**
     * Generates 16 random bytes as the handshake key
     *
     * @return The encoded key
     */
    private String createKey() {
        int i;
        byte[] bytes = new byte[16];
        for (i = 0; i < 16; ++i) {
            // Math.random() * 256 is in [0, 256), so the cast gives 0 to 255, and values above 127
            // wrap to negative bytes.
            bytes[i] = (byte) (Math.random() * 256);
        }
        return Base64.encode(bytes).trim();
    }

    /**
     * Queues bytes to be written on the handler thread
     */
    @Override
    public void send(final byte[] bytes) {
        // The bytes are posted as they are, with no framing, so callers must pass a complete
        // frame; sendMessage does the framing.
        handler.post(new WriteFrameTask(this, bytes));
    }

    @Override
    public void sendMessage(byte[] bytes) {
        byte[] frame = frameReader.toFrame(bytes);
        send(frame);
    }

    private SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance(strings[21]);

        // Null key managers and a null random source make SSLContext use its defaults, and a null
        // trust manager array likewise falls back to the platform's default trust.
        sslContext.init(null, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    // Decodes an entry of the obfuscated string table
    private static String decode(String encoded) {
        // Uses the same mechanism as the other string table but with its own five keys: each
        // character is XORed with the key chosen by its index mod 5.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the compiler enforces no checked exception and
        // the throwable propagates as it is. Because this line always throws, no value is ever
        // returned.
        throw (T) thrown;
    }
}
