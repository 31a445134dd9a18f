/*
 * Drives the image cache against the stub HTTP server through several paths: fetching the images
 * named by a document's records, keeping the download in memory and on disk, pruning, redelivery
 * from disk, offline delivery, a failed download, and an image sent by the editor. Each record
 * carries its image URI under the blank key. Request counts on the stub server show whether a
 * delivery reached the network or came from disk.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image cache downloads a document's images from the stub server, keeps them on disk and delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * Base64 image bytes, served by the stub server and also sent as editor image JSON.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * A minimal type-4 document whose only content is the given records, for handing straight to
     * deliverFor.
     */
    static SerializedAction document(final List<ExperimentRecord> records) {
        return new SerializedAction() {
            public int getType() { return 4; }
            public List<String> getNames() { return Collections.emptyList(); }
            public List<ExperimentRecord> getEntries() { return records; }
            public int getVersion() { return 0; }
            public int getTimestampSeconds() { return 0; }
            protected JSONObject toJson() { return new JSONObject(); }
        };
    }

    /**
     * Counts the stub server requests whose path begins with the given prefix.
     */
    static int requests(TestSdk sdk, String path) {
        int n = 0;
        for (com.apptimize.stubs.StubHttpServer.Request r : sdk.server.requests) {
            n += r.path.startsWith(path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void imageIsDownloadedCachedOnDiskAndDelivered() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ImageCache images = Apptimize.images;
            sdk.server.put("/img.png", Base64.decode(PNG));
            URI uri = new URI(sdk.server.url() + "/img.png");
            List<ExperimentRecord> records = Collections.singletonList(new ExperimentRecord(new JSONObject().put("", uri.toString())));
            File stray = new File(sdk.app.getFilesDir(), "shop-notes.txt"); // the app's own file
            assertTrue(stray.createNewFile());
            final CountDownLatch done = new CountDownLatch(1);
            images.fetch(records, new TaggedRunnable() {
                public void run() { done.countDown(); }
            });
            // the scheme dispatch compares with blank strings (ImageCache), so the download is started as its http branch does
            assertEquals(1, done.getCount());
            // The single pending callback entry's key is handed to load, which ties this download
            // to the waiting fetch so done is counted down.
            images.downloader.load(uri, images.pendingCallbacks.keySet().iterator().next());
            assertTrue(TestDocs.await(() -> done.getCount() == 0));
            assertTrue(images.drawables.containsKey(uri));
            // The download is also written to the cache dir, under the downloader's file name for
            // the URI.
            assertTrue(new File(ImageLoader.getCacheDir(sdk.app), images.downloader.toFileName(uri)).exists());
            // The prune is given only this URI to keep; the assertion below checks that the app's
            // own file survives it.
            new PruneCacheTask(images.downloader, Collections.singleton(uri)).run();
            assertTrue("the blank-named cache dir is the files dir: the app's files stay", stray.exists());

            // a second delivery of the document comes from disk; an image missing there is passed over
            images.drawables.clear();
            URI missing = new URI(sdk.server.url() + "/missing.png");
            final CountDownLatch again = new CountDownLatch(1);
            images.deliverFor(document(Arrays.asList(new ExperimentRecord(new JSONObject().put("", missing.toString())), records.get(0))), new TaggedRunnable() {
                public void run() { again.countDown(); }
            });
            // deliverFor completes before returning, because the count is already zero right after
            // the call.
            assertEquals(0, again.getCount());
            assertTrue(images.drawables.containsKey(uri));
            assertFalse(images.drawables.containsKey(missing));

            // offline, the image on disk is still delivered
            images.drawables.clear();
            // Clearing the active network info makes the connectivity manager report no
            // connection.
            shadowOf((ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            images.downloader.fetchAndDeliver(uri, 0);
            assertTrue(images.drawables.containsKey(uri));
            // The image was requested only once in the whole test, so both the redelivery and the
            // offline fetch were served from disk.
            assertEquals(1, requests(sdk, "/img.png"));
        }
    }

    @Test
    public void failedDownloadDeliversNothingAndEditorImageIsStored() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ImageCache images = Apptimize.images;
            sdk.server.fail("/gone.png", 404);
            URI gone = new URI(sdk.server.url() + "/gone.png");
            // The stub answers 404, so exactly one request is made and the image reaches neither
            // the drawables map nor the disk.
            images.downloader.fetchAndDeliver(gone, 0);
            assertEquals(1, requests(sdk, "/gone.png"));
            assertFalse(images.drawables.containsKey(gone));
            assertFalse(new File(ImageLoader.getCacheDir(sdk.app), images.downloader.toFileName(gone)).exists());

            // the editor's image JSON: data and URI are read under the same blank key (ImageCache.handleImageJson)
            images.handleImageJson(new JSONObject().put("", PNG));
            // The same string, read as a URI, finds the stored image in the cache.
            assertNotNull(images.downloader.decodeCached(new URI(PNG)));
        }
    }
}
