/*
 * Checks the two info tasks against real input. StreamInfoTask fetches a Shoutcast 7.html page
 * from a local HttpServer, and AssetInfoTask reads tags that Robolectric's metadata shadow returns
 * for an asset. A shared callback copies every reported value into fields. finish blocks on the
 * task, then idles the main looper so onPostExecute delivers those values before the asserts read
 * them. Only one server is held in the server field at a time, and stopServer shuts down the last
 * one.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private AudioItem reportedItem;
    private ShoutcastInfo reportedInfo;
    private String reportedRaw;
    private String reportedText;
    private String failure;

    /**
     * onTrackInfoStarted is ignored; only the final result or failure is recorded.
     */
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(AudioItem item, ShoutcastInfo trackInfo, String rawMetadata, String processedMetadata) {
            reportedItem = item;
            reportedInfo = trackInfo;
            reportedRaw = rawMetadata;
            reportedText = processedMetadata;
        }

        @Override
        public void onTrackInfoFailed(AudioItem item, String statusMessage) {
            reportedItem = item;
            failure = statusMessage;
        }

        @Override
        public void onTrackInfoStarted(AudioItem item) {
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Serves body as /7.html on 127.0.0.1 and returns a stream URL on that server. */
    private String serve(final String body) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, while the returned address is the stream's, so the task is
        // expected to derive the 7.html address from it.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives the client a fixed-size body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void runStreamInfo(String url) throws Exception {
        finish(new StreamInfoTask(AudioItem.empty(), callback).execute(url));
    }

    /** Waits for the background work, then delivers onPostExecute on the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Clears the previous result and failure so leftover values cannot satisfy the next
        // checks. reportedItem, reportedRaw and reportedText are not cleared.
        failure = null;
        reportedInfo = null;
        // Waits at most ten seconds for doInBackground. onPostExecute is posted to the main looper
        // and runs only during the idle that follows.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoReportsTheSevenFields() throws Exception {
        // The body has seven comma-separated fields, and the title, the seventh, contains commas
        // of its own that the test expects to stay in the title.
        String html = "<html><body>5,1,12,100,4,128,Artist - Song, Part 2</body></html>";
        String url = serve(html);
        AudioItem item = new AudioItem(url, "Radio", "", AudioItem.TrackType.LIVE_STREAM);

        finish(new StreamInfoTask(item, callback).execute(url));

        assertNull(failure);
        assertSame(item, reportedItem);
        assertEquals(5, reportedInfo.currentListeners);
        assertEquals(1, reportedInfo.serverStatus);
        assertEquals(12, reportedInfo.peakListeners);
        assertEquals(100, reportedInfo.maxListeners);
        assertEquals(4, reportedInfo.uniqueListeners);
        assertEquals(128, reportedInfo.bitrate);
        assertEquals("Artist - Song, Part 2", reportedInfo.getSongTitle());
        // The raw metadata is the whole body including its tags, while the parsed title has none.
        assertEquals(html, reportedRaw);
    }

    @Test
    public void streamInfoFailsForOtherAnswersAndClosedPort() throws Exception {
        // Fewer than seven fields gives a failure message holding the body text with the tags
        // removed.
        String url = serve("<html><body>Not found, sorry</body></html>");
        runStreamInfo(url);
        assertNull(reportedInfo);
        assertEquals("Not a Shoutcast 7.html answer: Not found, sorry", failure);
        // The next serve call replaces the field, so this server must be stopped here or it would
        // stay open past the test.
        server.stop(0);

        // Seven fields that are not numbers are refused with the same message.
        url = serve("<html><body>a,b,c,d,e,f,g</body></html>");
        runStreamInfo(url);
        assertNull(reportedInfo);
        assertEquals("Not a Shoutcast 7.html answer: a,b,c,d,e,f,g", failure);

        int closedPort;
        // Binding port 0 and closing at once yields a port where most likely nothing listens, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        runStreamInfo("http://127.0.0.1:" + closedPort + "/");
        assertNull(reportedInfo);
        // The failure message starts with the exception's class name.
        assertTrue(failure.startsWith("java.net.ConnectException"));
    }

    @Test
    public void assetInfoReportsTheMetadata() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio625787/track_1.ogg");
        // The shadow looks up metadata by this descriptor, offset and length, so they must match
        // what the task passes to its retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AudioItem item = new AudioItem("track_1.ogg", "Morning Light", "", AudioItem.TrackType.ASSET);

        finish(new AssetInfoTask(item, callback).execute(afd));

        assertSame(item, reportedItem);
        // An asset has no stream info, so the shared ShoutcastInfo.empty() instance is expected.
        assertSame(ShoutcastInfo.empty(), reportedInfo);
        // Title and year are joined with a newline in the processed text.
        assertEquals("Tone\n2024", reportedText);
    }
}
