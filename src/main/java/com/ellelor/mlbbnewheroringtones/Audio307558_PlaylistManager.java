/*
 * Runs playlist work (loading a saved playlist file, expanding the current playlist from
 * string-array resources, and saving it) on an IntentService worker thread, and reports each
 * outcome through broadcast intents. The playlist being worked on lives in a static field shared
 * by every instance in the process. Each step writes a PlaylistStatus both to a volatile field and
 * to private SharedPreferences, so the static helpers can read the state from any context.
 * ACTION_CANCEL is caught in onStartCommand on the main thread and signals the running loader or
 * expander, plus a cancelled flag, through volatile fields.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread; the volatile worker fields are what connect the two.
 */
public class Audio307558_PlaylistManager extends IntentService {

	private static final String LOG_TAG = "Audio307558_PlaylistManager";
	/**
	 * Preference file holding one string under the STATUS key: the name() of the latest
	 * PlaylistStatus set by setStatus.
	 */
	private static final String PLAYLISTMANAGER_SHARED_PREFS_NAME = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager";
	private static final String PLAYLISTMANAGER_SHARED_PREF_KEY_STATUS = "STATUS";

	// ACTIONS
	private static final String ACTION_CANCEL = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.action.CANCEL";
	/**
	 * LOAD, EXPAND and SAVE are queued to onHandleIntent, while CANCEL acts at once in
	 * onStartCommand before it reaches the queue.
	 */
	private static final String ACTION_LOAD = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.action.SAVE";

	// BROADCAST ACTIONS
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT; the error and not-loaded ones carry the
	 * status name under EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// EXTRAS
	private static final String EXTRA_FILENAME = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist file age in milliseconds for LOAD; it defaults to 86400000 (one day), and a
	 * value of zero or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras must each name a string-array resource; when one is missing, 0 is passed
	 * on to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Current Playlist
	private static Playlist currentPlaylist;
	// Worker
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, which is why
	 * these fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to the superclass is used for the worker thread.
	 */
	public Audio307558_PlaylistManager() {
		super(LOG_TAG);
	}

	/**
	 * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called; the value is
	 * shared by every instance in the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playList) {
		Audio307558_PlaylistManager.currentPlaylist = playList;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works with no running
	 * service; if the key is absent the result is UNKNOWN, and a stored string that is not an enum
	 * name would make valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PLAYLISTMANAGER_SHARED_PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PLAYLISTMANAGER_SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * True for LOADING or EXPANDING, so an expansion in progress also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// Check for loading and expanding
		boolean isLoading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return isLoading;
	}

	/**
	 * True for SAVING or EXPANDING; note that SAVED is not counted.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// Check for saving and expanding
		boolean isSaving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return isSaving;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	/**
	 * The field must be set first, because broadcastError and the not-loaded broadcast read
	 * status.name() right after this call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Persist the status so getStatus() can read it
		SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			// Retrieve editor to be able to write to it
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PLAYLISTMANAGER_SHARED_PREF_KEY_STATUS, newStatus.name());
				// commit() writes the key and value synchronously
				spe.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, the loader is neither cancelled nor failed,
	 * and the age check passes; every other path returns null, with the reason recorded in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long fileTimeStamp, currentTimestamp, fileAge;

				// loader.load() can throw FileNotFoundException, IOException
				currentTimestamp = System.currentTimeMillis();
				// The current time is taken before loading, so any time spent on the load is not
				// counted in the file's age.
				loader.load(this, filename);

				// If the loader was cancelled or failed without throwing, no status is set here
				// and it stays LOADING as set by the caller.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileTimeStamp = loader.timestamp;

					// Compare file's timestamp with now
					fileAge = currentTimestamp - fileTimeStamp;
					// Check if we want to skip files older than a specified lifespan, anything less or equal to 0 ignores the check
					if ((maxAgeInMillis > 0) && ((fileAge < 0) || fileAge > maxAgeInMillis)) {
						// Example: with maxAge 86400000 and a file timestamp 90000000 ms before
						// now, fileAge 90000000 > 86400000 gives STALE; a timestamp later than now
						// gives a negative age and is also STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Recreate the Playlist object
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all reach ERROR_SAVING plus an
	 * error broadcast; only success returns early, with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel or onDestroy refers to this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				// loader.save() can throw IOException
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only when the guard fails or save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status sent is whatever was last set, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running save is left to finish when the service is destroyed, while a pending or running
	 * load is marked CANCELLED and a live expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// NOTE that we don't cancel the loader when we're saving the playlist
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; an unmatched action, including CANCEL, does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Limit file age to one day by default
				final long fileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips the loader altogether and is reported as
				// ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, fileAge);

					// Broadcast whether the playlist was retrieved or not
					boolean broadcastCancelled = cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled());
					// Cancellation, whether by the flag or a cancelled loader or expander, takes
					// precedence over a loaded playlist, which is then discarded and not stored.
					if (broadcastCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast successfully loaded playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							Audio307558_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast failure to retrieve playlist and include the filename we tried to retrieve
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader was cancelled or failed quietly.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the static playlist; when it is null, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				// Start off with the current Playlist
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Record the id before the playlist gets replaced
					String playlistId = playlist.id;

					// Missing extras default to resource id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a requested save goes ahead
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					// Save afterwards only if requested and the filename isn't empty
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						saveAfterExpanding = true;

					// Only the cancelled flag is checked before expanding; a cancel after this
					// point is caught through expander.isCancelled() further down.
					boolean broadcastCancelled = cancelled;
					if (broadcastCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The new expander keeps the old id and name, so the expanded playlist
							// reports the same id.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Get arrays from resources
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Transfer current Playlist metadata
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								// Description, author, category and version are copied so the
								// rebuilt playlist keeps them; expand then merges the four arrays
								// and build() produces the new playlist.
								expander.version = playlist.version;

								// Expand Playlist
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;
					}

					// Indicate the job was pre-empted
					if ((expander != null) && expander.isCancelled()) {
						// The id recorded before expansion is used because playlist may have been
						// replaced or set to null by now.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// Broadcast successfully expanded playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, as in the load
							// path.
							Audio307558_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving runs after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or the save error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the inputs are checked; savePlaylist sets it again and moves it to
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a job already
		// running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the worker thread
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stops the service, and onDestroy then cancels any pending or running worker; the
				// queued CANCEL intent itself does nothing in onHandleIntent.
				stopSelf();
			}
		}

		// The superclass call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
