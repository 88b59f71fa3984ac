/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a save file,
 * expands the current playlist with tracks from string-array resources, or saves it. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll progress through the static helpers. Each step's outcome is also sent as a broadcast
 * with the default category. The loaded or expanded playlist sits in a static field, so expand and
 * save act on whatever the last successful load or expand left there. A cancel intent is handled
 * at once in onStartCommand by setting flags and loader or expander states, which the worker
 * checks after load or expand returns.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists and reports
 * the results through broadcasts.
 */
public class Audio307565_PlaylistManager extends IntentService {
    /**
     * Extra keys use a prefix without the class-specific segment, unlike the action and broadcast
     * names below.
     */
    private static final String EXTRA_FILENAME = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Callers must send exactly these action strings, because onHandleIntent and onStartCommand
     * match them with equals and ignore anything else.
     */
    private static final String COM_ACTION_PREFIX = "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.action.";
    private static final String COM_BROADCAST_PREFIX = "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = COM_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = COM_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = COM_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = COM_ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = COM_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = COM_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = COM_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = COM_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = COM_BROADCAST_PREFIX + "ERROR";
    /**
     * Holds a single key, "STATUS", storing the enum constant's name; setStatus writes it and
     * getStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager";

    /**
     * Static, so it outlives a single service instance and is visible to getCurrentPlaylist
     * callers; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only the cancel action sets this, and nothing resets it, so every later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and save so that cancel and onDestroy can reach whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;


    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio307565_PlaylistManager() {
        super("Audio307565_PlaylistManager");
    }


    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Load the playlist saved under the given filename.
     *
     * @param filename        The filename of the playlist save file
     * @param maxAgeMillisecs If the file was saved more than this many milliseconds
     *                        in the past, set the status to STALE and do not load.
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // A fresh loader per call, stored in the field before loading so a cancel arriving
        // meanwhile can mark it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load runs, so age is measured from the start of
                // loading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here:
                // the caller's LOADING stays and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // maxAgeMillisecs of zero or less disables the check; a negative age
                    // (timestamp after now) counts as stale. Example with the one-day default
                    // 86,400,000: a timestamp 90,000,000 ms before now gives age > max, so STALE
                    // and null.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted value, not the field, so it works from any context without a service
     * instance; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            retval = PlaylistStatus.valueOf(statusName);
        }
        return retval;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or on IOException, control
     * falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is persisted before the loader is replaced, and onDestroy checks this status
            // to avoid cancelling a save in progress.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // The early return keeps the success path away from the error tail below.
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(resultIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * @param newStatus The status to be changed to.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first, then the value is written with commit, which writes
        // synchronously, so a getStatus call made after this returns sees the new value.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The error reason is the current status field, so callers must call setStatus before this;
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(resultIntent);
    }


    /**
     * The three polling helpers compare the persisted status; a status left over from an earlier
     * run stays readable until the next setStatus.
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
        // A loader is not marked cancelled while status is SAVING, so a save that is pending or
        // running when the service is destroyed is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are read, so pollers see it even when the
                // filename then proves missing.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms when the caller gives no maximum age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // Default = one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, from any of three
                    // sources; the expander check sees an expander left from an earlier expand on
                    // this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success; loadPlaylist
                                // has already set FRESH.
                                setCurrentPlaylist(playlist);
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(resultIntent);
                            }
                        } else {
                            // The status sent tells why nothing loaded: for example STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
                            // without throwing.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Absent resource-id extras read as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean store = false;
                    // A null filename passes this test, so store can be true; savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        store = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // An earlier cancel on this instance stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so a cancel can reach it while
                            // expand runs. It takes the id, name, description, author, category
                            // and version from the current playlist, and tracks come from the four
                            // arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.version = currentPlaylist.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // After expand returns, cancellation is judged only by the expander's own
                    // state.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // EXPANDED is set and broadcast before the optional save, so listeners
                            // learn of the expansion even if saving then fails; the save moves
                            // status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(resultIntent);
                            }
                            if (store) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Reached when no playlist was built, for example because resources
                            // were unavailable.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so no id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as in savePlaylist, so pollers see it even when
                // savePlaylist rejects its input and goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Handles the cancel action right away, before the intent is queued
     * for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the superclass queues the intent, so the cancel
        // flags take effect while a load or expand is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
