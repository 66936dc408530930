/*
 * Drives the Audio625787 screen under Robolectric against a local server and checks playback,
 * menus, downloads and ringtone setting end to end. Each test saves a six-track playlist, launches
 * the screen, and lets pending work run through host.idle() or host.deliver() before asserting.
 * The helpers reach the screen as a user would: performClick on views, context menus built by a
 * row's own listener, and options menus created and prepared the way the framework does. The
 * AudioService and AudioCacheService instances come from the host, so the tests can read their
 * state directly.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A tall screen lets all six rows be laid out at once, which the helpers need because
 * findViewHolderForAdapterPosition returns null for rows that are not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audio625787Test {
    private static final String PLAYLIST_ID = "Audio625787/playlist_1073241_893159_625787";
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private LoopbackServer server;
    private Audio625787 activity;
    private AudioService player;

    /**
     * The server is built with the bytes of the asset track_3.ogg. /slow.mp3 is set to be served
     * slowly, so a download of it stays in progress long enough to be cancelled.
     */
    @Before
    public void setUp() throws IOException {
        host = new DeviceHost(app);
        player = host.service(AudioService.class.getName());
        server = new LoopbackServer(0, DeviceHost.readAll(app.getAssets().open("Audio625787/track_3.ogg")));
        server.serveSlowly("/slow.mp3");
    }

    @After
    public void tearDown() {
        // Closes the host and the server after every test, whether it passed or failed.
        host.close();
        server.close();
    }

    /**
     * Saves the screen's playlist as its manager would have: three assets, a live stream, a
     * downloadable hit and a slow download, all but the assets on the test's server.
     */
    private void savePlaylist() throws IOException {
        // Rows 0 to 2 are assets, row 3 the live stream, row 4 the downloadable hit and row 5 the
        // slow download; the tests address rows by these indexes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PLAYLIST_ID, "Hits").addTracks(
                new String[] {"track_1.ogg", "track_2.ogg", "track_3.ogg", server.url("/radio"),
                        server.url("/hits/1.ogg"), server.url("/slow.mp3")},
                new String[] {"Morning Light", "Seoul Nights", "Blue Spring", "Kpop Radio", "Hit One", "Slow"},
                new String[] {"An easy start to the day.", "", "", "Live Kpop radio.", "", ""},
                new String[] {"asset", "asset", "asset", "stream", "remote", "remote"});
        builder.ownerClassName = Audio625787.class.getName();
        new Playlist.PlaylistLoader(builder.build()).saveFile(app, "Audio625787_playlist.json");
    }

    private Audio625787 launch(Intent intent) {
        // setup() takes the activity through create, start and resume; idle then lets its pending
        // work finish before the test reads the screen.
        activity = Robolectric.buildActivity(Audio625787.class, intent).setup().get();
        host.idle();
        return activity;
    }

    private Audio625787 launchSaved() throws IOException {
        savePlaylist();
        return launch(new Intent());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Picks an item of a row's context menu, as a long press on the row offers it.
     */
    private void contextItem(int groupId, int row) {
        selectContextItem(groupId, row);
        host.idle();
    }

    private ContextMenuBuilder rowMenu(int row) {
        // Builds a new menu and calls createContextMenu on the row's view, which runs the
        // adapter's context-menu listener: the screen's items first, then the row's.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * The row's download items: 11 download and play, 12 download, 13 cancel, 19 delete.
     */
    private List<Integer> downloadItems(int row) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = rowMenu(row);
        for (int i = 0; i < menu.size(); ++i) {
            // Only these four groups are kept, in menu order, so the playback items do not affect
            // the comparison.
            if (List.of(11, 12, 13, 19).contains(menu.getItem(i).getGroupId())) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    /**
     * The drawable marking the row, or 0 when it shows none.
     */
    private int mark(int row) {
        ImageView icon = (ImageView) list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.state_icon);
        // Returns the resource the shown drawable was created from; an INVISIBLE icon, as the
        // adapter leaves a row with no state, counts as 0.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Hands the first item of the group to the screen as a real selection would, but without
     * idling, so a test can choose when pending work runs; if the group has no item, the test
     * fails.
     */
    private void selectContextItem(int groupId, int row) {
        ContextMenuBuilder menu = rowMenu(row);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == groupId) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No item of group " + groupId + " on row " + row);
    }

    private MenuBuilder optionsMenu() {
        // Runs both create and prepare, so checked states match what the user would see.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menuItem(MenuBuilder menu, int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        host.idle();
    }

    private String latestDialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheArraysAndTheNextLoadsTheSavedPlaylist() throws IOException {
        // A demo server on the fixed demo port answers during the first start only; it is closed
        // after the try block, so the second launch cannot reach it.
        try (LoopbackServer demo = new LoopbackServer(LoopbackServer.DEMO_PORT, new byte[] {1})) {
            launch(new Intent());
        }
        assertEquals(6, list().getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), "Audio625787_playlist.json").exists());

        launch(new Intent());
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio625787_PlaylistManager.readStatus(activity));
    }

    @Test
    public void tappingARowPlaysItAndShowsTheControls() throws IOException {
        launchSaved();
        // Taps row 1 as a user would, then idles so playback starts.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.idle();

        assertTrue(player.isPlaying());
        assertEquals("Seoul Nights", text(R.id.track_title));
        // The seek bar's max is 2025. TimeFormat drops the part under a second, so 2025 / 1000 = 2
        // and the label reads 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(2025, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // The foreground notification's content intent reopens this screen with fromNotification
        // set.
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio625787.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void controlButtonsAndStopMenuItemDrivePlayback() throws IOException {
        launchSaved();
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Morning Light", player.getNowPlayingText());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Seoul Nights", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Light", player.getNowPlayingText());
        menuItem(optionsMenu(), R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws IOException {
        launchSaved();
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 1500 ms becomes the
        // player's position and reads as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle();
        assertEquals(1500, player.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndSurviveARestart() throws IOException {
        launchSaved();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The first click repeats the current song, and two more bring repeat to off; each click's
        // toast names the new mode.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menuItem(optionsMenu(), R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // A new launch reads the saved modes back, so the menu shows shuffle on and repeat all
        // checked.
        launch(new Intent());
        MenuBuilder menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menuItem(menu, R.id.shuffle_mode_off);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws IOException {
        launchSaved();
        click(R.id.play);
        menuItem(optionsMenu(), R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Light", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 4 shares the chosen row; its text adds the track's URL after the title.
        contextItem(4, 4);
        assertEquals("Listening to Hit One " + server.url("/hits/1.ogg"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTrackAndALiveStreamsServer() throws IOException {
        launchSaved();
        // Group 6 opens the track info dialog for the row, here the asset that has a description.
        contextItem(6, 0);
        assertEquals("Morning Light", latestDialogText(R.id.title_text));
        assertEquals("An easy start to the day.", latestDialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it: a new screen shows the next.
        launch(new Intent());
        contextItem(6, 3);
                // For the live stream, the title text shows the track title, a blank line and the
                // song title from the server page, whose comma survives StreamInfoTask's
                // seven-field split.
                assertEquals("Kpop Radio\n\nLive Song, Part 2", latestDialogText(R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", latestDialogText(R.id.shoutcast_text));
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid; the steps below show that the screen
        // checks it before it asks for the storage permission.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void alarmSoundIsSetAfterThePermissionSteps() throws IOException {
        launchSaved();
        // With write settings refused, group 3 on row 2 shows a dialog whose positive button opens
        // the system write settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextItem(3, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Once the op is allowed, returning from that screen asks for storage; granting it lets
        // the service set the alarm default.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, 0, null);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Group 3 on the live stream row gives a toast instead, since the screen refuses to set a
        // live stream.
        contextItem(3, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsExpanded() throws IOException {
        launchSaved();
        MenuBuilder menu = optionsMenu();
        // The refresh item's action view is a ProgressBar while the playlist expands, and it is
        // cleared afterwards.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        // The demo server answers only while idle runs; after that, row 5 holds the expanded
        // playlist's Hit Two.
        try (LoopbackServer demo = new LoopbackServer(LoopbackServer.DEMO_PORT, new byte[] {1})) {
            host.idle();
        }
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals("Hit Two", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(5)).title);
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() throws IOException {
        launchSaved();
        menuItem(optionsMenu(), R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsDownloadCancelDeleteAndControlPlayback() throws Exception {
        launchSaved();
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        String hit = server.url("/hits/1.ogg");
        // Row 4 starts with download-and-play and download; asset row 0 has no download items at
        // all.
        assertEquals(List.of(11, 12), downloadItems(4));
        assertEquals(List.of(), downloadItems(0));
        // Download-and-play fetches the file and plays it from the cache, not as a stream; the row
        // then shows the play icon and offers only delete.
        contextItem(11, 4);
        assertTrue(cache.isDownloaded(hit));
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, mark(4));
        assertEquals(List.of(19), downloadItems(4));

        // Pause (16), resume (14), rewind (18) after a seek to 1500 ms, then stop (17); once
        // stopped, the row falls back to the downloaded icon.
        contextItem(16, 4);
        assertTrue(player.isPaused());
        assertEquals(R.drawable.ic_pause_black_24dp, mark(4));
        contextItem(14, 4);
        assertTrue(player.isPlaying());
        player.seekTo(1500);
        contextItem(18, 4);
        assertTrue(player.getPosition() < 100);
        contextItem(17, 4);
        assertTrue(player.isStopped());
        assertEquals(R.drawable.ic_file_download_done_black_24dp, mark(4));

        File file = new File(cache.getFilePath(hit));
        // Delete (19) removes the file as well, so the row shows no icon and the download items
        // return.
        contextItem(19, 4);
        assertFalse(cache.isDownloaded(hit));
        assertFalse(file.exists());
        assertEquals(0, mark(4));
        assertEquals(List.of(11, 12), downloadItems(4));

        String slow = server.url("/slow.mp3");
        // Starts the slow download without idling, then delivers pending work by hand. The cache
        // service runs in the foreground, and after 300 ms the row shows a running download with
        // only cancel (13) offered.
        selectContextItem(12, 5);
        host.deliver();
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        Thread.sleep(300);
        host.deliver();
        assertEquals(R.drawable.ic_file_download_black_24dp, mark(5));
        assertEquals(List.of(13), downloadItems(5));
        // Cancel leaves the cache item in the CANCELLED state.
        contextItem(13, 5);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
    }

    @Test
    public void autoPlayTrackStartsThatTrack() throws IOException {
        savePlaylist();
        // AutoPlayTrack is a row index: 2 starts Blue Spring on launch.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player.isPlaying());
        assertEquals("Blue Spring", text(R.id.track_title));
    }

    @Test
    public void cacheSyncUnmarksADownloadWhoseFileIsGone() throws IOException {
        launchSaved();
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        String hit = server.url("/hits/1.ogg");
        contextItem(12, 4);
        assertTrue(cache.isDownloaded(hit));
        // The cache still marks the file as downloaded after it is deleted, until a newly started
        // screen checks the cache against the files.
        new File(cache.getFilePath(hit)).delete();

        Robolectric.buildActivity(Audio625787.class).setup();
        host.idle();
        assertFalse(cache.isDownloaded(hit));
    }
}
