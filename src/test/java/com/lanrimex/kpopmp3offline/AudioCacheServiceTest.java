/*
 * Robolectric tests for the audio cache: AudioCacheService, the services it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) and AudioCacheMap's
 * eviction. Robolectric only records started services, so run() plays the device's part: it takes
 * each started intent, hands it to a service instance, idles the main looper and repeats until
 * nothing is left. A loopback HttpServer serves an audio answer, an HTML answer and a slow
 * streamed answer. A LocalBroadcastManager receiver records the cache's broadcasts, which tests
 * match by their FROM_URI key.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes extra names and B prefixes broadcast actions. Both are joined with short names
     * such as FROM_URI or DOWNLOADED.
     */
    private static final String X = "com.lanrimex.kpopmp3offline.extra.";
    private static final String B = "com.lanrimex.kpopmp3offline.AudioCache.broadcast.";
    /**
     * The payload is not real audio: the HTML test shows that the reply's Content-Type, not the
     * bytes, decides whether a download is kept.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    /**
     * Counted down after the slow reply's first chunk, so the cancel test only cancels a download
     * that is really under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Broadcasts are kept in arrival order, which received relies on when tests compare lists.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Started intents for components this host does not run, e.g. a sent AUTOPLAY_INTENT. */
    private final List<Intent> others = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    /**
     * One downloader is kept across run calls, so a CANCEL reaches the same instance that is doing
     * the download.
     */
    private FileDownloader downloader;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread, so its results are ready by the time the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg"));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8"));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends a chunked body of unknown length, about 100 KiB over roughly
            // five seconds, which leaves time to cancel.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client hung up: the download was cancelled
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter covers all five cache broadcasts, with the default category added as well.
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(B + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // LocalBroadcastManager outlives a test: every receiver registered here leaves in tearDown.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // A single service instance per test; run hands intents for AudioCacheService back to this
        // same instance.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // onDestroy runs before unregistering, so whatever it broadcasts is still caught and
        // nothing is left registered for the next test.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length matches SONG, and close ends the exchange once the body is written.
        ex.sendResponseHeaders(200, SONG.length);
        ex.getResponseBody().write(SONG);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Does what the device would: hands each started intent to a service instance (IntentService
     * work runs directly, a CANCEL goes to the downloader's onStartCommand) and idles the main
     * looper, until nothing is left.
     */
    private void run() {
        // Idling first lets queued main-thread work start its services before the queue is read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component gets the name "", which matches no branch, so it lands
            // in others.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                // An intent with an action is a control request such as CANCEL and goes through
                // onStartCommand. A plain download request runs its work synchronously on the test
                // thread.
                if (intent.getAction() != null) {
                    downloader.onStartCommand(intent, 0, 1);
                } else {
                    downloader.onHandleIntent(intent);
                }
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                // The saver, loader and updater each get a fresh instance per intent.
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                others.add(intent);
            }
            // Idling after each intent delivers the broadcasts and callbacks it produced before
            // the next intent is handled.
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Duplicates are kept, so comparing the result to a list also checks how many times a key was
     * reported.
     */
    private List<String> received(String name) {
        List<String> keys = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((B + name).equals(intent.getAction())) {
                keys.add(intent.getStringExtra(X + "FROM_URI"));
            }
        }
        return keys;
    }

    private PendingIntent playIntent() {
        // IdGenerator.next gives every PendingIntent its own request code, so separate play
        // intents are not merged. The target test.Player is not run by run(), so a sent intent
        // ends up in others.
        return PendingIntent.getService(app, IdGenerator.next(), new Intent("test.PLAY").setClassName(app, "test.Player"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void boundDownloadCachesFileAutoplaysAndDeleteRemovesIt() throws IOException {
        // The test reaches the service through its binder, the way a bound client would.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
        String key = url("/song.mp3");

        assertTrue(bound.download(key, false, true, playIntent()));
        run();

        // The cached file sits directly in the cache directory and holds exactly the served bytes.
        File file = new File(bound.getFilePath(key));
        assertEquals(new File(bound.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(bound.isDownloaded(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, bound.getItem(key).state);
        assertEquals(List.of(key), received("DOWNLOADED"));
        // The autoplay PendingIntent was sent once the download finished.
        assertEquals("test.PLAY", others.get(0).getAction());
        // With no download pending, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(bound.deleteItem(key));
        run();
        assertFalse(file.exists());
        assertFalse(bound.isDownloaded(key));
        assertEquals(List.of(key), received("DELETED"));
    }

    @Test
    public void downloadAndDeleteIntentsWorkWithoutBinding() {
        String key = url("/song.mp3");
        // Plain intents with the FROM_URI extra do the same work without any binding.
        service.onStartCommand(new Intent("com.lanrimex.kpopmp3offline.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", key), 0, 1);
        run();
        File file = new File(service.getFilePath(key));
        assertTrue(file.exists());
        assertTrue(service.isDownloaded(key));
        assertEquals(List.of(key), received("DOWNLOADED"));

        service.onStartCommand(new Intent("com.lanrimex.kpopmp3offline.AudioCache.action.DELETE").putExtra(X + "FROM_URI", key), 0, 2);
        run();
        assertFalse(file.exists());
        assertEquals(List.of(key), received("DELETED"));
    }

    @Test
    public void cancelDuringSlowDownloadEndsCancelled() throws Exception {
        String key = url("/slow.mp3");
        service.download(key, false, false, null);
        // The request is taken by hand instead of through run, so the downloader runs on its own
        // thread and the test thread stays free to cancel.
        Intent request = shadowOf(app).getNextStartedService();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

        // run delivers the resulting CANCEL to the same downloader through onStartCommand while
        // the worker is still reading.
        service.cancelDownload(key);
        run();
        // Waits up to five seconds for the worker to end. The second run handles whatever the
        // worker started on its way out.
        worker.join(5000);
        run();

        assertFalse(worker.isAlive());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
        assertFalse(service.isDownloaded(key));
        assertFalse(new File(service.getFilePath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        String key = url("/page.mp3");
        // The HTML Content-Type makes the download fail: the item ends in ERROR, the file is
        // absent and one ERROR broadcast is sent with no DOWNLOADED.
        service.requestDownload(key);
        run();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(key).state);
        assertFalse(new File(service.getFilePath(key)).exists());
        assertEquals(1, received("ERROR").size());
        assertTrue(received("DOWNLOADED").isEmpty());
    }

    @Test
    public void savedCacheLoadsInNewServiceInstance() {
        // The current file selects which cache the item calls change. Here item k gets size 42,
        // position 7 and state STOPPED.
        service.setCurrentFile("saved.dat");
        service.setItemInfo("k", 42, CacheItem.CacheState.STOPPED);
        service.setItemPosition("k", 7);
        service.onStartCommand(new Intent("com.lanrimex.kpopmp3offline.AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "saved.dat"), 0, 1);
        run();
        service.onDestroy();
        run();

        // Registering null under the name keeps the new instance from reusing the earlier
        // in-memory cache, so it has to read saved.dat.
        AudioCacheService.registerCache("saved.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(new Intent("com.lanrimex.kpopmp3offline.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "saved.dat"), 0, 1);
        // The LOAD_CACHE intent is only queued at this point; run then hands it to the loader
        // after the current file is set.
        service.setCurrentFile("saved.dat");
        run();

        CacheItem item = service.getItem("k");
        assertEquals(42, item.size);
        assertEquals(7, item.position);
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
    }

    @Test
    public void changeWhileSaveRunsIsSavedLater() throws InterruptedException {
        service.setCurrentFile("busy.dat");
        // run lets anything the file switch started finish before the change to a is made.
        run();
        service.setItemInfo("a", 1, CacheItem.CacheState.READY);
        service.onStartCommand(new Intent("com.lanrimex.kpopmp3offline.AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "busy.dat"), 0, 1);
        // The saver writes the file; its SAVED report reaches the service only after a later change.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // A short pause puts b's change strictly after the save that held only a.
        Thread.sleep(10);
        service.setItemInfo("b", 2, CacheItem.CacheState.READY);
        run();
        service.onDestroy();
        run();

        AudioCacheService.registerCache("busy.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("busy.dat");
        run();
        assertTrue(service.isSaved("a"));
        assertTrue(service.isSaved("b"));
    }

    @Test
    public void mergeAndDeleteFoldsOtherFileInOnce() {
        // Switching from old.dat to merged.dat saves old.dat with item old, as the next assertion
        // checks.
        service.setCurrentFile("old.dat");
        service.setItemInfo("old", 1, CacheItem.CacheState.READY);
        service.setCurrentFile("merged.dat");
        run();
        assertTrue(app.getFileStreamPath("old.dat").exists());
        // Dropping the registered cache for old.dat makes the merge read it from its file.
        AudioCacheService.registerCache("old.dat", null);
        service.setItemInfo("new", 2, CacheItem.CacheState.READY);

        service.mergeAndDelete("old.dat");
        run();
        assertTrue(service.isSaved("old"));
        assertTrue(service.isSaved("new"));
        assertFalse(app.getFileStreamPath("old.dat").exists());

        // Merged away: never asked for again.
        service.mergeAndDelete("old.dat");
        // After the merge, old.dat is no longer requested, so no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void evictionDeletesOldestItemsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each evicted key together with the flag it receives for
        // the file deletion.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        // Only a gets a file name and a real file. Adding b and c pushes the count past two, which
        // evicts a, the oldest, and deletes its file, and the listener gets true.
        map.setFileName("a", map.createFileName("a"));
        File file = new File(map.getPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setState("b", CacheItem.CacheState.READY);
        map.setState("c", CacheItem.CacheState.READY);

        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void foregroundLastsWhileDownloadsArePendingOnly() {
        String a = url("/song.mp3");
        // The query string makes a second key for the same server path.
        String b = url("/song.mp3?b");
        service.download(a, false, false, null);
        // A repeated request for a key that is already pending still returns true, but a is
        // reported downloaded only once below.
        assertTrue(service.download(a, false, false, null));
        service.download(b, false, false, null);
        assertTrue(service.isPending(a) && service.isPending(b));

        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Only the first request, for a, is handled here. The service stays in the foreground
        // while b is still pending.
        downloader.onHandleIntent(shadowOf(app).getNextStartedService());
        idle();
        assertFalse(service.isPending(a));
        assertFalse(shadowOf(service).isForegroundStopped());
        run();
        assertEquals(List.of(a, b), received("DOWNLOADED"));
        assertFalse(service.isPending(b));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already in the cache: no request, and the service stays out of the foreground.
        service.download(a, false, false, null);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of(a), received("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void resultForAnotherFileIsRecordedThereByUpdater() {
        String key = url("/song.mp3");
        service.setCurrentFile("first.dat");
        // The download starts while first.dat is current, and the switch to second.dat happens
        // before it runs.
        service.download(key, false, true, playIntent());
        service.setCurrentFile("second.dat");
        run();

        // The result goes to first.dat's cache, not to the current second.dat. The DOWNLOADED
        // broadcast and the autoplay are still sent.
        assertFalse(service.isSaved(key));
        assertTrue(AudioCacheService.getCache("first.dat").isDownloaded(key));
        assertEquals(List.of(key), received("DOWNLOADED"));
        assertEquals("test.PLAY", others.get(0).getAction());
        assertFalse(service.isPending(key));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Reopening first.dat from its file shows the download that the updater recorded there.
        AudioCacheService.registerCache("first.dat", null);
        service.setCurrentFile("first.dat");
        run();
        assertTrue(service.isDownloaded(key));
    }
}
