/*
 * Robolectric tests drive the Audio625788 screen end to end: each test saves a playlist file or
 * lets the screen expand its own, builds and shows the activity, then acts on rows through clicks
 * and synthetic context-menu items. The tests then check the playing AudioService, the saved
 * playlist state and the track-info dialog. DeviceHost runs the started services and idles the
 * main looper between steps. The helpers share the controller and host fields, so start must run
 * before trackInfo or rowItem, and tearDown closes the host and any HTTP server a test opened.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio625788Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in every setUp and closed in tearDown, so service state never carries over
     * between tests.
     */
    private DeviceHost host;
    private ActivityController<Audio625788> controller;
    /**
     * Set only by the bad-info-page test; it stays null elsewhere, hence the null check in
     * tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        host = new DeviceHost(app);
    }

    @After
    public void tearDown() {
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Saves a playlist of the given tracks (uri, title, description, type of each) as the screen's
     * playlist file, then starts the screen, which loads it through its manager.
     */
    private Audio625788 start(String... tracks) throws IOException {
        // The arguments come as flat groups of four, so i % 4 picks the field and i / 4 the track:
        // with eight arguments, index 5 lands in columns[1][1], the second track's title. A count
        // that is not a multiple of four overruns the arrays at the first leftover.
        String[][] columns = new String[4][tracks.length / 4];
        for (int i = 0; i < tracks.length; ++i) {
            columns[i % 4][i / 4] = tracks[i];
        }
        Playlist playlist = new Playlist.PlaylistBuilder("Audio625788/playlist_test", "Test")
                .addTracks(columns[0], columns[1], columns[2], columns[3]).build();
        // The playlist is written under the same name that the expansion test later finds in the
        // files directory, and before the screen starts, so the screen loads it instead of
        // expanding its own arrays.
        new Playlist.PlaylistLoader(playlist).saveFile(app, "Audio625788_playlist.json");
        return start();
    }

    private Audio625788 start() {
        // setup() runs the activity through resume. The idle lets started services and posted work
        // settle before the screen is made visible and its rows are laid out. The second idle then
        // delivers whatever becoming visible posted.
        controller = Robolectric.buildActivity(Audio625788.class).setup();
        host.idle();
        controller.visible();
        host.idle();
        return controller.get();
    }

    private void trackInfo(Audio625788 activity) {
        // Group 6 on row 0 is the item that opens the track-info dialog for the first track.
        rowItem(activity, 6, 0);
    }

    private void rowItem(Audio625788 activity, int groupId, int row) {
        // The item's id carries the row index and its group selects the action. The assertion
        // requires the screen to report the item as handled.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(groupId);
        assertTrue(activity.onContextItemSelected(item));
        host.idle();
    }

    /**
     * The row's context menu item groups, as a long press offers them.
     */
    private static List<Integer> rowMenu(RecyclerView rows, int row) {
        // A real context menu is built from the row's view, so the returned group ids are in the
        // order a long press would offer them.
        ContextMenuBuilder menu = new ContextMenuBuilder(rows.getContext());
        rows.getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); ++i) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static boolean isMarked(RecyclerView rows, int row) {
        // The state icon is only visible on the row that the service is playing.
        return rows.getChildAt(row).findViewById(R.id.state_icon).getVisibility() == View.VISIBLE;
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field reads as the empty string, so tests can treat a left-out field and an
        // empty one alike.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void expandsTheArraysThroughItsManagerAndSavesThem() throws IOException {
        // With no saved playlist, the screen expands its built-in arrays. The loopback server on
        // DEMO_PORT answers with these asset bytes while that happens and closes when the block
        // ends.
        byte[] hit = DeviceHost.readAll(app.getAssets().open("Audio625788/song_2.ogg"));
        try (LoopbackServer demo = new LoopbackServer(LoopbackServer.DEMO_PORT, hit)) {
            Audio625788 activity = start();
            assertTrue(StartApp.describe(activity).contains("-- 5 rows --\nStarlight\nA quiet night song.\nRainy Day"));
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            assertEquals("Hit Two", ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(4)).title);
            // Tapping the first row starts playback, which gives AudioService a foreground
            // notification. That notification is still checked after the server has closed.
            rows.getChildAt(0).performClick();
            host.idle();
        }
        // The notification's PendingIntent is unwrapped to the Intent it holds, so the test can
        // check that it reopens this screen and flags the launch as coming from the notification.
        Intent reopen = shadowOf(shadowOf((AudioService) host.service(AudioService.class.getName()))
                .getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio625788.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // After expanding, the manager reports SAVED and the playlist file exists, so a later
        // start would load the file instead of expanding again.
        assertEquals(PlaylistStatus.SAVED, Audio625788_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio625788_playlist.json").exists());
    }

    /**
     * A tapped row plays and is marked, on this screen and on one opened again; the rows' play
     * items control it, and a remote row offers no download without the audio cache.
     */
    @Test
    public void playsATappedRowAndControlsItByTheRowItems() throws IOException {
        Audio625788 activity = start("song_1.ogg", "First Song", "", "asset", "song_2.ogg", "Saved Song", "", "asset",
                "http://127.0.0.1/hit.ogg", "Hit", "", "remote");
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount());
        // Before anything plays, the remote row offers only groups 6 and 15.
        assertEquals(List.of(6, 15), rowMenu(rows, 2));

        rows.getChildAt(1).performClick();
        host.idle();

        AudioService service = host.service(AudioService.class.getName());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Saved Song", service.getCurrentItem().title);
        assertTrue(isMarked(rows, 1));
        assertFalse(isMarked(rows, 0));
        assertEquals(List.of(6, 16, 17, 18), rowMenu(rows, 1));
        // start() builds a second screen and replaces controller, and that screen marks row 1 as
        // well, so the mark follows the service's state rather than the tapped view. The later row
        // items still go to the first screen through activity.
        assertTrue(isMarked((RecyclerView) start().findViewById(R.id.recycler), 1));

        // Group 16 pauses, 14 resumes, 18 returns to the start and 17 stops, each checked against
        // the service right after.
        rowItem(activity, 16, 1);
        assertTrue(service.isPaused());
        rowItem(activity, 14, 1);
        assertTrue(service.isPlaying());
        // Seeking to 1500 first makes the return to the start observable as a position under 100.
        service.seekTo(1500);
        rowItem(activity, 18, 1);
        assertTrue(service.getPosition() < 100);
        rowItem(activity, 17, 1);
        assertTrue(service.isStopped());
    }

    /**
     * The info dialog's text is kept on a recreated screen, where the device shows it again.
     */
    @Test
    public void trackInfoSurvivesARecreatedScreen() throws IOException {
        trackInfo(start("song_1.ogg", "Starlight", "A quiet night song.", "asset"));

        // recreate destroys the screen and builds a new one. showDialog(2) then asks the new
        // instance to rebuild the info dialog from the text it kept.
        controller.recreate();
        host.idle();
        controller.get().showDialog(2);

        Dialog dialog = shadowOf(controller.get()).getDialogById(2);
        assertEquals("Starlight", text(dialog, R.id.title_text));
        // No metadata was registered for this asset, so the artist heading stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("A quiet night song.", text(dialog, R.id.description_text));
    }

    /**
     * A PLAY for this screen's playlist while none is saved waits for the screen's expansion, and
     * then plays the track from the saved file.
     */
    @Test
    public void playWaitsForThePlaylistThatTheScreenExpands() throws IOException {
        // The PLAY arrives before any screen exists. It carries track index 1, the playlist id and
        // a PendingIntent that loads a playlist file that has not been saved yet.
        AudioService service = host.service(AudioService.class.getName());
        Intent load = Audio625788_PlaylistManager.createLoadIntent(app, "Audio625788_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.example.kpopmp3offline.extra.TRACK_INDEX", 1)
                .putExtra("com.example.kpopmp3offline.extra.PLAYLIST_ID", "Audio625788/playlist_1073241_893159_625788")
                .putExtra("com.example.kpopmp3offline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Starting the screen expands and saves the playlist, after which the waiting PLAY plays
        // track 1, "Rainy Day". The loopback server only has to answer during the expansion.
        try (LoopbackServer demo = new LoopbackServer(LoopbackServer.DEMO_PORT, new byte[] {1})) {
            start();
        }

        assertTrue(service.isPlaying());
        assertEquals("Rainy Day", service.getNowPlayingText());
    }

    @Test
    public void showsAnAssetTracksMetadata() throws IOException {
        // Robolectric's retriever returns metadata only for a data source that matches the file
        // descriptor, offset and length exactly, so the registration uses the asset's own
        // descriptor values.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio625788/song_1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
        Audio625788 activity = start("song_1.ogg", "Starlight", "A quiet night song.", "asset");

        trackInfo(activity);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Starlight", text(dialog, R.id.title_text));
        assertEquals("Night Band", text(dialog, R.id.artist_text));
        // No album was registered, so the album field reads "", whether it is hidden or empty.
        assertEquals("", text(dialog, R.id.album_text));
        assertEquals("A quiet night song.", text(dialog, R.id.description_text));
    }

    @Test
    public void showsALiveStreamsServerInfo() throws IOException {
        // Port 0 lets the loopback server pick a free port. The stream's info is fetched while the
        // server is open, because trackInfo idles before the try block closes it.
        try (LoopbackServer radio = new LoopbackServer(0, new byte[0])) {
            trackInfo(start(radio.url("/radio"), "Kpop Radio", "Live Kpop radio.", "stream"));
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title joins the track title and the current song line with a blank line
        // between them.
        assertEquals("Kpop Radio\n\nLive Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Live Kpop radio.", text(dialog, R.id.description_text));
    }

    /**
     * A page that is not the server's info is kept, and the stream is shown alone.
     */
    @Test
    public void showsAStreamAloneWhenItsInfoPageIsBad() throws IOException {
        String page = "<html><body>Not found</body></html>";
        // A bare HttpServer on a free port serves an ordinary HTML page at /7.html, the path this
        // test expects the screen to request for the stream's info.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio625788 activity = start("http://127.0.0.1:" + server.getAddress().getPort() + "/radio", "Kpop Radio",
                "", "stream");

        trackInfo(activity);

        // The raw page is kept in lastInfoHtml even though it cannot be read as server info.
        assertEquals(page, activity.lastInfoHtml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Kpop Radio", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void toastsWhenTheTrackCannotBeRead() throws IOException {
        // No asset with this name exists, so reading the track fails.
        Audio625788 activity = start("missing.ogg", "Lost Song", "", "asset");

        trackInfo(activity);

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
