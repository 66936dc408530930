package com.lanrimex.kpopmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lanrimex.kpopmp3offline.Playlist.PlaylistBuilder;
import com.lanrimex.kpopmp3offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent on one worker thread, one at a time. Status is saved to SharedPreferences so
 * the static helpers can read it from any context. Results go out as local broadcasts.
 */
public class Audio625787_PlaylistManager extends IntentService {
	/* Instance variables */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Once true, it stays
	 * true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives one service instance. EXPAND and SAVE act on whatever was
	 * last stored here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor
	 */
	public Audio625787_PlaylistManager() {
		// This name is used for the worker thread.
		super("Audio625787_PlaylistManager");
	}

	/**
	 * Helper method for creating LOAD intents
	 * 
	 * @param context
	 * @param playlistPath
	 * @return a LOAD action intent
	 */
	static Intent createLoadIntent(Context context, String playlistPath) {
		// create intent
		Intent loadIntent = new Intent(Audio625787_PlaylistManager
				.getActionPrefix() + "action.LOAD", null, context,
				Audio625787_PlaylistManager.class);

		// add filename extra
		loadIntent
				.putExtra(
						"com.example.kpopmp3offline.PlaylistManager.extra.FILENAME",
						playlistPath);

		// set max age of cached playlist
		long maxAgeMillisecs = 0;
		// A zero max age turns off the age check, because loadPlaylist only checks positive
		// values. Without this extra, onHandleIntent falls back to DateUtils.DAY_IN_MILLIS (one
		// day).
		loadIntent
				.putExtra(
						"com.example.kpopmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillisecs);

		return loadIntent;
	}

	/**
	 * Loads a playlist file, rejecting it if it is older than the given age
	 * 
	 * @param playlistPath
	 * @param maxAgeMillisecs
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String playlistPath, long maxAgeMillisecs) {
		// Stays null when the file is stale, not found or fails to read, or when the header read
		// was cancelled or failed.
		Playlist playlist = null;
		long age;

		// initialize loader
		loader = new PlaylistLoader();

		if (loader != null) {
			// FileNotFoundException must be caught before IOException because it is a subclass;
			// the other order does not compile.
			try {
				// store current time
				long currentTimeMillisecs = System.currentTimeMillis();

				// read metadata of playlist file to get file's timestamp
				loader.openFile(this, playlistPath);

				// if loading was not cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// get playlist's age
					age = currentTimeMillisecs - loader.lastModified;

					// if maxAge is supplied then process timestamp
					if (maxAgeMillisecs > 0) {
						// if age is negative or exceeds max age
						if (age < 0 || age > maxAgeMillisecs) {
							// update status
							setStatus(PlaylistStatus.STALE);
							// A negative age (timestamp in the future) also counts as stale.
							// Example: with a max age of 3600000 and a file two hours old, age is
							// 7200000, so the result is STALE.
							return playlist;
						}
					}

					// actually load playlist
					playlist = loader.readPlaylist(this);

					// update status
					setStatus(PlaylistStatus.FRESH);

					// notify the audio service
					AudioService.playlistLoaded(playlist);
				}
			}

			catch (FileNotFoundException e) {
				// playlist not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// something happened while loading file
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// If the header read was cancelled or failed, status is left as the caller set it
		// (LOADING).
		return playlist;
	}

	/**
	 * Helper method for reading the current status of a PlaylistManager
	 * instance' playlist
	 * 
	 * @param context
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// init return value to the default status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in saveStatus.
		SharedPreferences preferences = context.getSharedPreferences(
				"com.example.kpopmp3offline.Audio625787.PlaylistManager",
				Context.MODE_PRIVATE);

		// read serialized status name and convert it to the corresponding enum
		// value
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no enum
				// constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so changing it changes what
		// senders and receivers must match.
		return "com.example.kpopmp3offline.Audio625787.PlaylistManager.";
	}

	/**
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param playlist
	 * @param playlistPath
	 */
	private void savePlaylist(Playlist playlist, String playlistPath) {
		// A null playlist or an empty path writes no file; it only records ERROR_SAVING and
		// broadcasts an error.
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistPath, null);
			return;
		}

		if (playlistPath == null || "".equals(playlistPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistPath, null);
			return;
		}

		// update status
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader means onDestroy sees this saver, and onDestroy leaves it running while
		// status is SAVING.
		loader = new PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.saveFile(this, playlistPath);

				// update status
				setStatus(PlaylistStatus.SAVED);

				// send a broadcast as confirmation
				broadcastPlaylistSaved(playlistPath);
			} catch (IOException e) {
				e.printStackTrace();
				// Status is set before broadcastError because the error intent carries the current
				// status name.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistPath, null);
			}
		}
	}

	/**
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// update status
		this.status = status;

		// persist status
		saveStatus("STATUS", status);
	}

	/**
	 * @param playlistPath
	 */
	private void broadcastPlaylistSaved(String playlistPath) {
		Intent confirmationIntent = new Intent();
		confirmationIntent
				.setAction(Audio625787_PlaylistManager.getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
		confirmationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		confirmationIntent
				.putExtra(
						"com.example.kpopmp3offline.PlaylistManager.extra.FILENAME",
						playlistPath);
		// broadcastManager is set in onCreate, so broadcasts only work after that. Local
		// broadcasts reach receivers in this app only.
		broadcastManager.sendBroadcast(confirmationIntent);
	}

	/**
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// The file name must match the one in readStatus.
		SharedPreferences preferences = getSharedPreferences(
				"com.example.kpopmp3offline.Audio625787.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			// commit writes synchronously, so a readStatus right after returns the new value. This
			// runs on the worker thread.
			if (editor != null) {
				// update property value
				editor.putString(key, status.name());

				// save updates
				editor.commit();
			}
		}
	}

	/**
	 * @param playlistPath
	 * @param playlistId
	 */
	private void broadcastError(String playlistPath, String playlistId) {
		// build broadcast intent
		Intent errorIntent = new Intent();
		errorIntent
				.setAction(Audio625787_PlaylistManager.getActionPrefix()
						+ "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// add extras depending on which properties were provided
		errorIntent.putExtra(
				"com.example.kpopmp3offline.PlaylistManager.extra.STATUS",
				status.name());

		// Null values are left out, so receivers find no FILENAME or PLAYLIST_ID extra rather than
		// a null one.
		if (playlistPath != null) {
			errorIntent
					.putExtra(
							"com.example.kpopmp3offline.PlaylistManager.extra.FILENAME",
							playlistPath);
		}

		if (playlistId != null) {
			errorIntent.putExtra(
					"com.example.kpopmp3offline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		// broadcast message
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Helper method for determining if current playlist is expanding
	 * 
	 * @param context
	 * 
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last recorded status even after the
		// service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method for determining if current playlist is loading
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method for determining if current playlist is saving
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before any broadcast; onHandleIntent is only called after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// if PlaylistManager is in process of saving a file then don't force a
		// shutdown as it may corrupt the file, allow this operation to finish,
		// otherwise cancel the operation
		if (status != PlaylistStatus.SAVING) {
			// While SAVING, the loader keeps running so the file write can finish. The expander
			// below is cancelled either way.
			if (loader != null) {
				// if it's currently loading
				if (loader.isRunning() || loader.isPending()) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// if it's currently expanding
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		Playlist playlist;
		String dataString = "";
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String[] filenames;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		boolean save;
		Resources resources;

		// A null intent has no action, so there is nothing to do.
		if (workIntent == null) {
			return;
		}

		// get intent action
		String action = workIntent.getAction();

		// handle LOAD action
		if ((Audio625787_PlaylistManager.getActionPrefix() + "action.LOAD")
				.equals(action)) {
			// update status
			setStatus(PlaylistStatus.LOADING);

			// extract filename to be loaded
			dataString = workIntent
					.getStringExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILENAME");

			// extract max playlist age
			long maxAgeMilliSecs = workIntent
					.getLongExtra(
							"com.example.kpopmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS);

			// if filename is provided
			if (dataString != null && !"".equals(dataString)) {
				// actually load the file
				playlist = loadPlaylist(dataString, maxAgeMilliSecs);

				// stop if loader was cancelled
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					// update status
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// broadcast an error
					broadcastError(dataString, null);
					// Cancellation wins even if a playlist was loaded; it is dropped. Because
					// cancelled is never reset, every later LOAD in this instance also ends here.
					return;
				}

				// build broadcast message if loading was ok
				if (playlist != null) {
					if (playlist != null) {
						// currentPlaylist is set before the broadcast, so a receiver calling
						// getCurrentPlaylist sees this playlist.
						Intent responseIntent = new Intent();

						responseIntent.setAction(Audio625787_PlaylistManager
								.getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// store current playlist
						Audio625787_PlaylistManager.currentPlaylist = playlist;

						// add extras depending on which properties were provided
						responseIntent
								.putExtra(
										"com.example.kpopmp3offline.PlaylistManager.extra.FILENAME",
										dataString);
						responseIntent
								.putExtra(
										"com.example.kpopmp3offline.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);

						// broadcast message
						broadcastManager.sendBroadcast(responseIntent);
					}

					// no further processing
					return;
				}

				// build broadcast error intent
				Intent responseIntent = new Intent();
				// Reached when loadPlaylist returned null. STATUS is STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING if the header read failed.
				responseIntent
						.setAction(Audio625787_PlaylistManager.getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// add extras
				responseIntent
						.putExtra(
								"com.example.kpopmp3offline.PlaylistManager.extra.STATUS",
								status.name());
				responseIntent
						.putExtra(
								"com.example.kpopmp3offline.PlaylistManager.extra.FILENAME",
								dataString);

				// broadcast error
				broadcastManager.sendBroadcast(responseIntent);
			}

			// otherwise return an error
			else {
				// update status
				setStatus(PlaylistStatus.ERROR_LOADING);

				// broadcast error
				broadcastError(dataString, null);
			}
		}

		// handle EXPAND action
		else if ((Audio625787_PlaylistManager.getActionPrefix() + "action.EXPAND")
				.equals(action)) {
			// update status
			setStatus(PlaylistStatus.EXPANDING);

			// playlist may have been set from LOAD action already
			playlist = currentPlaylist;

			// if a playlist object was provided
			if (playlist != null) {
				// load arrays to build out the playlist
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// The resource ids default to 0. getStringArray(0) throws
				// Resources.NotFoundException, so EXPAND needs all four ids.
				filesResId = workIntent
						.getIntExtra(
								"com.example.kpopmp3offline.PlaylistManager.extra.FILES_RES_ID",
								0);
				titlesResId = workIntent
						.getIntExtra(
								"com.example.kpopmp3offline.PlaylistManager.extra.TITLES_RES_ID",
								0);
				descriptionsResId = workIntent
						.getIntExtra(
								"com.example.kpopmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				trackTypesResId = workIntent
						.getIntExtra(
								"com.example.kpopmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				// load properties
				dataString = workIntent
						.getStringExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILENAME");
				// A missing FILENAME gives null, and !"".equals(null) is true, so save can be
				// true. savePlaylist then records ERROR_SAVING.
				save = !"".equals(dataString)
						&& workIntent
								.getBooleanExtra(
										"com.example.kpopmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				// Only checked before building. A cancel during addTracks is caught by the
				// expander check below.
				if (cancelled) {
					// update status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// broadcast an error
					broadcastError(null, playlist.id);
				}

				// generate playlist
				else if (playlist != null) {
					resources = getResources();

					if (resources != null) {
						// create expander object
						expander = new PlaylistBuilder(playlist.id,
								playlist.name);

						if (expander != null) {
							// load string arrays used for constructing tracks
							// within playlist
							filenames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);

							// retrieve other properties
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.ownerClassName = playlist.ownerClassName;

							// actually expand playlist
							expandedPlaylist = expander.addTracks(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation wins even if a playlist was built; nothing is stored or saved.
				if ((expander != null) && (expander.isCancelled())) {
					// update status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// broadcast an error
					broadcastError(null, playlistId);
					return;
				}

				// broadcast an error if playlist was not generated
				if (expandedPlaylist != null) {
					// update status
					setStatus(PlaylistStatus.EXPANDED);

					// notify the audio service with the source playlist
					AudioService.playlistExpanded(playlist);

					// build broadcast message after expansion
					if (expandedPlaylist != null) {
						// currentPlaylist becomes the expanded playlist before the broadcast, so a
						// later SAVE writes the expanded version.
						Intent responseIntent = new Intent();

						responseIntent
								.setAction(Audio625787_PlaylistManager
										.getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// store current playlist
						Audio625787_PlaylistManager.currentPlaylist = expandedPlaylist;

						// add extra
						responseIntent
								.putExtra(
										"com.example.kpopmp3offline.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);

						// broadcast message
						broadcastManager.sendBroadcast(responseIntent);
					}

					// save playlist if needed
					if (save) {
						// Saving runs after the EXPANDED broadcast. Status then moves to SAVING,
						// then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, dataString);
					}
				}

				// otherwise build an error broadcast message
				else {
					// update status
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// broadcast an error
					broadcastError(null, playlistId);
				}
			}

			// otherwise return an error
			else {
				// update status
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// broadcast error
				broadcastError(null, null);
			}
		}

		// handle SAVE action
		else if ((Audio625787_PlaylistManager.getActionPrefix() + "action.SAVE")
				.equals(action)) {
			// update status
			setStatus(PlaylistStatus.SAVING);

			// retrieve playlist stored from previous operation (expand or load)
			playlist = currentPlaylist;

			// get filename to save to
			dataString = workIntent
					.getStringExtra("com.example.kpopmp3offline.PlaylistManager.extra.FILENAME");

			// save playlist
			savePlaylist(playlist, dataString);
		} else if ((Audio625787_PlaylistManager.getActionPrefix() + "action.CANCEL")
				.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			// get action
			action = intent.getAction();

			// if it's a CANCEL message then cancel current operation
			if ((Audio625787_PlaylistManager.getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				// set this to true as a flag to stop operation
				cancelled = true;

				// Sets the loader state directly instead of calling a cancel method.
				if (loader != null) {
					// cancel loading
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					// cancel expanding
					expander.cancel();
				}

				// stop service
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
