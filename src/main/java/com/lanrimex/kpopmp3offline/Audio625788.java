/*
 * Runs the playlist screen, which is driven by broadcasts and a bound service. onCreate registers
 * for the playlist manager's and the player's broadcasts and then asks the manager for the saved
 * playlist. PlaylistManagerReceiver shows that playlist, or starts expandPlaylist when none is
 * saved. onStart binds AudioService, and the connection shows the playlist again so that the
 * player's copy can take over. Row taps and context items send play, pause and stop intents to the
 * service. getTrackInfo shows progress dialog 3 and runs a task whose handler fills the trackInfo
 * fields and shows dialog 2. Those fields survive recreation through the saved state.
 */
package com.lanrimex.kpopmp3offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second playlist screen: shows the playlist its manager loads or expands from the
 * Audio625788_track_* arrays, plays a tapped row in AudioService, controls it through the rows'
 * play items and shows a row's track info.
 */
public class Audio625788 extends AndromoActivity implements PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnCreateItemContextMenuListener {
    /**
     * Returned as the analytics type of this screen.
     */
    private static final String MODULE_NAME = "Audio";

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625788_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return MODULE_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The up button appears only when the app theme's name contains "material", ignoring case.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shared by all instances because ThemeChecker keeps no state.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * The playlist the adapter shows; it may be the player's own copy, see showPlaylist.
     */
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private AudioService audioService;
    /**
     * True only when bindService accepted the binding, so onStop unbinds only a binding that
     * exists.
     */
    private boolean serviceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The task reading a track's info for the progress dialog.
     */
    private TrackInfoTask<?> infoTask;
    /**
     * Set when dialog 2 is first created; until then refreshTrackInfoViews has nothing to fill and
     * returns.
     */
    private View trackInfoView;

    /**
     * What the info dialog shows; set once the track info is in.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last stream info page that was not a server's info, kept by StreamInfoHandler.
     */
    volatile String lastInfoHtml;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Re-shows a playlist that loaded before the binding finished, so the player's copy
            // can replace it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (playlist != null) {
                showPlaylist(playlist);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    /**
     * Marks the player's current row as its state changes.
     */
    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws every row so the current-track mark follows the player; the adapter exists
            // because it is built before this receiver is registered.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Asks the playlist manager for the saved playlist; PlaylistManagerReceiver shows it, or has
     * it expanded from the arrays when none is saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores what the info dialog showed; onPrepareDialog refills dialog 2 from these fields
        // when the managed dialog comes back.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        setToolbarTitle(R.string.Audio625788_activity_title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio625787);
        recyclerView.setAdapter(adapter);

        // Receivers are registered before the load request at the end of onCreate, so the
        // manager's answer cannot arrive unheard.
        IntentFilter filter = new IntentFilter(Audio625788_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio625788_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio625788_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
        filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerStateReceiver, filter);

        // The file name must match the FILENAME that expandPlaylist saves under, or each start
        // would expand the playlist again.
        startService(Audio625788_PlaylistManager.createLoadIntent(this, "Audio625788_playlist.json"));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bound from onStart to onStop, so only a visible screen holds the service;
        // BIND_AUTO_CREATE creates the service for the binding when it is not running.
        Intent service = new Intent("com.example.kpopmp3offline.audio.action.START", null, this, AudioService.class);
        service.putExtra("com.example.kpopmp3offline.extra.PLAYER_TYPE", 0);
        serviceBound = bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (serviceBound) {
            unbindService(connection);
            serviceBound = false;
            // Cleared by hand because onServiceDisconnected is not called on a normal unbind.
            audioService = null;
        }
    }

    /**
     * The progress dialog is not kept: the info task ends with this screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Dropped before super saves the managed dialogs, so a recreated screen never shows a
        // progress dialog with no task behind it.
        removeDialog(3);
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Cancelling the info task keeps it from showing dialogs on a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Both receivers registered in onCreate are unregistered here, keeping registration and
        // removal paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerStateReceiver);
        super.onDestroy();
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, whose first part is the assets'
     * folder, and has it expanded from the arrays and saved.
     */
    private void expandPlaylist() {
        // An explicit component, so the EXPAND request goes to this screen's own manager.
        Intent service = new Intent("com.example.kpopmp3offline.Audio625788.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio625788_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio625788/playlist_1073241_893159_625788";
        builder.ownerClassName = getClass().getName();

        // The manager expands the playlist it holds, so the empty one is set before the intent is
        // sent.
        Audio625788_PlaylistManager.setLoadedPlaylist(builder.build());
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625788_track_files);
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625788_track_titles);
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625788_track_descriptions);
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625788_track_types);
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILENAME", "Audio625788_playlist.json");
        // Saving after expanding makes the next load at start-up succeed instead of expanding
        // again.
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On a first run, load gives NOT_LOADED, which leads to expandPlaylist and then
            // EXPANDED; both LOADED and EXPANDED show the manager's loaded playlist.
            if (Audio625788_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audio625788_PlaylistManager.getLoadedPlaylist());
            }
        }
    }

    /**
     * Shows the playlist, or the player's own copy of it, which marks the track it is on.
     */
    private void showPlaylist(Playlist loaded) {
        // Example: if the player is on this same playlist, its copy is shown so the current row is
        // marked; otherwise, or while unbound, the loaded playlist is shown.
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        playlist = playing != null && playing.isSamePlaylist(loaded) ? playing : loaded;
        adapter.setPlaylist(playlist);
    }

    // PlaylistAdapter callbacks
    @Override
    public void onItemClick(int position) {
        // Negative positions and taps made before the service binds are dropped.
        if (position < 0 || audioService == null) {
            return;
        }

        // The playlist goes to the service first, so TRACK_INDEX indexes into this playlist rather
        // than whatever the player held.
        audioService.setPlaylist(playlist);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.example.kpopmp3offline.extra.TRACK_INDEX", position);
        startService(intent);
    }

    /**
     * The group id selects the action and the item id carries the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A menu is built only for a row the shown playlist really has.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        menu.setHeaderTitle(playlist.getItem(position).title);
        // Group 6 is the track-info action, and the item id carries the row position for
        // onContextItemSelected.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * The rows' play items: 14 resume and 15 play the row, while 16 pause, 17 stop and 18 rewind
     * only the player's current row of this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // Example: the player is on this playlist at index 2, so only position 2 counts as
        // current; any other row, or no binding, makes pause, stop and rewind do nothing.
        boolean current = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        switch (menuItem.getGroupId()) {
            case 6:
                getTrackInfo(playlist.getItem(position));
                return true;
            case 14:
            case 15:
                onItemClick(position);
                return true;
            case 16:
            case 17:
                if (current) {
                    // Group 16 sends the pause action and 17 the stop action; a row that is not
                    // current still consumes the click by returning true.
                    startService(new Intent(menuItem.getGroupId() == 16 ? audioService.getPauseAction()
                            : audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
            case 18:
                if (current) {
                    // Rewinding seeks the bound service directly instead of sending an intent.
                    audioService.seekTo(0);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Shows the progress dialog and reads the track's info in the background: a live stream's
     * server info for StreamInfoHandler, a file's metadata for TrackInfoHandler. A read that brings
     * nothing shows the item alone (ShowItemInfo); an asset that cannot be opened, a toast
     * (ShowInfoError).
     */
    private void getTrackInfo(final AudioItem track) {
        // Every path below removes dialog 3: the handlers, ShowItemInfo and ShowInfoError.
        showDialog(3);

        if (track.type.isLiveStream()) {
            // The subclass adds a fallback after super.onPostExecute has passed any result to
            // StreamInfoHandler; a null result shows the item's own info.
            StreamInfoTask task = new StreamInfoTask(new StreamInfoHandler(this, track)) {
                @Override
                protected void onPostExecute(ShoutcastInfo info) {
                    super.onPostExecute(info);
                    if (info == null) {
                        new ShowItemInfo(Audio625788.this, track).run();
                    }
                }
            };
            // Kept so onDestroy can cancel it.
            infoTask = task;
            task.execute(track.uri);
            return;
        }

        final TrackInfoListener listener = new TrackInfoHandler(this, track);
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(AudioItem item, ShoutcastInfo trackInfo, String rawMetadata, String processedMetadata) {
                // The handler gets the task's trackInfo field, read through infoTask, rather than
                // the callback's trackInfo argument.
                listener.onTrackInfoLoaded(infoTask.trackInfo);
            }

            @Override
            public void onTrackInfoFailed(AudioItem item, String statusMessage) {
                new ShowItemInfo(Audio625788.this, item).run();
            }

            @Override
            public void onTrackInfoStarted(AudioItem item) {
            }
        };
        if (track.isAsset()) {
            AssetFileDescriptor afd;
            try {
                // Example: an audioFolder of "Audio625788" and a uri of "a.mp3" open the asset
                // "Audio625788/a.mp3".
                afd = getAssets().openFd(playlist.audioFolder + "/" + track.uri);
            } catch (IOException e) {
                // When the asset cannot be opened no task starts; the progress dialog goes and a
                // toast shows instead.
                new ShowInfoError(this).run();
                return;
            }
            AssetInfoTask task = new AssetInfoTask(track, callback);
            infoTask = task;
            task.execute(afd);
        } else {
            RemoteInfoTask task = new RemoteInfoTask(track, callback);
            infoTask = task;
            task.execute(track.uri);
        }
    }

    /**
     * Shows a live stream's info: its song after the track title, and the server's status,
     * listeners and bitrate.
     */
    static void showTrackInfo(Audio625788 activity, AudioItem item, ShoutcastInfo info) {
        activity.removeDialog(3);
        resetTrackInfoState(activity);

        String newline = System.getProperty("line.separator");
        // Example: the item title "Song" and the song title "Now" give "Song", two line breaks,
        // then "Now"; an empty song title leaves just "Song".
        activity.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline
                + info.getSongTitle()
                : item.title;
        // Any nonzero serverStatus shows as online; the other lines format the listener counts and
        // bitrate into their strings.
        activity.trackInfoShoutcast = activity.getString(info.serverStatus != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + newline
                + activity.getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners) + newline
                + activity.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                + activity.getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                + activity.getString(R.string.metadata_bitrate, info.bitrate);
        activity.trackInfoDescription = item.description;

        // This fills a dialog view that already exists; showDialog then runs onPrepareDialog,
        // which fills a view made for the first time, because showingTrackInfo is true by then.
        refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        showTrackInfoDialog(activity);
    }

    /**
     * Clears what the info dialog showed for the track before.
     */
    static void resetTrackInfoState(Audio625788 activity) {
        activity.showingTrackInfo = false;
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
    }

    /**
     * Fills the info dialog's views, if it has been made, from the trackInfo fields.
     */
    static void refreshTrackInfoViews(Audio625788 activity) {
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }

        String title = activity.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : activity.getString(R.string.track_has_no_title));
        showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        showField(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.trackInfoDescription);
    }

    /**
     * An empty field hides its heading, divider and text.
     */
    private static void showField(View view, int headingId, int lineId, int textId, String value) {
        // Example: a value of "" hides all three views; setText still runs, so a hidden text never
        // keeps an older value.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) view.findViewById(textId);
        text.setVisibility(visibility);
        text.setText(value);
    }

    /**
     * Shows the info dialog; preparing it fills its views.
     */
    static void showTrackInfoDialog(Audio625788 activity) {
        // The first call builds the dialog through onCreateDialog; every call runs
        // onPrepareDialog.
        activity.showDialog(2);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 the progress while it is read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept so the static helpers can fill it later; it is inflated without
                // a parent because the dialog holds it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            }

            case 3: {
                // Indeterminate, since reading the info reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                return pd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Views are filled only once info is in, so a restored dialog 2 shows the saved fields and
        // never half-reset ones.
        if (id == 2 && showingTrackInfo) {
            refreshTrackInfoViews(this);
        }
    }

    /**
     * Receives stream info for one audio item and passes a successful result to
     * Audio625788.showTrackInfo.
     */
    static final class StreamInfoHandler implements StreamInfoTask.StreamInfoListener {

        final Audio625788 activity;
        final AudioItem audioItem;

        StreamInfoHandler(Audio625788 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onStreamInfoLoaded(ShoutcastInfo audioResult) {
            // Passes the result to showTrackInfo, which swaps the progress dialog for the info
            // dialog.
            Audio625788.showTrackInfo(activity, audioItem, audioResult);
        }

        @Override
        public final void onStreamInfoError(String infoHtml, int errorCode) {
            switch (errorCode) {
                // Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
                case -3:
                case -1:
                    // lastInfoHtml is volatile so that this write is visible to reads on other
                    // threads.
                    activity.lastInfoHtml = infoHtml;
                    break;
            }
        }
    }

    static final class TrackInfoHandler implements TrackInfoListener {

        final Audio625788 activity;
        final AudioItem audioItem;

        TrackInfoHandler(Audio625788 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed and state reset before the fields are filled, so no values from an
            // earlier track remain.
            activity.removeDialog(3);
            Audio625788.resetTrackInfoState(activity);

            // The title always comes from the audio item, never from the read metadata.
            activity.trackInfoTitle = audioItem.title;

            // A null trackInfo leaves artist, album and year as empty strings, not null.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            // An empty shoutcast value hides that section, because showField hides empty values.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;

            Audio625788.refreshTrackInfoViews(activity);
            activity.showingTrackInfo = true;
            Audio625788.showTrackInfoDialog(activity);
            // showTrackInfoDialog just above has already requested dialog 2; this asks for it once
            // more.
            activity.showDialog(2);
        }
    }

    /**
     * Shows track info from the audio item alone, with artist, album, year and shoutcast left empty.
     */
    static final class ShowItemInfo implements Runnable {

        final Audio625788 activity;
        final AudioItem audioItem;

        ShowItemInfo(Audio625788 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // After the reset, showingTrackInfo is false, so the showDialog below leaves the views
            // alone in onPrepareDialog; the refresh further down fills them, because trackInfoView
            // exists once the dialog has been made.
            activity.removeDialog(3);
            Audio625788.resetTrackInfoState(activity);
            // Here the dialog is shown before the fields are set.
            Audio625788.showTrackInfoDialog(activity);
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            Audio625788.refreshTrackInfoViews(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    static final class ShowInfoError implements Runnable {

        final Audio625788 activity;

        ShowInfoError(Audio625788 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Ends the progress dialog and shows a long toast; the trackInfo fields and dialog 2
            // are left alone.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
