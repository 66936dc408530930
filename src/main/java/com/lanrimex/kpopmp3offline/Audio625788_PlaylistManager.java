package com.lanrimex.kpopmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio625788_PlaylistManager extends IntentService {

    /**
     * Broadcast action prefix for broadcast intents from this service.
     */
    static final String BROADCAST_PREFIX = "com.example.kpopmp3offline.Audio625788.PlaylistManager.broadcast.";

    /**
     * The default max age of the cached file, in milliseconds, used when the intent
     * doesn't specify one.
     */
    private static final long DEFAULT_MAX_CACHED_FILE_AGE_MILISECS = 86400000L;

    /**
     * Action to load a playlist.  The intent extras must include an {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = "com.example.kpopmp3offline.Audio625788.PlaylistManager.action.LOAD";

    /**
     * Action to expand the {@link #loadedPlaylist}.
     * The intent extras must include resId's for
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
     * The intent extras may optionally
     * include {@link #EXTRA_FILENAME} and/or {@link #EXTRA_SAVE_AFTER_EXPANDING}.
     */
    private static final String ACTION_EXPAND = "com.example.kpopmp3offline.Audio625788.PlaylistManager.action.EXPAND";

    /**
     * Action to save the {@link #loadedPlaylist}.  The intent extras must include
     * an {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = "com.example.kpopmp3offline.Audio625788.PlaylistManager.action.SAVE";

    /**
     * Action to cancel loading/expanding the playlist.
     */
    private static final String ACTION_CANCEL = "com.example.kpopmp3offline.Audio625788.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action for successfully loading the playlist
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast action for successfully saving the playlist.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast action for successfully expanding the playlist
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast action for errors in playlist building/expanding, and
     * loading/saving the playlist.
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast action for when the specified file can't be loaded as a playlist.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * The filename to use when loading the playlist from a file,
     * or saving the playlist to a file.
     */
    private static final String EXTRA_FILENAME = "com.example.kpopmp3offline.PlaylistManager.extra.FILENAME";

    /**
     * The max age of the cached file, in milliseconds, when checking if the cached file is stale.
     * Only used with {@link #ACTION_LOAD}.  A value of zero or less skips the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.kpopmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The status of the playlist manager.
     */
    private static final String EXTRA_STATUS = "com.example.kpopmp3offline.PlaylistManager.extra.STATUS";

    /**
     * The ID of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.example.kpopmp3offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Whether the expanded playlist should be saved to the filename
     * specified by {@link #EXTRA_FILENAME}.
     * Default is false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.kpopmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Optional resource for the list of lookup references to the sound files.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.example.kpopmp3offline.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Optional resource for the list of lookup references to track titles.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.kpopmp3offline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Optional resource for the list of lookup references to track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.kpopmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Optional resource for the list of lookup references to tracks types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.kpopmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The main shared pref to store the playlist manager status as a String.
     */
    private static final String PREF_NAME_MAIN = "com.example.kpopmp3offline.Audio625788.PlaylistManager";

    /**
     * The shared pref item name to save the manager status as a String.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Loads and saves playlist files.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the loaded playlist from resource arrays.
     */
    private volatile Playlist.PlaylistBuilder expander;


    /**
     * Reference to the current playlist that has been loaded/built.
     */
    private static Playlist loadedPlaylist;

    /**
     * Current status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when a cancel action is received.
     */
    private volatile boolean cancelled;

    /**
     * Broadcast manager to send broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     *
     * @see IntentService
     */
    public Audio625788_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio625788_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context The app context.
     * @param filename The name of the file to load the playlist from.
     * @return  The intent configured with action and extra values.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio625788_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // createLoadIntent always passes 0, so loads it starts skip the staleness check; an intent
        // without this extra gets the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the specified playlist.
     *
     * The age of the file is checked against the max age to determine if the file is too old.
     * @param filename  Playlist filename.
     * @param maxAge    The maximum age in milliseconds. Zero or less skips the age check.
     * @return          Loaded playlist, or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader is created for every load, and the field always points at the current one,
        // so cancel and onDestroy reach the active operation.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            long startTime = System.currentTimeMillis();

            loader.openFile(this, filename);

            // An open that fails or is cancelled without throwing returns null and leaves the
            // status as the caller set it.
            if (loader.isCancelled() ||
                    loader.hasFailed()) {
                // Skip reading file if the cancel flag is set.
                return playlist;
            }

            // Age is measured from the time before the file was opened. A lastModified later than
            // that gives a negative age, which counts as stale below.
            long cacheFileAge = startTime - loader.lastModified;
            // Either the max age is ignored, or the file is not too old.
            if (maxAge > 0L) {
                // Only a positive maxAge enables the check. For example, with maxAge 86400000, a
                // file modified 90000000 ms before startTime is STALE, and nothing is read.
                if (cacheFileAge < 0L || cacheFileAge > maxAge) {
                    // Too old or invalid - notify caller.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent stores the playlist and
            // broadcasts it.
            AudioService.playlistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // File not found - notify caller.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            // Any I/O failure other than a missing file is reported as ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the playlist status from the main shared pref.
     * @param context   Use the context of the activity or service using the manager.
     * @return  The playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been saved.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_NAME_MAIN, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_STATUS)) {
                // The stored string must be an exact PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException otherwise, so renaming a constant breaks reading an
                // older saved status.
                status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gets the prefix to use for all actions performed by this class.
     * @return The action prefix concatenated with a period, e.g.
     * "com.example.kpopmp3offline.Audio625788.PlaylistManager.".
     */
    public static String getActionPrefix() {
        // Add a period at the end, kind of like a package name.
        return PREF_NAME_MAIN + '.';
    }

    /**
     * Sets the loaded playlist.
     * @param playlist  Reference to the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // The reference is static, so it is shared with every service instance and with callers
        // outside the service.
        loadedPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the filename.
     * @param playlist The playlist to save.
     * @param filename The name of the file to save the playlist to.
     *
     * @see #ACTION_SAVE
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast, and the file is never touched.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the field, so a later cancel or onDestroy acts on the saving loader rather
        // than on an earlier load.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.saveFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();

            // The loader couldn't save the file, so broadcast an error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the playlist, and saves the new status to pref.
     * @param status    Playlist status, from PlaylistStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // The field must be set before any broadcastError call, because the error broadcast
        // reports this field's value.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * Broadcasts the result of successfully saving the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast a 'PLAYLIST_SAVED' intent.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves a playlist status as a string inside the shared prefs file.
     * @param prefName  Shared pref name.
     * @param status    Playlist status
     */
    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                PREF_NAME_MAIN, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, status.name());
                // commit writes synchronously, so once it returns, readStatus from another
                // component sees the new status.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts all errors from this service.
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast a 'BROADCAST_ERROR' intent.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the loaded playlist (if any).
     * @return  Playlist if a file has been loaded.
     *          Returns null if none loaded, or the most recent loaded/expanded
     *          playlist if a second playlist was loaded and failed to load
     *          and expand.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Convenience method that determines if the service is performing a background
     * expansion operation, from the saved-status in the shared pref.
     * @param context   Use the context of the activity or service using the manager.
     * @return  True if an expansion is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the service fields. They work without a
        // service instance, and they report the last status written even after the service has
        // stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method that converts the saved status in the shared pref to
     * a boolean that indicates if the playlist is being loaded or expanded.
     * @param context   Use the context of the activity or service using the manager.
     * @return  True if the playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                        (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method that converts the saved status in the shared pref to
     * a boolean that indicates if the playlist is being saved or being expanded.
     * @param context   Use the context of the activity or service using the manager.
     * @return  True if the playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Oncreate, initializes the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    /**
     * Cancels any loading or expanding operations before destroying the service.
     */
    @Override
    public void onDestroy() {
        // Tell the loading worker thread to cancel the operation, but
        // don't cancel it if it's saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() ||
                        loader.isRunning()) {
                    // Set the loader state to cancelled to cancel any operation
                    // in progress.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }


        // Cancel a background worker thread that is expanding the playlist.
        if (expander != null) {
            if (expander.isPending() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default is 86400000 ms, which is 24 * 60 * 60 * 1000,
            // one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_CACHED_FILE_AGE_MILISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over the load result. A playlist that was read before the cancel
            // arrived is discarded, and the status becomes CANCELLED_LOADING.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Broadcast a 'PLAYLIST_LOADED' intent.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // loadedPlaylist is replaced before the broadcast goes out, so receivers calling
                // getLoadedPlaylist see the new playlist. It is replaced only on success, so a
                // failed load keeps the previous playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // Broadcast a 'PLAYLIST_NOT_LOADED' intent.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or
            // otherwise the LOADING status set when the action began.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once into a local, so this action works on one playlist
            // even if another thread calls setLoadedPlaylist meanwhile.
            Playlist currentPlaylist = loadedPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is captured before expansion so the error broadcasts can name the playlist
            // even if expansion produces nothing.
            String playlistId = currentPlaylist.id;
            // The expand action needs all four ids; the 0 default is not a resource id that
            // getStringArray can resolve.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename still passes this test; savePlaylist then rejects it with
            // ERROR_SAVING after the expanded broadcast.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // Once set, the flag stays true for the life of this service instance, so every later
            // expand intent on it ends as CANCELLED_EXPANDING.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The builder copies the source playlist's metadata, so the expanded
                        // playlist keeps its id, name, description, version, category and created
                        // time.
                        expander.description = currentPlaylist.description;
                        expander.version = currentPlaylist.version;
                        expander.category = currentPlaylist.category;
                        expander.createdTime = currentPlaylist.createdTime;
                        expander.ownerClassName = currentPlaylist.ownerClassName;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrived while the builder was running takes priority over whatever it
            // built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.playlistExpanded(currentPlaylist);

                // Broadcast a 'PLAYLIST_EXPANDED' intent.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // The static reference is replaced before broadcasting, the same as for a load.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);

                // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                // first and then PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, but only after its argument checks pass.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        // Nothing to do here, because onStartCommand already acted on the cancel.
        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Called every time {@link Context#startService Context.startService}
     * is called.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel the service early, before the intent is queued.
            if (ACTION_CANCEL.equals(action)) {

                // Flag to denote to the running thread that it should stop working
                // when it can.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id stops the service even while intents are still queued,
                // and onDestroy then cancels any loader or expander that is still active.
                stopSelf();
            }
        }

        // The cancel intent is still queued here. onHandleIntent accepts it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
