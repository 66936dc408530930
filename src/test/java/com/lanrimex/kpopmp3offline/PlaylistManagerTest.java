/*
 * Exercises the first screen's playlist manager by calling onHandleIntent directly on the test
 * thread. Every local broadcast the managers send is collected and reduced to its action suffix
 * plus any STATUS extra, such as "PLAYLIST_NOT_LOADED STALE". Loads are checked against a maximum
 * file age. Expansions build a playlist from the resource arrays, fetching remote tracks from a
 * LoopbackServer on the demo port. Cancellation and the second screen's manager are covered too.
 * Where a load needs a file, Playlist.PlaylistLoader saves one to the app's files directory first.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named PREFIX plus "action." or "broadcast.". Extras use EXTRA,
     * which carries no screen name, so both managers read the same extra keys.
     */
    private static final String PREFIX = "com.example.kpopmp3offline.Audio625787.PlaylistManager.";
    private static final String EXTRA = "com.example.kpopmp3offline.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Accumulates across run calls; tests clear it between steps when they compare a fresh result.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio625787_PlaylistManager manager;

    @Before
    public void setUp() {
        // One receiver listens to both screens' managers, using the default-category filter from
        // AudioServiceTest.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, AudioServiceTest.filter(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR",
                "com.example.kpopmp3offline.Audio625788.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.example.kpopmp3offline.Audio625788.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "com.example.kpopmp3offline.Audio625788.PlaylistManager.broadcast.PLAYLIST_SAVED"));
        // Only created. Its own worker thread is never given intents, since run() calls
        // onHandleIntent directly.
        manager = Robolectric.buildIntentService(Audio625787_PlaylistManager.class).create().get();
    }

    /**
     * Returns every broadcast collected so far, not just the ones these intents caused.
     */
    private List<String> run(Intent... intents) {
        // The test is the worker thread; only a cancel goes through onStartCommand, as it must.
        for (Intent intent : intents) {
            if (intent.getAction().endsWith("CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            } else {
                manager.onHandleIntent(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> results = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The greedy pattern strips everything through the last "broadcast.". For example,
            // ".../broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED
            // STALE".
            results.add(broadcast.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? " " + status : ""));
        }
        return results;
    }

    /**
     * The test below shows that a maxAge of 0 loads a file whatever its age.
     */
    private static Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio625787_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The name picks which screen's resource arrays and file are used. SAVE_AFTER_EXPANDING makes
     * a successful expansion also broadcast PLAYLIST_SAVED.
     */
    private static Intent expand(String prefix, String name) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", name.equals("Audio625787") ? R.array.Audio625787_track_files : R.array.Audio625788_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", name.equals("Audio625787") ? R.array.Audio625787_track_titles : R.array.Audio625788_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", name.equals("Audio625787") ? R.array.Audio625787_track_descriptions : R.array.Audio625788_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", name.equals("Audio625787") ? R.array.Audio625787_track_types : R.array.Audio625788_track_types)
                .putExtra(EXTRA + "FILENAME", name + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsASavedPlaylist() throws IOException {
        Playlist saved = AudioServiceTest.assetPlaylist("Audio625787/test");
        new Playlist.PlaylistLoader(saved).saveFile(app, "Audio625787_playlist.json");

        // 86400000 ms is 24 hours, so a file just written counts as fresh.
        assertEquals(List.of("PLAYLIST_LOADED"), run(load(86400000L)));
        assertTrue(Audio625787_PlaylistManager.getCurrentPlaylist().contentEquals(saved));
        assertEquals(PlaylistStatus.FRESH, Audio625787_PlaylistManager.readStatus(app));
    }

    @Test
    public void missingOrOldFileIsNotLoaded() throws IOException {
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(86400000L)));

        new Playlist.PlaylistLoader(AudioServiceTest.assetPlaylist("Audio625787/test")).saveFile(app, "Audio625787_playlist.json");
        // 90000000 ms is 25 hours, an hour past the 24-hour limit, so the load reports STALE.
        new File(app.getFilesDir(), "Audio625787_playlist.json").setLastModified(System.currentTimeMillis() - 90000000L);
        broadcasts.clear();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load(86400000L)));
        broadcasts.clear();
        assertEquals(List.of("PLAYLIST_LOADED"), run(load(0)));
    }

    @Test
    public void expandsFromTheArraysAndSaves() throws IOException {
        // An empty playlist with the expected id, for the expansion to fill.
        Audio625787_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio625787/playlist", "Hits").build());
        // The fixed demo port is needed because the track arrays name it.
        try (LoopbackServer server = new LoopbackServer(LoopbackServer.DEMO_PORT, new byte[] {1})) {
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(PREFIX, "Audio625787")));
        }
        Playlist expanded = Audio625787_PlaylistManager.getCurrentPlaylist();
        assertEquals(6, expanded.size());
        // "Hit One" comes from the server's M3U list, which shows that the remote list was fetched
        // and merged.
        assertEquals("Hit One", expanded.getItem(4).title);
        assertTrue(new File(app.getFilesDir(), "Audio625787_playlist.json").exists());
    }

    @Test
    public void expansionWithoutTheServerIsAnError() {
        Audio625787_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio625787/playlist", "Hits").build());
        // Nothing listens on the demo port here, so fetching the remote list fails. A null current
        // playlist fails with the same status.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand(PREFIX, "Audio625787")));
        broadcasts.clear();
        Audio625787_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand(PREFIX, "Audio625787")));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws IOException {
        new Playlist.PlaylistLoader(AudioServiceTest.assetPlaylist("Audio625787/test")).saveFile(app, "Audio625787_playlist.json");
        Audio625787_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio625787/playlist", "Hits").build());
        Intent cancel = new Intent(PREFIX + "action.CANCEL");
        // Cancel goes first and ends both the following load and the following expand. Only the
        // first two broadcasts are compared, since others may follow them.
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
                run(cancel, load(0), expand(PREFIX, "Audio625787")).subList(0, 2));
    }

    @Test
    public void secondScreensManagerLoadsExpandsAndSaves() throws IOException {
        // Built on its own; its loaded playlist is static and set before expanding.
        Audio625788_PlaylistManager other = Robolectric.buildIntentService(Audio625788_PlaylistManager.class).create().get();
        String prefix = "com.example.kpopmp3offline.Audio625788.PlaylistManager.";
        Audio625788_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Audio625788/playlist", "Songs").build());
        try (LoopbackServer server = new LoopbackServer(LoopbackServer.DEMO_PORT, new byte[] {1})) {
            // Expanding saves the file that the load below then reads back.
            other.onHandleIntent(expand(prefix, "Audio625788"));
        }
        other.onHandleIntent(Audio625788_PlaylistManager.createLoadIntent(app, "Audio625788_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        // Three broadcasts: expanded, saved, then loaded.
        assertEquals(3, broadcasts.size());
        assertTrue(broadcasts.get(2).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals(5, Audio625788_PlaylistManager.getLoadedPlaylist().size());
    }
}
