/*
 * Shows one playlist in a RecyclerView and controls playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads for each row. onCreate either builds the playlist at
 * once from resource arrays, or, when the playlist is expandable, asks Audio625787_PlaylistManager
 * to load it from a JSON file; the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then
 * installs the result, syncs it with the service and refreshes the adapter. onStart binds both
 * services and registers four local receivers, and onStop undoes this, saving an expandable
 * playlist first. Shuffle and repeat modes are stored in one preferences file and written to both
 * the local playlist and the service's playlist. Row context menus, told apart by group id, set
 * ringtones after write-settings and storage permission steps, share text, fetch track info behind
 * a progress dialog, and start, cancel or delete cache downloads.
 */
package com.lanrimex.kpopmp3offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrimex.kpopmp3offline.Playlist.RepeatMode;
import com.lanrimex.kpopmp3offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * callback for PlaylistAdapter; refreshAdapter passes this activity into the adapter for all three
 * roles.
 */
public class Audio625787 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateItemContextMenuListener {
    /**
     * Returned as the analytics activity type and lower-cased by getEventName to form
     * "audio_event".
     */
    private static final String MODULE_NAME = "Audio";

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625787_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return MODULE_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity counts as reachable only when the theme checker reports the "material"
     * theme for this activity.
     */
    @Override
    protected boolean isParentReachable() {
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

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; it only answers theme queries for isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Binding callbacks for AudioService: on connect the activity picks up the service instance,
     * redraws the controls, reconciles its playlist with the one the service holds, then runs any
     * auto-play that was waiting for the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes out of the binder's serviceRef; the checks below still
            // test mAudioService for null before using it.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;
            // Runs before the playlist reconciliation, so it compares the local playlist with
            // whatever the service held before this activity bound.
            updateSeekBarAndState();
            // A paused service that holds this playlist makes the current-time label blink,
            // matching the Paused broadcast handling.
            if (mAudioService != null && isCurrentPlaylistPlaying() && mAudioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            if (mPlaylist != null && mAudioService != null) {
                Playlist currentServicePlaylist = mAudioService.getPlaylist();
                // A service with no playlist, or an empty one, is simply given this activity's
                // playlist; setPlayWhenReady(false) and startPosition 0 keep it from starting
                // playback on its own.
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setPlayWhenReady(false);
                } else {
                    // When the service already holds a playlist with the same identity, the
                    // activity adopts the service's instance so both share one current index and
                    // player state, and the adapter is pointed at that instance; a different
                    // playlist in the service is left untouched.
                    if (mPlaylist.isSamePlaylist(currentServicePlaylist)) {
                        mPlaylist = currentServicePlaylist;
                        mAudioService.startPosition = 0;
                        mAudioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                }

                // The "AutoPlayTrack" index from the launching intent takes precedence over
                // mAutoPlayPending; both are cleared so the auto-play happens once. Example:
                // launched with AutoPlayTrack 3, the service connects, playTrack(3) runs and the
                // index becomes -1.
                if (mAutoPlayTrackIndex >= 0) {
                    playTrack(mAutoPlayTrackIndex);
                    mAutoPlayTrackIndex = -1;
                    mAutoPlayPending = false;
                } else {
                    if (mAutoPlayPending) {
                        playTrack(0);
                        mAutoPlayPending = false;
                    }
                }
            }

            // Indicators are redrawn here because the connection can arrive well after onCreate,
            // and getShuffleMode and getRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; mAudioService keeps its last reference until
            // onDestroy.
            mServiceBound = false;
        }
    };

    /**
     * Marks the shuffle and repeat submenu entries that match the current modes each time the menu
     * is shown; any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int selectedId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = shuffleModeMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int selectedId;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    // The default label sits with OFF so any unexpected repeat mode is shown as
                    // off.
                    default:
                    case OFF: {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selected = repeatModeMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the ad into the same content ad layout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means the region has not been looked up yet; onCreate fills it once and the share text
     * passes it to AppUtils.getAppName.
     */
    int appRegion = -1;
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background color of -1 means no swatch color; otherwise the music controls bar takes the
     * toolbar color. The text color then goes to applyThemeColors, which treats -1 as "use the
     * toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            mToolbarColor = backgroundColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Lower-cases MODULE_NAME and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return MODULE_NAME.toLowerCase() + "_event";
    }

    /**
     * Order matters here: the music controls must be inflated before the buttons are looked up,
     * saved state must be read before the playlist load age is chosen, and the playlist source is
     * decided last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // ACTIONBAR
        setToolbarTitle(R.string.Audio625787_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
        // the id from that layout instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, so they are only looked up when missing; each
        // control routes its clicks to onClick.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout manager is kept in a field because saveScrollPosition and
        // restoreScrollPosition read and move the first visible row through it.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The region lookup runs once per instance, guarded by the -1 sentinel.
        if (appRegion == -1)
            appRegion = AppUtils.getRegion(this);

        // Becomes true when a track-info fetch was still pending at the time state was saved,
        // which changes the load age chosen below.
        boolean gettingTrackInfo = false;
        // Each key read here is written by onSaveInstanceState; a renamed key on one side silently
        // yields null, false or 0 on the other.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mPendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingTrackInfoItem != null) gettingTrackInfo = true;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // The last status text, such as an error message, is put back in the title view after
            // recreation.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedToShowExpandAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // AutoPlayTrack is -1 when the extra is absent, which refreshAdapter and
        // onServiceConnected read as "no auto-play".
        Intent intent = getIntent();
        if (intent != null) {
            mAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayPending = false;

        // When the playlist manager is already loading, no second load is started; the result will
        // arrive through PlaylistManagerReceiver, so only the flags and the spinner are set up.
        if (!Audio625787_PlaylistManager.isLoading(this)) {

            // Expandability is decided from the track type and file arrays; an expandable playlist
            // is loaded through the manager, a fixed one is built right here.
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio625787_track_types, R.array.Audio625787_track_files);

            if (mPlaylistIsExpandable) {
                mNeedToShowExpandAction = true;
                // A cached playlist file up to one day old is accepted; when the track-info dialog
                // was showing or its fetch was pending, 0 is passed instead.
                long maxCacheTime = DateUtils.DAY_IN_MILLIS;
                if (mShowingTrackInfo || gettingTrackInfo) {
                    maxCacheTime = 0;
                }
                loadPlaylist(maxCacheTime);
            } else {
                // The fixed playlist is built synchronously from the file, title, description and
                // type arrays, using the same id string as expandPlaylist, with the persisted
                // shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio625787/playlist_1073241_893159_625787";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio625787_track_files, R.array.Audio625787_track_titles, R.array.Audio625787_track_descriptions, R.array.Audio625787_track_types);
                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                mPlaylist = tracksBuilder.build();
                refreshAdapter();
            }

        } else {
            // Only a fresh start recomputes the flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio625787_track_types, R.array.Audio625787_track_files);
                mNeedToShowExpandAction = mPlaylistIsExpandable;
            }

            // An expansion already in progress gets the toolbar spinner, deferred until the menu
            // exists if needed.
            if (Audio625787_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content ad layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is stored in mDisplayRotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            mDisplayRotation = display.getRotation();

        // -1 makes applyThemeColors derive colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real text color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * One named preferences file holds the "PLAYLIST_MODE" and "REPEAT_MODE" keys; scroll position
     * uses a different file from getPreferences.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.example.kpopmp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; ShuffleMode.valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Returns OFF when nothing is stored; RepeatMode.valueOf throws IllegalArgumentException for a
     * stored name that is not a constant.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Preferences win; the playlist, then the service, then OFF are used only when loadRepeatMode
     * returns null, which happens only if getModePreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same fallback order as getRepeatMode: preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Uses the activity's own preferences file, separate from the shared file in getModePreferences.
     */
    private void restoreScrollPosition() {
        // Reads the "listIndex" value written by saveScrollPosition, defaulting to 0, and scrolls
        // that row into view.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences; commit writes synchronously before onPause returns.
     */
    private void saveScrollPosition() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is saved instead.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Background scan that brings each row's cache record in line with the files on disk and with
     * what the service is playing; it returns a Boolean telling onPostExecute whether the list
     * must be redrawn. The activity field must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio625787 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            boolean updated = false;

            // Without a playlist or a bound cache service the scan does nothing and reports no
            // change.
            if (playlist != null && activity.mAudioCacheService != null) {
                // Caching being enabled decides whether downloaded files count at all;
                // auto-download decides whether QUEUED rows are requested again.
                boolean downloadEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioItem item;
                String id;
                CacheItem cacheItem;
                CacheItem.CacheState status;

                // With a service bound the scan also fixes the playing, streaming and paused
                // markers; the branch without a service only reconciles the downloaded flags.
                if (activity.mAudioService != null) {
                    boolean isCurrentPlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isCurrentPlaylist) {
                        currentTrack = activity.mAudioService.getCurrentItem();
                    } else {
                        // When the service holds a different playlist, an empty item stands in for
                        // the current track so the comparison below has something to test against.
                        currentTrack = AudioItem.empty();
                    }

                    int n = activity.mPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            id = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.mAudioCacheService.isSaved(id)) {
                                cacheItem = activity.mAudioCacheService.getItem(id);
                                // A row marked downloaded is unmarked when caching is off or its
                                // file is gone. Example: the cached file was deleted, so
                                // isCachedFileAvailable is false, setItemDownloaded(id, false)
                                // runs and updated becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.mAudioCacheService.setItemDownloaded(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setItemDownloaded(id, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // QUEUED rows are requested again only for downloadable items that
                                // are not live streams; PLAYING or STREAMING markers left on rows
                                // that are no longer the current track are changed to STOPPED.
                                status = cacheItem.state;
                                if (downloadingEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.mAudioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.mAudioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // currently-playing track should always show the playback or streaming icon
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Playing is checked before paused; when the service is neither,
                                // the row's marker is left as it is.
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mAudioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mAudioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the downloaded flag and the DOWNLOADED state are
                    // reconciled; playback markers are not touched.
                    int n = activity.mPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            id = item.uri;
                            if (activity.mAudioCacheService.isSaved(id)) {
                                cacheItem = activity.mAudioCacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    if (!(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.mAudioCacheService.setItemDownloaded(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setItemDownloaded(id, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * A cancelled task skips onPostExecute, so no redraw happens after cancellation.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // isCancelled is checked again because the task can be cancelled after doInBackground
            // has already returned.
            if (!isCancelled() && updated && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // PlaylistAdapter callbacks
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry uses its group id to name the action and its item id to carry the row
     * position, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist == null || !mPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = mPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a row that resolves to an item; otherwise a generic
            // header is shown.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone-capable device as judged by isPhone; notification and
        // alarm entries do not.
        if (mRingtoneEnabled && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (mNotificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (mAlarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (mShareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Below Android M writing settings needs no special grant, so this returns true; from M on it
     * reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * Returns true unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also yields true.
     */
    private boolean isPhone() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * setRingtone refuses to run unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private int mDisplayRotation = -1;

    /**
     * Handles the return from the system write-settings screen: if the grant is now there and a
     * request is pending, the storage-permission step continues with the stored code and row.
     * Example: notification on row 5 stored code 2 and index 5, so requestRingtonePermission(2, 5)
     * runs; without the grant both are reset to -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_AUDIO_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPermissionRequestCode != -1 && mPendingTrackIndex != -1) {
                    requestRingtonePermission(mPermissionRequestCode, mPendingTrackIndex);
                }
            } else {
                mPermissionRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts it at the current index; pause and
     * stop are forwarded; previous and next go to the service only when it holds this playlist,
     * otherwise they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    // The track index falls back to 0 without a playlist; player type 0 matches
                    // the value used when binding in onStart.
                    intent.putExtra("com.example.kpopmp3offline.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.kpopmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying is true only with a bound service, so mAudioService is
                // non-null inside this branch.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SHUFFLE and SEQUENTIAL; any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position set when the menu was built; -1 means the item did not
     * come from a row and goes to the superclass. The group id then selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        Intent serviceIntent;
        AudioItem track;
        // Group ids are the ones used in onCreateItemContextMenu and by the list rows
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 share one flow: the write-settings grant comes first, then the storage
            // permission, then setRingtone. The request code also tells which sound type to set.
            case 1: {
                if (mRingtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_AUDIO_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_AUDIO_RINGTONE, position);
                    }
                }
                break;
            }

            case 2: {
                if (mNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_AUDIO_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_AUDIO_NOTIFICATION, position);
                    }
                }
                break;
            }

            case 3: {
                if (mAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_AUDIO_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_AUDIO_ALARM, position);
                    }
                }
                break;
            }

            // Share builds its text from the selected row and sends it with ACTION_SEND; the
            // app-name text is used when the built text is empty.
            case 4: {
                if (mShareEnabled) {
                    intent = null;
                    if (mPlaylist != null) {
                        if ((track = mPlaylist.getItem(position)) != null) {
                            String nowPlaying = buildNowPlayingText(track);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appRegion));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Track info only records the pending item and shows the progress dialog;
            // onPrepareDialog for that dialog starts the actual fetch.
            case 6: {
                if (mPlaylist != null) {
                    track = mPlaylist.getItem(position);
                    if (track != null) {
                        mPendingTrackInfoItem = track;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // Group 11 downloads a track and plays it afterwards: the play intent is wrapped in a
            // PendingIntent handed to the cache service, together with a second PendingIntent that
            // reloads the playlist JSON, so playback can start even if this activity is gone.
            case 11: {
                if (mPlaylist != null) {
                    track = mPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart,
                        // since the platform treats PendingIntents with the same request code and
                        // matching intents as one and ignores differing extras.
                        int requestId = IdGenerator.next();
                        String title = track.title;

                        Intent playIntent = new Intent("com.example.kpopmp3offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.kpopmp3offline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.example.kpopmp3offline.extra.PLAYER_TYPE", 0);
                        if (mPlaylist != null) {
                            playIntent.putExtra("com.example.kpopmp3offline.extra.PLAYLIST_ID", mPlaylist.id);
                        }
                        playIntent.putExtra("com.example.kpopmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio625787_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.kpopmp3offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio625787_PlaylistManager.createLoadIntent(this, "Audio625787_playlist.json");
                        PendingIntent autoLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.example.kpopmp3offline.extra.PLAYLIST_LOAD_INTENT", autoLoadIntent);

                        PendingIntent resultPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (resultPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD action carrying the uri, the autoplay flag
                            // and the play PendingIntent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(track.uri, false, true, resultPendingIntent);
                            } else {
                                serviceIntent = new Intent("com.lanrimex.kpopmp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 downloads without playback, through the bound service or a started DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (mPlaylist != null) {
                    track = mPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (mAudioCacheService == null) {
                            intent = new Intent("com.lanrimex.kpopmp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", track.uri);
                            intent.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            mAudioCacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            }

            // Group 13 cancels a download only when the cache service is bound; there is no
            // started-service path here.
            case 13: {
                if (mPlaylist != null && mAudioCacheService != null) {
                    track = mPlaylist.getItem(position);
                    if (track != null) {
                        mAudioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Group 16 pauses only when the row is the current track of the playlist the service
            // holds; otherwise the selection is ignored.
            case 16: {
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                    mAudioService.startPosition = 0;
                    mAudioService.setPlayWhenReady(false);

                    serviceIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Group 17 stops under the same guard as pause, so it cannot stop a track from another
            // playlist.
            case 17: {
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                    mAudioService.startPosition = 0;
                    mAudioService.setPlayWhenReady(false);

                    serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Group 18 rewinds: the current track seeks the player to 0 and clears its saved cache
            // position; any other row only has its saved position cleared, which needs the cache
            // service. The list is redrawn only if something changed.
            case 18: {
                boolean updated = false;
                if (mAudioService != null && mPlaylist != null) {
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setPlayWhenReady(false);
                        mAudioService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setItemPosition(mPlaylist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setItemPosition(mPlaylist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Group 19 deletes the row's cached data, through the bound service or a started
            // DELETE intent.
            case 19: {
                if (mPlaylist != null) {
                    track = mPlaylist.getItem(position);
                    if (track != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteItem(track.uri);
                        } else {
                            intent = new Intent("com.lanrimex.kpopmp3offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups not handled here, including 6 when no playlist is loaded being handled above,
            // fall to the superclass for any unknown id.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Without a service, or when
     * the service holds another playlist, the controls are reset to an idle "no track" state and
     * the function returns early.
     */
    private void updateSeekBarAndState() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService == null || !isCurrentPlaylistPlaying()) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            mSeekBar.setEnabled(true);
            if (mAudioService.hasTrack()) {
                mSeekBar.setMax(mAudioService.getDuration());
                // The service's now-playing text replaces the title only when no meaningful title
                // is shown yet, so an error or status text already on screen stays.
                if (mTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                    String title = mAudioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int seekPosition = mAudioService.getPosition();
                String currentTimeDisplay;
                // A position of -1 means the service has none, and the bar and label show the
                // start instead.
                if (seekPosition != -1) {
                    mSeekBar.setProgress(seekPosition);
                    currentTimeDisplay = TimeFormat.format(seekPosition);
                } else {
                    mSeekBar.setProgress(0);
                    currentTimeDisplay = "0:00";
                }
                setCurrentTime(currentTimeDisplay);
                int duration = mAudioService.getDuration();
                String totalTimeDisplay = duration != -1 ? TimeFormat.format(duration) : "0:00";
                setTotalTime(totalTimeDisplay);

                if (mAudioService.isPlaying()) {
                    // Starts the one-second refresh loop; mProgressUpdater reposts itself only
                    // while the service keeps playing.
                    mSeekBar.postDelayed(mProgressUpdater, 1000);
                }
            } else {
                mSeekBar.setProgress(0);
            }

            // Only user drags act: they seek the service when it holds this playlist, and they
            // update the current-time label in every case.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && mAudioService != null) {
                        // If the active playlist is playing, seek the selected track
                        if (isCurrentPlaylistPlaying()) {
                            mAudioService.seekTo(progress);
                        }

                        String time = TimeFormat.format(progress);
                        setCurrentTime(time);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(mAudioService.isPlaying());
        }
    }

    /**
     * Shows the pause button only when asked to and when the service holds this playlist; exactly
     * one of the two buttons is visible afterwards. Example: passing true while another playlist
     * plays still shows the play button.
     */
    private void updatePlayPauseButtons(boolean forcePauseButton) {
        boolean isPlaying = forcePauseButton && isCurrentPlaylistPlaying();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (isPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (isPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints the current icon with the active color; SEQUENTIAL and any other mode
     * reset the icon and tint it with the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    img.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK end up tinted with the
     * active color, OFF and any other mode with the inactive color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    img.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes, used after a new playlist is installed.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Scroll position and player state are saved on every pause, which covers both leaving the
     * screen and recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        mRetainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set while the activity is handing over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean mRetainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Track-info dialog state; the strings and scroll offset are kept in fields and saved in the
     * bundle so the dialog can be rebuilt after recreation.
     */
    boolean mShowingTrackInfo;
    /**
     * Holds the raw metadata from the last live-stream info result; volatile so a write from
     * another thread is seen by hasNewHtml.
     */
    volatile String mLastBad7Html;
    TrackInfoTask mInfoTask;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    private View mTrackInfoView;
    int mTrackInfoScrollY;
    AudioItem mPendingTrackInfoItem;

    /**
     * Writes every key that onCreate reads back; the track-info scroll offset is captured only
     * while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mPendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mPendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View sv = mTrackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                mTrackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedToShowExpandAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, adds the uri when it
     * is shareable, and wraps the result in the listening_to string. Example: title "Song", album
     * "A", artist "B" gives "Song (A, B)"; with only an artist "B" it gives "Song (B)". With no
     * title the uri alone is used, and a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String details = "";
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    details = trackTitle + " (";
                    if (hasAlbum) {
                        details += item.album;
                        if (hasArtist) {
                            details += ", " + item.artist;
                        }
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        details += item.artist;
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    } else if (hasYear) {
                        details += item.year;
                    }

                    details += ")";
                } else {
                    details = trackTitle;
                }

                if (item.hasShareableUri()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }

                nowPlaying = details;
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * True only for a non-null string that differs from the stored mLastBad7Html value.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNewHtml = html != null && !html.equals(mLastBad7Html);
        return hasNewHtml;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file exists in the cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * The info dialog is filled from the stored fields, hiding empty sections; the progress dialog
     * starts the fetch matching the item: a stream task for live streams, an asset task for
     * bundled files, a remote task otherwise. Every outcome goes through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView tv;
                View label;
                View line;
                ScrollView sv;

                tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A placeholder string is shown when the track has no title.
                    String value = mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(value);
                }

                // Heading, divider and text of each section are shown or hidden together, so an
                // empty value leaves no stray label.
                label = mTrackInfoView.findViewById(R.id.artist_heading);
                line = mTrackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                label = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                label = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                label = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                label = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog content has been laid out.
                        sv = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // With no pending item there is nothing to fetch, and the progress dialog is just
            // removed.
            final AudioItem item = mPendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streamed audio
                    if (hasNewHtml(item.uri)) {
                        mPendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(AudioItem item, ShoutcastInfo trackInfo, String rawMetadata, String processedMetadata) {
                                // The raw metadata is stored so that hasNewHtml can compare
                                // against it next time.
                                mLastBad7Html = rawMetadata;
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onTrackInfoFailed(AudioItem item, String statusMessage) {
                                // On failure the pending state is cleared and the dialog still
                                // opens with empty info; the UI work is posted through mHandler,
                                // which belongs to the main thread because it is created with the
                                // activity.
                                mPendingTrackInfoItem = null;
                                mInfoTask = null;

                                if (mHandler != null) {
                                    final AudioItem infoItem = item;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                            showTrackInfo(infoItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfoStarted(AudioItem item) {
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(item, callback);
                        mInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                mPendingTrackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(AudioItem item, ShoutcastInfo trackInfo, String rawMetadata, String processedMetadata) {
                        showTrackInfo(item, trackInfo);
                    }

                    @Override
                    public void onTrackInfoFailed(AudioItem item, String statusMessage) {
                        mPendingTrackInfoItem = null;
                        mInfoTask = null;

                        if (mHandler != null) {
                            final AudioItem infoItem = item;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                    showTrackInfo(infoItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfoStarted(AudioItem audioItem) {
                    }
                };
                // Bundled audio is read through an AssetFileDescriptor; the playlist's audio
                // folder is prefixed when set. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                if (item.isAsset()) {
                    // Local audio
                    AssetInfoTask task = new AssetInfoTask(item, callback);
                    mInfoTask = task;
                    try {
                        String trackUri = item.uri;
                        String audioFolder = mPlaylist.audioFolder;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            trackUri = audioFolder + "/" + trackUri;
                        }
                        task.execute(getAssets().openFd(trackUri));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        mInfoTask = null;
                        mPendingTrackInfoItem = null;

                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Remote media (not streamed)
                RemoteInfoTask task = new RemoteInfoTask(item, callback);
                mInfoTask = task;
                task.execute(item.uri);
                return;
            }

            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * With real stream info the title gains a blank line and the current song title, and a
     * five-line status block is built; otherwise only the item title is used. Artist, album and
     * year are always blanked and the description comes from the item. empty() is compared by
     * reference.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        String trackInfoText;
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            mTrackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline
                    + trackInfo.getSongTitle()
                    : item.title;
            String statusText = getString(trackInfo.serverStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListenersText = getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListenersText = getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners);
            String maxListenersText = getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoText = statusText + newline
                    + currentListenersText + newline
                    + peakListenersText + newline
                    + maxListenersText + newline
                    + bitrateText;
        } else {
            mTrackInfoTitle = item.title;
            trackInfoText = "";
        }
        mTrackInfoShoutcast = trackInfoText;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the UI work: remove the progress
     * dialog, fill the fields, reset the scroll offset to the top and show the info dialog.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        mInfoTask = null;
        mPendingTrackInfoItem = null;
        final AudioItem infoItem = item;
        final ShoutcastInfo trackInfo = info;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    setTrackInfo(infoItem, trackInfo);

                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(infoItem.uri);
                }
            });
        }
    }

    /**
     * Reads the playback mode, binds both services when needed, registers the four receivers once,
     * and redraws the controls from whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        mPlaybackMode = PodcastPreferences.getPlaybackMode(this);

        // mServiceBinding keeps a second bind from being issued between bindService and
        // onServiceConnected.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent service = new Intent("com.example.kpopmp3offline.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.example.kpopmp3offline.extra.PLAYER_TYPE", 0);
            bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        }

        if (!mCacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All four receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them; onStop unregisters each one.
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kpopmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.example.kpopmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.kpopmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.kpopmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.kpopmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        // The rows show each track's state in the audio cache.
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrimex.kpopmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            mLocalBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, filter);
        }

        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kpopmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.kpopmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        updateSeekBarAndState();
    }

    private CacheSyncTask mCacheSyncTask;

    /**
     * Hands the cache service to the rows, and runs the cache scan once both the playlist and the
     * cache service are there; the scan does nothing without either.
     */
    private void startCacheSync() {
        // Any running scan is cancelled first so only one scan at a time touches the cache
        // records; the loop in doInBackground checks isCancelled on each row.
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(mAudioCacheService);
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
        }
        mCacheSyncTask = new CacheSyncTask();
        mCacheSyncTask.activity = this;
        mCacheSyncTask.execute();
    }

    /**
     * Saves an expandable playlist unless a save is already in progress, cancels the cache scan,
     * unbinds both services, unregisters all receivers and drops cached views. mAudioService stays
     * set until onDestroy, while mAudioCacheService is cleared here.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable) {
            if (!Audio625787_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }

        if (mCacheServiceBound) {
            unbindService(cacheServiceConnection);
            mCacheServiceBound = false;
            mAudioCacheService = null;
        }

        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mAudioCacheServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }

        if (mRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        mTitleView = null;
        mSeekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels a running track-info fetch so its callback does not reach this destroyed activity,
     * then clears the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }
        mPendingTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * On returning to an expandable playlist the manager's saved status decides what happens:
     * EXPANDED starts a new expansion, SAVED reloads the file with a one-day age limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio625787_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stopping the blink forces the current-time label visible so it is not left hidden halfway
     * through a blink.
     */
    private void stopTitleBlink() {
        if (mTitleBlinker != null) {
            if (mCurrentTimeView != null) {
                mTitleBlinker.stop();
                mCurrentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTitleBlink() {
        if (mTitleBlinker != null) {
            mTitleBlinker.start();
        }
    }

    /**
     * Zeroes the bar and the current-time label, looking up the bar first if it is not cached.
     */
    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Despite the name, this is true whenever the bound service holds a playlist with the same
     * identity, whatever its play state.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
        return playing;
    }

    private boolean mPlaylistIsExpandable;

    /**
     * Request codes 1 to 3 name both the permission request and the sound type;
     * requestRingtonePermission and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int REQUEST_CODE_AUDIO_RINGTONE = 1;
    private static final int REQUEST_CODE_AUDIO_NOTIFICATION = 2;
    private static final int REQUEST_CODE_AUDIO_ALARM = 3;
    /**
     * Used only for the system write-settings screen, whose result onActivityResult checks.
     */
    private static final int REQUEST_CODE_AUDIO_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * -1 means no ringtone request is pending; both values are set together and reset together.
     */
    private int mPermissionRequestCode = -1;
    private int mPendingTrackIndex = -1;

    private TextView mTitleView;

    /**
     * Share builds its text from the service's now-playing text and uri when the service has a
     * track, otherwise from the local playlist's current item. The shuffle entries leave handled
     * false, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem track = mAudioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else {
                    if (mPlaylist != null) {
                        int currentTrackIndex = mPlaylist.getCurrentIndex();
                        if (currentTrackIndex != -1) {
                            AudioItem track = mPlaylist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(track);
                        }
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appRegion));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;

                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;

                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;

                }
                break;
            }

            case R.id.stop: {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, persists it and shows the
     * optional toast. The service's playlist is shuffled only when its order differs from the one
     * just produced locally, so an adopted shared instance is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (mPlaylist == null || !servicePlaylist.hasSameOrder(mPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and persists
     * "REPEAT_MODE"; a null or empty toast message shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private int mToolbarColor;

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * With -1 the active color comes from the toolbar theme's primary text color, and without that
     * theme the current value stays. The inactive color is the theme's secondary text color, using
     * the active color as its fallback. Buttons and times take the active color, indicators the
     * inactive one until the indicator updates tint them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledContext(this, resId));
                mActiveColor = textColor;
            }
        } else {
            mActiveColor = textColor;
        }

        mInactiveColor = mActiveColor;
        int toolbarThemeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            mInactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledContext(this, toolbarThemeRes), mActiveColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(mActiveColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(mActiveColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(mActiveColor);
        }
    }

    /**
     * The info dialog's view is kept in mTrackInfoView for onPrepareDialog and for the scroll
     * offset saved with state; closing it by OK or cancel clears mShowingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        String message;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                message = getString(R.string.getting_track_info);
                pd.setMessage(message);
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates a new one instead of reusing this instance.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mInfoTask != null) {
                            mInfoTask.cancel(true);
                            mInfoTask = null;
                            mPendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Replaced by applyThemeColors during onCreate and again when a toolbar swatch arrives.
     */
    private int mActiveColor = -536870913;
    private int mInactiveColor = -536870913;
    private ImageButton mPlayButton;

    /**
     * Needs mounted storage, a valid row and an item that is not a live stream; a ringtone
     * additionally needs a phone-capable device, while notification and alarm sounds do not. The
     * item, audio folder and type go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidIndex(trackIndex)) {
                    item = mPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.example.kpopmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.example.kpopmp3offline.SetRingtoneService.AUDIO_FOLDER", mPlaylist.audioFolder);
                        service.putExtra("com.example.kpopmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the row locally, then asks the service to play it with a fresh startPosition of 0. A
     * row without an adapter item does nothing further. A service not yet bound is bound with the
     * same intent; a bound one just redraws the controls.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        if (mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setPlayWhenReady(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.example.kpopmp3offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            mTitleView = null;
            if (!mServiceBound) {
                mServiceBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndState();
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping its current track selected. A service
     * playlist with another identity is left alone. When contents differ, the service's own index
     * is used if it still points at the playing item, otherwise the item is looked up in the new
     * list, first as an item and then by uri. Example: service index -1 while playing X, and X
     * sits at 6 in the new list, so index 6 is selected.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.contentEquals(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist also takes the service's current player state before the
                // service receives it.
                playlist.playerState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    /**
     * Looks up the total-time view only once and skips quietly if the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(time);
        }
    }

    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private SetRingtoneReceiver mRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.kpopmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.kpopmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Publishes an empty playlist with this activity's id and modes, then asks the manager to
     * expand it from the four resource arrays and save it to the JSON file. The result comes back
     * as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.example.kpopmp3offline.Audio625787.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio625787_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio625787/playlist_1073241_893159_625787";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio625787_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625787_track_files);
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625787_track_titles);
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625787_track_descriptions);
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625787_track_types);
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILENAME", "Audio625787_playlist.json");
        service.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        showRefreshItem();
    }

    /**
     * Creates the adapter or points it at the new playlist, restores the scroll position and
     * restarts the cache scan. Auto-play then runs only with a bound service: it starts when the
     * service is stopped, or paused on another playlist, since && binds tighter than ||. Example:
     * paused on this same playlist, nothing plays, but the index is still cleared.
     */
    private void refreshAdapter() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, mPlaylist, R.layout.audio_list_row_audio625787));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        restoreScrollPosition();
        startCacheSync();

        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrackIndex >= 0) {
                boolean playlistMatches = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        mAudioService.isPaused() && !playlistMatches) {
                    playTrack(mAutoPlayTrackIndex);
                }
                mAutoPlayTrackIndex = -1;
            } else {
                if (!mAutoPlayPending) {
                    // Bail if no pending auto-play
                    return;
                }

                boolean playlistMatches = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        mAudioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            }
            mAutoPlayPending = false;
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner;
     * SAVED takes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before mPlaylist is replaced, so it tells whether the service held nothing
            // or the playlist being replaced.
            boolean isServicePlaylist = false;
            if (mAudioService != null) {
                isServicePlaylist = mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().isSamePlaylist(mPlaylist);
            }

            if ("com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625787_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded playlist takes the persisted modes, is synced with the service
                    // and shown, then saved back to the file.
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshAdapter();
                    updateIndicators();
                    savePlaylist();

                    if (isServicePlaylist) {
                        // isServicePlaylist can only be true with a bound service, so this call
                        // has a non-null service.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                    updateSeekBarAndState();
                    if (mAudioService != null && isCurrentPlaylistPlaying() &&
                            mAudioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625787_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Same as the loaded case but without savePlaylist, since the expansion
                    // request already asked the manager to save after expanding.
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshAdapter();
                    updateIndicators();

                    if (isServicePlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.kpopmp3offline.Audio625787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.kpopmp3offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a status name that is not a constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache status change redraws every row, since the rows draw their cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this playlist, then maps state,
     * position, now-playing text and error broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.example.kpopmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.example.kpopmp3offline.extra.STATE");
                intent.getIntExtra("com.example.kpopmp3offline.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
                switch (playerState) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing: {
                        if (mAudioService != null) {
                            String title = mAudioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop clears the title unless it already reads "no track".
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing redraws everything, which also restarts the one-second position
                    // loop.
                    case Playing: {
                        updateSeekBarAndState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so their playing markers follow.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.example.kpopmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.kpopmp3offline.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.example.kpopmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.example.kpopmp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; while the service is stopped, text other than "no
                // track" is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (mAudioService != null &&
                            mAudioService.getState() == AudioService.PlayerState.Stopped) {
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if (!"com.example.kpopmp3offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.kpopmp3offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.kpopmp3offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private ImageButton mPauseButton;

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState and later lookups
     * still see the latest status.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTitleView == null) {
            mTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    private Toast mToast = null;

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of stacking.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;

    /**
     * On connect the cache service is told which data file to use and given this activity's own
     * cache file through mergeAndDelete, then the cache scan starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheServiceBound = true;
            mAudioCacheService.setCurrentFile("audio_cache.dat");
            mAudioCacheService.mergeAndDelete("Audio625787_cache.dat");
            startCacheSync();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheServiceBound = false;
            mPendingCacheLoader = null;
        }
    };
    private boolean mNeedToShowExpandAction;

    /**
     * If the refresh menu item does not exist yet, the request is remembered and
     * onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshItem() {
        if (mRefreshItem != null) {
            MenuItemCompat.setActionView(mRefreshItem, new ProgressBar(this));
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the remembered request so a later menu creation does not restart the spinner.
     */
    private void hideRefreshItem() {
        if (mRefreshItem != null) {
            MenuItemCompat.setActionView(mRefreshItem, null);
        }
        mStartProgressWhenActionReady = false;
    }

    private boolean mStartProgressWhenActionReady;

    /**
     * Share is shown as an action when enabled and removed otherwise; the refresh item is kept
     * only when the playlist can be expanded, and a spinner requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareMenuEnabled) {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (mNeedToShowExpandAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                showRefreshItem();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private MenuItem mRefreshItem;

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, which must happen before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.kpopmp3offline.Audio625787.PlaylistManager.action.SAVE", null,
                this, Audio625787_PlaylistManager.class);
        intent.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILENAME", "Audio625787_playlist.json");
        Audio625787_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private boolean mShareEnabled = true;
    private boolean mShareMenuEnabled = true;
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;

    /**
     * Asks the manager to load the JSON file, accepting it only up to maxCacheAge milliseconds
     * old; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.example.kpopmp3offline.Audio625787.PlaylistManager.action.LOAD", null,
                this, Audio625787_PlaylistManager.class);
        intent.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILENAME", "Audio625787_playlist.json");
        intent.putExtra("com.example.kpopmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    private Playlist mPlaylist;
    private AudioService mAudioService;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlaybackMode mPlaybackMode = PlaybackMode.STREAM;
    private boolean mAutoPlayPending;
    /**
     * -1 means no auto-play; set from the launching intent and cleared after its one use.
     */
    private int mAutoPlayTrackIndex = -1;

    private String mStatusText;

    /**
     * Created with the activity, so it posts to the main thread; the track-info callbacks use it
     * for all dialog work.
     */
    private final Handler mHandler = new Handler();

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; the answer returns in onActivityResult, and declining or cancelling resets
     * both pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        mPermissionRequestCode = ringtoneType;
        mPendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_AUDIO_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                });
    }

    // The same click listener handles both dialog buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The cancel listener covers dismissal by back key or outside touch, which the button
        // listener does not see.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With storage permission already granted, the sound is set at once and the pending values are
     * reset. Otherwise permission is requested, after a rationale dialog when the platform says
     * one is needed, and onRequestPermissionsResult finishes the job with the stored row.
     */
    private void requestRingtonePermission(int permissionRequestCode, int trackIndex) {
        mPermissionRequestCode = permissionRequestCode;
        mPendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio625787.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestCode);

                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        mPermissionRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        mPermissionRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case REQUEST_CODE_AUDIO_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_AUDIO_NOTIFICATION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_CODE_AUDIO_ALARM: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }
            mPermissionRequestCode = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        String label = getString(resId);
        return label;
    }

    /**
     * Uses the row stored before the request was made; whatever the outcome, both pending values
     * are reset at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case REQUEST_CODE_AUDIO_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(mPendingTrackIndex, ringtoneType);
                }
                break;
            }

            case REQUEST_CODE_AUDIO_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(mPendingTrackIndex, ringtoneType);

                }
                break;
            }

            case REQUEST_CODE_AUDIO_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(mPendingTrackIndex, ringtoneType);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        mPermissionRequestCode = -1;
        mPendingTrackIndex = -1;
    }

    /**
     * Blink phase flag; starts false, so the first tick hides the label.
     */
    private boolean titleBlinkVisible = false;

    // Toggles the current time label while playback is paused
    private TitleBlinker mTitleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible while the
            // blinker runs.
            if (mCurrentTimeView != null) {
                if (titleBlinkVisible) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Runs every second while playing; a -1 position is passed to setProgress, which the bar
     * clamps to its minimum, and the label shows the start.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {

            if (mAudioService == null) {
                return;
            }

            if (mSeekBar != null) {
                int seekPosition = mAudioService.getPosition();
                if (seekPosition != -1) {
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (mAudioService.isPlaying()) {
                    mSeekBar.postDelayed(mProgressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Null whenever the cache service is not bound; onStop clears it on unbind.
     */
    private AudioCacheService mAudioCacheService;

    /**
     * Set only in onServiceConnected, and cleared in onStop or on an unexpected disconnect.
     */
    private boolean mCacheServiceBound;

    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    private AudioCacheLoader mPendingCacheLoader;
}
