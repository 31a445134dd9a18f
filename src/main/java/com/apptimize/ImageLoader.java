/*
 * Loads bitmaps for URIs and reports each one to an ImageCallback together with its batch number.
 * A bitmap comes either from a file under the app's files directory or from a URLConnection
 * download whose bytes are saved to that directory. The public entry points load and prefetch only
 * submit tasks to the shared executor. fetchAndDeliver and download keep the CacheIndex in step: a
 * URI is marked used on a cache hit and marked done after every fetch attempt. Disk access runs
 * with StrictMode disk writes allowed, and the previous thread policy is restored in a finally
 * block.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageLoader
{
    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Needed only to find the files directory that holds the cache.
     */
    Context context;
    private ImageCallback listener;
    private ExecutorService executor;
    private final CacheIndex cacheIndex;
    private final ConnectivityChecker connectivity;

    public ImageLoader(ImageCallback listener, Context context, ExecutorService executor, ConnectivityChecker connectivity, CacheIndex cacheIndex) {
        this.listener = listener;
        this.context = context;
        this.executor = executor;
        this.connectivity = connectivity;
        this.cacheIndex = cacheIndex;
        // This task is queued during construction, so it is submitted ahead of any work that load
        // or prefetch queue later.
        executor.submit(new WbCallbackTask(this));
    }

    public void load(final URI uri, final int batchNumber) {
        executor.submit(new UploadBatchTask(this, uri, batchNumber));
    }

    /**
     * A local URI whose file decodes is delivered straight away. Any other URI goes through
     * download, and so does a local URI whose file is missing or undecodable. The URI is marked
     * done in both branches, even when download returns null, but the listener hears only about
     * non-null bitmaps.
     */
    void fetchAndDeliver(URI uri, int batchNumber) {
        Bitmap result;
        if (isLocalUri(uri) && (result = decodeCached(uri)) != null) {
            cacheIndex.markDone(uri);
            listener.onBitmapLoaded(uri, result, batchNumber);
        } else {
            result = download(uri);
            cacheIndex.markDone(uri);
            if (result != null)
                listener.onBitmapLoaded(uri, result, batchNumber);
        }
    }

    /**
     * Checks in a fixed order: first the cache index, decoding from disk on a hit, then the
     * offline check, then the network. A hit can still return null if the file is missing.
     */
    private Bitmap download(URI uri) {
        if (cacheIndex.contains(uri)) {
            cacheIndex.markUsed(uri);
            return decodeCached(uri);
        }

        if (connectivity.isOffline()) {
            Logger.debug(TAG, strings[4] + uri);
            return null;
        }

        try {
            DeviceInfo.tagThreadForTraffic();
            URLConnection connection = uri.toURL().openConnection();
            // Connect and read each get 15000 ms, so a stalled request can take about 30 s before
            // a SocketTimeoutException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();

            byte[] buf = DataUtils.readAll(new BufferedInputStream(connection.getInputStream()));
            // The bytes are saved before decoding, so they reach disk even if decodeByteArray
            // returns null for undecodable data.
            saveToDisk(uri, buf);

            return BitmapFactory.decodeByteArray(buf, 0, buf.length);
        } catch (MalformedURLException e) {
            // MalformedURLException and SocketTimeoutException are both subtypes of IOException,
            // so their catches must precede the IOException catch. Every failure ends in a null
            // return.
            Logger.error(TAG, strings[5], e);
        } catch (SocketTimeoutException e) {
            Logger.verbose(TAG, strings[6] + uri);
        } catch (IOException e) {
            Logger.warn(TAG, strings[7], e);
        }

        return null;
    }

    /**
     * Returns null when the file is missing or when opening or decoding throws.
     * BitmapFactory.decodeStream itself returns null for data it cannot decode.
     */
    public Bitmap decodeCached(URI key) {
        File file = new File(getCacheDir(context), toFileName(key));

        // allowThreadDiskWrites also permits disk reads. It returns the old policy so that the
        // finally block can restore it, even on the early return below.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.exists()) {
                return null;
            }

            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                Bitmap result = BitmapFactory.decodeStream(in);
                in.close();
                return result;
            } catch (Exception e) {
                Logger.error(TAG, strings[3] + key, e);
                try {
                    if (in != null) in.close();
                } catch (Exception e2) {
                    //Do nothing
                }

                return null;
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * Overwrites any existing file of the same name. Failures are logged and swallowed, including
     * a missing cache directory, so the caller never learns whether the write happened.
     */
    public void saveToDisk(URI uri, byte[] buf) {
        File file = new File(getCacheDir(context), toFileName(uri));
        try {
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
            try {
                FileOutputStream fout = new FileOutputStream(file);
                FileChannel fc = fout.getChannel();
                try {
                    fc.write(ByteBuffer.wrap(buf));
                } finally {
                    fc.close();
                }
            } finally {
                StrictMode.setThreadPolicy(old);
            }
        } catch (Exception e) {
            Logger.error(TAG, strings[0] + uri, e);
        }
    }

    /**
     * Compares the scheme with two entries of the string table. The URI must be absolute, since
     * getScheme() returns null when there is no scheme.
     */
    public boolean isLocalUri(URI uri) {
        String scheme = uri.getScheme();
        return scheme.equals(strings[2]) || scheme.equals(strings[1]);
    }

    /**
     * Static so that it can be used without an instance. It only builds the path and does not
     * create the directory.
     */
    public static File getCacheDir(Context context) {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            String filesDirPath = context.getFilesDir().getPath();
            File parent = new File(filesDirPath);
            return new File(parent, strings[8]);
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * mkdir creates only the last path level, under the files directory. Its boolean result is
     * ignored, so an existing directory is fine.
     */
    final void ensureCacheDir() {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            getCacheDir(context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    final String toFileName(URI key) {
        return key.toString().replace('/', '_');
    }

    /**
     * Submits a PruneCacheTask with the set of URIs to keep. Nothing runs on the calling thread.
     */
    public void prefetch(Set<URI> keep) {
        executor.submit(new PruneCacheTask(this, keep));
    }

    private static final String[] strings;

    //Decodes the XOR-obfuscated string table
    static {
        String[] values = new String[]{"", "", "", "", "", "", "", "", ""};

        for (int i = 0; i < values.length; i++) {
            char[] chars = values[i].toCharArray();

            for (int k = 0; k < chars.length; k++) {
                int key;
                // The key cycles with period 5 over character position k. For example, k = 7 gives
                // 7 % 5 = 2, which selects key 72.
                switch (k % 5) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 53;
                        break;
                    case 2:
                        key = 72;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 1;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }

            // Interning makes equal table entries share one String instance.
            values[i] = (new String(chars)).intern();
        }

        strings = values;
    }
}
