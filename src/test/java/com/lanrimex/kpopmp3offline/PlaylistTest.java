/*
 * Checks Playlist's rules for moving between tracks, its shuffle order, saving and reloading
 * through PlaylistLoader, and how m3u entries expand when a playlist is built. Playlists come from
 * one of two places. AudioServiceTest.assetPlaylist is expected here to give three tracks starting
 * at index 0. PlaylistBuilder takes parallel arrays of files, titles, descriptions and types. Each
 * test sets the public repeatMode and shuffleMode fields directly, then reads the index that next
 * or previous returns, where -1 means playback stops.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application is the Context given to the loader and to openFileOutput.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        Playlist playlist = AudioServiceTest.assetPlaylist("Audio625787/test");
        // From index 0, previous wraps to the last of the three tracks, and a manual next from 2
        // wraps to 0. With the repeat mode left as it is, automatic advance returns 1, then 2,
        // then -1 past the end.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes automatic advance repeat index 2, while a manual next still moves on and
        // wraps to 0.
        assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, automatic advance from the last index wraps to 0 instead of returning
        // -1.
        assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        // Three automatic steps over a shuffled three-track list must reach each index once;
        // ALL_TRACKS is still set, so no step returns -1.
        for (int i = 0; i < 3; ++i) {
            visited.add(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        }
        assertEquals(Set.of(0, 1, 2), visited);
    }

    /**
     * SHUFFLE set on the field, as the screens set a loaded playlist's mode, mixes the order; with
     * repeat OFF a run plays every track once from the chosen one, and then stops.
     */
    @Test
    public void shuffleSetOnTheFieldMixesAndARunPlaysEachTrackOnce() {
        // Twenty tracks give 19 manual steps, and the test expects their sequence to differ from
        // the plain order 1 to 19.
        String[] files = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < files.length; ++i) {
            files[i] = "track_" + i + ".ogg";
            types[i] = "asset";
        }
        // Titles and descriptions are passed as null; only files and types are given.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio625787/test", "Test")
                .addTracks(files, null, null, types).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        // No shuffle() call is made, so setting the field alone is expected to change the order
        // that manual next follows.
        for (int i = 1; i < files.length; ++i) {
            played.add(playlist.next(Playlist.AdvanceType.MANUAL));
        }
        assertNotEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), played);

        // Another track than the current one is chosen.
        int chosen = (playlist.getCurrentIndex() + 1) % files.length;
        playlist.setCurrentIndex(chosen);
        Set<Integer> run = new HashSet<>(Set.of(chosen));
        int next;
        // Repeat is left unchanged, so automatic advance is expected to end with -1. Each add must
        // return true, so no index may come back twice.
        while ((next = playlist.next(Playlist.AdvanceType.AUTOMATIC)) != -1) {
            assertTrue(run.add(next));
        }
        // The chosen start plus every index returned must cover all 20 tracks.
        assertEquals(files.length, run.size());
    }

    @Test
    public void savedPlaylistReadsBackTheSame() throws IOException {
        Playlist playlist = AudioServiceTest.assetPlaylist("Audio625787/test");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // The loader built with a playlist writes the file, and the one built without arguments
        // reads it back under the same name.
        new Playlist.PlaylistLoader(playlist).saveFile(app, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.openFile(app, "test.json");
        Playlist read = loader.readPlaylist(app);
        // Both equality checks must hold, and the asserts below show that the repeat mode, the
        // current index and the folder survive the round trip. The folder is the part of the id
        // before the slash.
        assertTrue(read.contentEquals(playlist));
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals("Audio625787", read.audioFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
    }

    @Test
    public void missingAndDamagedFilesFailDifferently() throws IOException {
        try {
            // A missing file must fail already in openFile, with FileNotFoundException.
            new Playlist.PlaylistLoader().openFile(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is Context.MODE_PRIVATE. The text written is cut-off JSON, so the file opens but
        // cannot be parsed.
        FileOutputStream out = app.openFileOutput("damaged.json", 0);
        out.write("{\"id\":".getBytes());
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.openFile(app, "damaged.json");
        try {
            loader.readPlaylist(app);
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            // After the parse error the loader is expected to report hasFailed.
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void remotePlaylistExpandsIntoItsEntries() throws IOException {
        assertTrue(Playlist.isExpandable(app, R.array.Audio625787_track_types, R.array.Audio625787_track_files));
        try (LoopbackServer server = new LoopbackServer(0, new byte[] {1})) {
            Playlist playlist = new Playlist.PlaylistBuilder("Audio625787/test", "Test")
                    .addTracks(new String[] {"track_1.ogg", server.url("/hits.m3u")}, new String[] {"One", "Hits"},
                            new String[] {"", "From the server"}, new String[] {"asset", "m3u"})
                    .build();
            // The m3u entry is replaced by the entries of the served list: one asset track plus
            // two entries gives 3, so index 2 is the list's second entry.
            assertEquals(3, playlist.size());
            assertEquals("Hit Two", playlist.getItem(2).title);
            // The entry's address resolves against the loopback server, and as a remote file it is
            // downloadable.
            assertEquals(server.url("/hits/2.ogg"), playlist.getUri(2));
            assertTrue(playlist.getItem(2).isDownloadable());

            Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder("Audio625787/test", "Test")
                    .addTracks(new String[] {server.url("/none.m3u")}, null, null, new String[] {"m3u"});
            // When the m3u entry cannot be expanded, build returns null rather than a playlist
            // without it.
            assertNull(failing.build());
        }
    }
}
