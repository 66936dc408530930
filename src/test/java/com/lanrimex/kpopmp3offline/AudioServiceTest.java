/*
 * Drives AudioService under Robolectric by handing it play, pause, next, previous and stop intents
 * through onStartCommand, then checking its state. A local broadcast receiver registered in setUp
 * records each STATE extra in order, so tests can assert the exact sequence of state changes.
 * DeviceHost creates and binds the services and reports track lengths to the media player shadow.
 * Each send idles the main looper so that posted work and broadcasts land before the assertions
 * run. The last tests cover replaying a downloaded copy from the cache and holding a play for
 * another playlist until its manager reports that playlist loaded.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver. Assertions compare whole lists, so an extra or
     * missing broadcast fails them.
     */
    private final List<String> states = new ArrayList<>();
    private DeviceHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The host's constructor already creates and binds AudioService, so host.service below
        // returns that same cached instance rather than a second one.
        host = new DeviceHost(app);
        // Registered on the LocalBroadcastManager singleton that DeviceHost.close resets after
        // each test, so receivers from earlier tests never add to this list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.example.kpopmp3offline.extra.STATE"));
            }
        }, filter("com.example.kpopmp3offline.broadcast.STATE_CHANGED"));
        service = host.service(AudioService.class.getName());
        // Drains anything the service posted while it was being created, so each test starts from
        // an idle looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's broadcasts carry the default category, as its receivers' filters do.
     */
    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Every category an intent carries must appear in the filter for it to match, so without the
     * default category these filters would reject the app's broadcasts.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Files, titles and types each hold three entries while descriptions is empty. Index 1 is
     * "Seoul Nights" and index 2 is track_3.ogg, which the tests below depend on.
     */
    static Playlist assetPlaylist(String id) {
        return new Playlist.PlaylistBuilder(id, "Test")
                .addTracks(new String[] {"track_1.ogg", "track_2.ogg", "track_3.ogg"},
                        new String[] {"Morning Light", "Seoul Nights", "Blue Spring"}, new String[0],
                        new String[] {"asset", "asset", "asset"})
                .build();
    }

    /**
     * A negative index leaves out the TRACK_INDEX extra, as pause, next, previous and stop calls
     * do. Every call reuses start id 1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra("com.example.kpopmp3offline.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Broadcasts are delivered on the main looper, so idling here puts them in states before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesAndStopsATrack() {
        service.setPlaylist(assetPlaylist("Audio625787/test"));
        send(service.getPlayAction(), 1);

        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Seoul Nights", service.getNowPlayingText());
        assertEquals(2025, service.getDuration());
        // A shipped asset is played locally, not streamed.
        assertFalse(service.isStreaming());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertEquals("Playing", states.get(states.size() - 1));
        // Four in all: two from the first play, one for the pause and one for the resume. This
        // shows that resuming a paused track does not pass through Preparing again.
        assertEquals(4, states.size());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After a stop no track is held and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void pauseWhilePreparingLeavesTheTrackPaused() {
        service.setPlaylist(assetPlaylist("Audio625787/test"));
        // Called without idling, so the player is still preparing when the pause arrives. Its
        // Playing state is then replaced by Paused.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        send(service.getPauseAction(), -1);

        assertEquals(List.of("Preparing", "Paused"), states);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheModes() {
        Playlist playlist = assetPlaylist("Audio625787/test");
        service.setPlaylist(playlist);
        // Starting from the last index, 2, next wraps to 0 and previous wraps back to 2.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Index 2 is track_3.ogg, which the download test shows is 1899 ms long, so three seconds
        // carries playback past its end. With ONE_TRACK, the same index plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With repeat off, ending the last track stops the service instead of wrapping.
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() throws Exception {
        byte[] song = DeviceHost.readAll(app.getAssets().open("Audio625787/track_3.ogg"));
        // Port 0 lets the system choose a free port, and url() reads it back.
        try (LoopbackServer server = new LoopbackServer(0, song)) {
            String uri = server.url("/hits/1.ogg");
            service.setPlaylist(new Playlist.PlaylistBuilder("Audio625787/test", "Test")
                    .addTracks(new String[] {uri}, new String[] {"Hit One"}, null, new String[] {"remote"}).build());
            send(service.getPlayAction(), 0);
            // Before the download the remote track has no local copy, so it is streamed.
            assertTrue(service.isStreaming());

            AudioCacheService cache = host.service(AudioCacheService.class.getName());
            cache.download(uri, false, false, null);
            // Runs the cache service's worker thread and delivers whatever it posts until both are
            // quiet.
            host.idle();
            assertTrue(cache.isDownloaded(uri));
        }
        // The server is closed by now, and DeviceHost would throw on fetching the URL. Playing
        // without streaming, with track_3's length, therefore shows that the cached file was used.
        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1899, service.getDuration());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManager() {
        service.setPlaylist(assetPlaylist("Audio625787/test"));
        // Wrapped in a PendingIntent so that the service itself can send the load request when the
        // play names another playlist.
        Intent load = Audio625787_PlaylistManager.createLoadIntent(app, "Audio625787_playlist.json");
        Intent play = new Intent(service.getPlayAction())
                .putExtra("com.example.kpopmp3offline.extra.TRACK_INDEX", 1)
                .putExtra("com.example.kpopmp3offline.extra.PLAYLIST_ID", "Audio625787/other")
                .putExtra("com.example.kpopmp3offline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);

        Intent started;
        // Entries recorded by the action-less cache-service bind are skipped. If the load intent
        // was never started, getNextStartedService returns null and the loop throws, failing the
        // test.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getAction() == null);
        assertEquals(load.getAction(), started.getAction());
        // Nothing is played or broadcast until the other playlist arrives.
        assertTrue(states.isEmpty());

        // Stands in for the manager's result. The held play for index 1 then proceeds on the new
        // playlist.
        AudioService.playlistLoaded(assetPlaylist("Audio625787/other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio625787/other", service.getPlaylist().id);
        assertEquals("Seoul Nights", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
