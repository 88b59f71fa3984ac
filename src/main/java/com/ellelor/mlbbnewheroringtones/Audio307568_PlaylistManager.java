/*
 * Runs playlist jobs on a background worker. Each LOAD, EXPAND or SAVE intent is handled in
 * onHandleIntent one at a time, while a CANCEL intent acts at once in onStartCommand by setting
 * flags that the worker checks. A load reads a file through PlaylistLoader and keeps the result in
 * the static loadedPlaylist. An expand rebuilds that playlist from four string-array resources
 * with PlaylistExpander and may then save it, so it needs an earlier successful load, and a save
 * writes loadedPlaylist back to a file. Each stage change goes through setStatus, which also
 * stores the status in private shared preferences so readStatus and the is-helpers can query it
 * from any context, and results reach callers only by broadcast.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ellelor.mlbbnewheroringtones.Playlist.PlaylistExpander;
import com.ellelor.mlbbnewheroringtones.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One instance handles queued intents in order on its worker thread; the instance fields track the
 * job in progress, while the static playlist outlives the instance.
 */
public class Audio307568_PlaylistManager extends IntentService {


    // Tasks for loading/saving and for expanding playlists
    private volatile PlaylistLoader fileTask;
    /**
     * Both task fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistExpander expandTask;

    // Loading status flag, cancelled flag, and reference to most recently loaded Playlist object
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared with getLoadedPlaylist and setLoadedPlaylist callers and survives
     * the service instance; the worker replaces it only after a successful load or expand, never
     * on failure.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns last loaded playlist
     * @return the most recently loaded or expanded playlist, or null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Loads the specified playlist file and records the resulting status.
     * @param filename file name or path for playlist to be read.
     * @param maxAge maximum age in milliseconds before the file counts as stale; 0 or less disables the check
     * @return Playlist object for newly loaded playlist, or null if the file is missing, stale or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The result stays null unless the loader ends without cancel or failure and the age test
        // passes; a cancelled or failed load that throws nothing leaves the status the caller set,
        // LOADING in onHandleIntent.
        Playlist result = null;

        fileTask = new PlaylistLoader();
        if (fileTask != null)
            try {
                // The clock is read before loading, so age is measured from the start of the load;
                // with the default 86,400,000 ms, a timestamp 90,000,000 ms before that moment
                // gives STALE and null.
                long oldTime = System.currentTimeMillis();
                fileTask.load(this, filename);

                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long fileAge = oldTime - fileTask.timestamp;
                    // A negative age, from a timestamp later than the clock reading, counts as
                    // stale unless maxAge is 0 or less, which accepts any age.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        result = fileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // A missing file is not logged; NOT_FOUND is what onHandleIntent later sends in
                // the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                // This also catches I/O errors from readPlaylist after the age check, in which
                // case FRESH is never stored.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }


    // Reads the last status stored in the shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing is stored; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Sets specified Playlist as the loaded Playlist reference
     * @param playlist newly loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other code supply the source for a later EXPAND or SAVE, since both read this
        // field.
        loadedPlaylist = playlist;
    }

    public Audio307568_PlaylistManager() {
        // The string names the worker thread.
        super("Audio307568_PlaylistManager");
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // No playlist, or a null or empty name, skips the write and falls through to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces fileTask, so a CANCEL arriving now marks the saving loader, while
            // onDestroy leaves it alone as long as status is SAVING.
            fileTask = new PlaylistLoader(playlist);
            if (fileTask == null)
                return;
            try {
                fileTask.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save off the error path.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preferences so broadcasts built right after carry the new name;
     * commit writes synchronously, so readStatus sees the stage before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is always sent, so receivers tell stages such as CANCELLED_LOADING or
        // ERROR_EXPANDING apart under this one action; file name and playlist id are added only
        // when given.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        sendBroadcast(broadcastIntent);
    }

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts, since an expand replaces loadedPlaylist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return (tmpStatus == PlaylistStatus.LOADING || tmpStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts, since an expand can end with a save when the save extra is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return (tmpStatus == PlaylistStatus.SAVING || tmpStatus == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader busy with a save is left to finish; any other pending or running loader or
        // expander is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
            fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading holds for the whole load; loadPlaylist then
                // overwrites it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a file older than 24 hours counts as stale; a caller passes 0
                // or less to accept any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel request overrides the result of the load
                    if (cancelled || (fileTask != null && fileTask.isCancelled() ) || (expandTask != null && expandTask.isCancelled()))
                    {
                        // A load cut short by CANCEL ends here even if a playlist was already
                        // read, and loadedPlaylist keeps its previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Missing, stale, unreadable and silently failed loads all end here;
                        // EXTRA_STATUS tells which, and loadedPlaylist is not changed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The broadcast carries only the file name, so receivers fetch the
                        // playlist through getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }

                // No file name given, broadcast an error.
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expand works on whatever the last load or expand left; with none it ends
                // below with ERROR_EXPANDING and no id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist source = loadedPlaylist;

                if (source != null) {
                    final String id = source.id;
                    // Each of these four ids must name a string-array resource; a missing extra
                    // gives 0, which is passed unchanged to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name is not equal to "", so with the save flag set save is true
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this job started stops it before any resource
                    // is read.
                    if (cancelled)
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, source.id);
                    	return;
                    }
                    else if (source != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The new playlist keeps the source's id and name, and the four
                            // assignments below copy the rest of its metadata before expanding.
                            expandTask = new PlaylistExpander(source.id, source.name);

                            if (expandTask != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                expandTask.author = source.author;
                                expandTask.version = source.version;
                                expandTask.description = source.description;
                                expandTask.category = source.category;
                                playlist = expandTask
                                                .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                                .build();
                            }

                        }
                    }
                    // A cancel during expansion wins over a built playlist, and loadedPlaylist
                    // then stays the source.
                    if (expandTask != null && expandTask.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, id);
                    }
					else if (playlist != null) {
						// EXPANDED is stored before the broadcast and before any save, which then
						// moves status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
    						Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later SAVE writes
                            // the expanded version.
                            loadedPlaylist = playlist;
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						sendBroadcast(broadcastIntent);
                        }
						if (save)
							savePlaylist(playlist, filename);
					}
					else {
						// Reached when resources were null or the expander built no playlist; the
						// source id is still sent.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its inputs, so a SAVE with no loaded
                // playlist or no file name goes straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier job is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null)
            		fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                	expandTask.cancel();
                // The cancel intent is still handed to super after stopSelf, and onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    
    /**
     * Broadcast action constants.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
    		= "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra constants.
     */
	private static final String EXTRA_FILES_RES_ID
            = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
            = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS
			= "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME
            = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID
            = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read with getLongExtra, so a value put as an int is not found and the 24-hour default
     * applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
    		= "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The preferences file holds only the STATUS key; setStatus and readStatus must use the same
	 * name.
	 */
	private static final String PREFERENCES
			= "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager";
	private static final String STATUS
			= "STATUS";
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, kept in long arithmetic by the L suffixes.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
    /**
     * Intent action constants.
     */
    public static final String ACTION_LOAD
            = "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND 
            = "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE 
            = "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL 
            = "com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.action.CANCEL";
}
