/*
 * Tests the track-info and stream-metadata tasks against a local HttpServer on a free port, which
 * is started before each test and stopped after it. Both callbacks append to the shared results
 * list. awaitResults polls that list while draining the main looper. trackCallback also asserts
 * that it runs on the main looper and stores "null" for a null info. The tests cover tags read
 * from an asset and from the same bytes served remotely, a tagless file and a failed download, a
 * parsed status page, and the error codes -3, -1 and -2, each followed by the shared empty
 * metadata.
 */
package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String FOLDER = "Audio307571/playlist_790458_617121_307571";

    private HttpServer server;
    /** What the test server answers: status code and body, per path. */
    private int answerCode = 200;
    private byte[] answer;
    private byte[] file;

    /**
     * Holds callback results in arrival order; tests index into it by position.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html gets answer, and every other path gets file; the metadata tests depend
            // on the status request landing on /7.html, because file is null there.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html") ? answer : file;
            // The body length is sent as the content length, so body must not be null.
            exchange.sendResponseHeaders(answerCode, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the callback has recorded {@code count} results. */
    private void awaitResults(int count) throws InterruptedException {
        // The same ten-second cap as in the service test: up to 1000 rounds of idling the looper
        // and sleeping 10 ms.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Requires exactly count results, so a surplus callback also fails.
        assertEquals(count, results.size());
    }

    private final TrackInfoCallback trackCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            // A null info is stored as the string "null" so the list keeps one entry per callback.
            results.add(info == null ? "null" : info);
        }
    };

    /** Records like the screens: the error code and uri, then the metadata. */
    private final MetadataFetchTask.MetadataCallback metadataCallback = new MetadataFetchTask.MetadataCallback() {
        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onMetadataError(String html, int code) {
            results.add(code + " " + html);
        }
    };

    private static byte[] readAsset(Context context, String path) throws Exception {
        InputStream in = context.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void readsTagsOfAssetAndRemoteFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = context.getResources().getStringArray(R.array.Audio307571_track_files)[0];
        String title = context.getResources().getStringArray(R.array.Audio307571_track_titles)[0];

        new AssetTrackInfoTask(trackCallback).execute(context.getAssets().openFd(FOLDER + "/" + name));
        awaitResults(1);
        TrackInfo asset = (TrackInfo) results.get(0);
        assertEquals(title, asset.title);
        // Artist and album are only required to be non-empty; the year must be exactly four
        // digits.
        assertTrue(asset.artist.length() > 0 && asset.album.length() > 0);
        assertTrue(asset.year.matches("\\d{4}"));

        // The same asset bytes are served over HTTP, so the remote task must read the same tags.
        file = readAsset(context, FOLDER + "/" + name);
        new RemoteTrackInfoTask(trackCallback).execute(url("/" + name));
        awaitResults(2);
        TrackInfo remote = (TrackInfo) results.get(1);
        // Concatenating the four fields compares them all in one assertion.
        assertEquals(asset.title + asset.artist + asset.album + asset.year,
                remote.title + remote.artist + remote.album + remote.year);

        // A file without tags, and a failed download, give null.
        file = "RIFF\4\0\0\0WAVE".getBytes("US-ASCII");
        new RemoteTrackInfoTask(trackCallback).execute(url("/plain.wav"));
        awaitResults(3);
        // The status code stays 404, so /missing.wav is answered with 404 and the same tagless
        // body.
        answerCode = 404;
        new RemoteTrackInfoTask(trackCallback).execute(url("/missing.wav"));
        awaitResults(4);
        assertEquals("null", results.get(2));
        assertEquals("null", results.get(3));
    }

    @Test
    public void readsStreamStatusPage() throws Exception {
        // Reading the assertions below against this body: 12 is current listeners, 1 is status, 40
        // is peak, 100 is max, 9 is unique and 128 is bitrate. Everything after the sixth comma is
        // the title, with its own comma kept and &amp; decoded.
        answer = "<html><body>12,1,40,100,9,128,Band &amp; Co - Song, Part 2</body></html>".getBytes("UTF-8");
        new MetadataFetchTask(metadataCallback).execute(url("/stream;stream.mp3"));
        awaitResults(1);
        StreamMetadata metadata = (StreamMetadata) results.get(0);
        assertEquals(1, metadata.status);
        assertEquals("12 9 40 100 128", metadata.currentListeners + " " + metadata.uniqueListeners + " "
                + metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.bitrate);
        assertEquals("Band & Co - Song, Part 2", metadata.getSongTitle());
    }

    @Test
    public void reportsStatusPageFailuresThenEmptyMetadata() throws Exception {
        String stream = url("/stream");

        // A 200 response whose page reports ICY 404 gives code -3 with the stream URL.
        answer = "<html><body>ICY 404 Resource Not Found</body></html>".getBytes("UTF-8");
        new MetadataFetchTask(metadataCallback).execute(stream);
        // Each failure produces two callbacks: the error first, then StreamMetadata.empty().
        awaitResults(2);
        assertEquals("-3 " + stream, results.get(0));
        assertSame(StreamMetadata.empty(), results.get(1));

        // An HTTP 404 status gives code -1.
        answerCode = 404;
        new MetadataFetchTask(metadataCallback).execute(stream);
        awaitResults(4);
        assertEquals("-1 " + stream, results.get(2));
        assertSame(StreamMetadata.empty(), results.get(3));

        // With the server stopped, the connection fails and gives code -2.
        server.stop(0);
        new MetadataFetchTask(metadataCallback).execute(stream);
        awaitResults(6);
        assertEquals("-2 " + stream, results.get(4));
        assertSame(StreamMetadata.empty(), results.get(5));
    }
}
