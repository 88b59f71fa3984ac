/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is written under the key STATUS in a private
 * SharedPreferences file, so other components can poll it through the static getStatus helpers
 * without binding. The playlist being worked on lives in the static currentPlaylist: LOAD or
 * setCurrentPlaylist fills it, EXPAND reads it as a skeleton and replaces it, and SAVE writes it
 * out, so callers must run them in that order. CANCEL is handled in onStartCommand on the main
 * thread so it can reach work already running.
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

public class Audio307569_PlaylistManager extends IntentService {

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every loadPlaylist and savePlaylist call, and kept so that onStartCommand and
	 * onDestroy can mark the running loader cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Expander of the latest EXPAND request, kept so a CANCEL or onDestroy can stop it while
	 * expand is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every instance in the process and outlives a destroyed service;
	 * it is neither volatile nor synchronized.
	 */
	private static Playlist currentPlaylist;
	
	public Audio307569_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio307569_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left at LOADING when the loader reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) return playlist;
		
		try {

			// Taking the time before load means the time spent loading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			
			playlistStore.load(this, filename);
			
			if ((playlistStore.isCancelled() == false)
					&& (playlistStore.hasFailed() == false)) {
				
				long age = now - playlistStore.timestamp;
				
				// With maxAgeMillisecs 86400000 and a timestamp 3600000 ms before now, age is
				// 3600000 and the playlist is read as FRESH; an age of 90000000 gives STALE, and
				// so does a timestamp later than now. Zero or a negative maximum skips the age
				// check.
				if (maxAgeMillisecs <= 0 ||
						(age >= 0 && age <= maxAgeMillisecs)) {
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}				
				
			}			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes and falls back to UNKNOWN when
	 * nothing has been stored; valueOf throws if the stored text is not a PlaylistStatus constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(sharedPreferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success it
	 * broadcasts PLAYLIST_SAVED with the filename and returns early, so the error path below runs
	 * only for bad arguments or a caught IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && "".equals(filename) == false) {
			
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
								filename);

				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	
	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so
	 * getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Always carries the current status name; the filename and playlist id extras are added only
	 * when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistRedId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistRedId != null) {
			broadcastIntent.putExtra(
					"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID",
					playlistRedId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Like the two helpers below, this reads the persisted status rather than the instance field,
	 * so any component holding a ContextWrapper can call it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING so a save in progress is not cut off by
		// destruction; pending or running loads are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is persisted before the filename is checked, so pollers see activity even
			// for a request that ends in ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra(
					"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L); //24h
			if (filename != null && "".equals(filename) == false) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns; any of the three signals turns
				// the outcome into CANCELLED_LOADING even when a playlist was read.
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.
									setAction("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so a
							// receiver that calls getCurrentPlaylist gets the new playlist.
							Audio307569_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.
									putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
											filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						// The attached status is the one loadPlaylist left, such as STALE or
						// NOT_FOUND, which lets receivers tell why nothing was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.
								setAction("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.
								putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The skeleton is read once, so a setCurrentPlaylist call from another thread during
			// expansion does not change the input.
			Playlist skeletonPlaylist = currentPlaylist;
			String toBeIdlePlaylistId = null;
			if (skeletonPlaylist != null) {
				toBeIdlePlaylistId = skeletonPlaylist.id;
				// Missing extras leave these ids at 0; the four arrays are passed to expand in the
				// same order as these ids.
				int filesId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveAfterExpandingToFilename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and a
				// filename that is not the empty string.
				boolean saveAfterExpanding = ! "".equals(saveAfterExpandingToFilename) &&					 
					intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist toBeBroadcastedPlaylist = null;
				// A CANCEL that arrived before expansion started ends the request here, reporting
				// the skeleton's id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeletonPlaylist.id);
					return;
				} else if (skeletonPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.name);  
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// Header fields are copied from the skeleton so the built playlist
							// keeps them alongside the expanded tracks.
							playlistExpander.description = skeletonPlaylist.description;
							playlistExpander.version = skeletonPlaylist.version;
							playlistExpander.author = skeletonPlaylist.author;
							playlistExpander.category = skeletonPlaylist.category;
							toBeBroadcastedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
						}
					}
				}
				// Cancellation during expansion wins over any playlist that was built.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toBeIdlePlaylistId);
				} else if (toBeBroadcastedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (toBeBroadcastedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before EXPANDED is broadcast, so a
						// later SAVE writes the expanded form.
						Audio307569_PlaylistManager.currentPlaylist = toBeBroadcastedPlaylist;
						broadcastIntent.putExtra(
								"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID",
								toBeBroadcastedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					// Saving happens after the EXPANDED broadcast, so receivers get EXPANDED first
					// and then PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(toBeBroadcastedPlaylist, saveAfterExpandingToFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toBeIdlePlaylistId);
				}
			} else {
				// With no current playlist the id is still null, so the error broadcast carries no
				// playlist id extra.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, toBeIdlePlaylistId);
			}
		} else if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever currentPlaylist holds at this moment, whether from a load, an
			// expansion or setCurrentPlaylist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
			savePlaylist(Audio307569_PlaylistManager.currentPlaylist, filename);
		} else if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL flags the work running on
	 * the worker thread instead of waiting behind it; the intent still goes to super, so it is
	 * also queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;			
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}				
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
