package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist tasks, such as loading,
 * expanding and saving.
 * <p>
 * Helper methods are provided for interactions with this service.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Audio307580_PlaylistManager extends IntentService {

    /**
     * The loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * The playlist file loader.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * The playlist file expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether loading/expanding has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The playlist loading, expanding or saving status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audio307580_PlaylistManager() {
        // Names the worker thread that IntentService uses to run onHandleIntent, one intent at a
        // time.
        super("Audio307580_PlaylistManager");
    }

    /**
     * Returns the loaded {@link Playlist}.
     * @return The {@link Playlist}.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Loads a {@link Playlist} and stores it.
     *
     * @param fileName The file to load the playlist from.
     * @param maxAgeMillis The maximum age in milliseconds the playlist file can be, if it's older,
     *   it's considered stale.
     * @return Returns null if loading failed or the loaded {@link Playlist}.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward its age.
                long loaderTime = System.currentTimeMillis();
                store.load(this, fileName);
                // A cancelled or failed load changes no status here, so the status stays at
                // whatever the caller set (LOADING), and null is returned.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = loaderTime - store.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. A negative age means
                    // the file's timestamp is ahead of the clock, and it counts as stale. For
                    // example, with a limit of 86400000 (24 h) and a timestamp 25 h old, the age
                    // is 90000000 ms, which exceeds the limit, so the result is STALE and null.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iex) {
                iex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current {@link PlaylistStatus} stored in the {@link ContextWrapper}'s {@link
     * SharedPreferences}.
     *
     * @param context The {@link ContextWrapper}.
     * @return The {@link PlaylistStatus}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match setStatus, or the stored status is
        // never read.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String name = preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Sets the loaded playlist for this service.
     * @param playlist The {@link Playlist} to set as loaded.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves a {@link Playlist}.
     *
     * @param playlist The {@link Playlist} to save.
     * @param fileName The file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty name counts as missing. The error broadcast still carries the name when it is
        // non-null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in the field so that onDestroy and a CANCEL intent can reach the loader while it
        // saves.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            // Unlikely
            return;
        }
        try {
            // SAVED is only set when save returns without an IOException.
            store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED
            { Intent intent = new Intent();
                intent.setAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            }
        } catch (IOException iex) {
            iex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the status of the object in a persistent manner.
     *
     * @param status The {@link PlaylistStatus} to set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * @param fileName The filename involved, if any.
     * @param playlistId The id of the {@link Playlist} involved, if any.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status most recently passed to setStatus, so set the status before calling
        // this.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Gets if expanding is occurring.
     * @param context The {@link ContextWrapper}.
     * @return Whether expanding is occurring or not.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets if loading or expanding is occurring.
     * @param context The {@link ContextWrapper}.
     * @return Whether loading or expanding is occurring or not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets if saving or expanding is occurring.
     * @param context The {@link ContextWrapper}.
     * @return Whether saving or expanding is occurring or not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is to be destroyed.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, a running loader is not marked cancelled, so the save can
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executes the service's tasks, for load, expand or save actions.
     * @param intent The Intent supplied to {@link android.content.Context#startService}, as well
     * as the protected {@link IntentService#onStartCommand} and {@link
     * IntentService#onStart} calls.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is stored before the file name is checked, so every LOAD intent moves the
            // stored status away from its previous value.
            if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long oldnessMillis = intent.getLongExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    // Can't load without a filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlistToLoad = loadPlaylist(fileName, oldnessMillis);

                // Check if loading was cancelled.
                if (cancelled || (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlistToLoad == null) {
                    // PLAYLIST_NOT_LOADED
                    Intent intentNot = new Intent();
                    intentNot.setAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentNot.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS holds the reason, such as STALE, NOT_FOUND, ERROR_LOADING or, after a
                    // silent failure, LOADING.
                    intentNot.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
                    intentNot.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intentNot);
                    return;
                }
                if (playlistToLoad != null) {
                    // PLAYLIST_LOADED
                    Intent intentLoaded = new Intent();
                    intentLoaded.setAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers that call getLoadedPlaylist get
                    // the new playlist.
                    loadedPlaylist = playlistToLoad;
                    intentLoaded.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intentLoaded);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // This takes a local snapshot of the static field, so a concurrent
                // setLoadedPlaylist does not change what gets expanded.
                final Playlist incompletePlaylist = loadedPlaylist;
                String currentPlaylistId = null;
                if (incompletePlaylist != null) {
                    currentPlaylistId = incompletePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The four resource IDs default to 0, and getStringArray throws
                // Resources.NotFoundException for an ID it cannot resolve, so callers must supply
                // all four.
                final int resIdFiles = intent.getIntExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                final int resIdTitles = intent.getIntExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int resIdDescriptions = intent.getIntExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int resIdTrackTypes = intent.getIntExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFilename = intent.getStringExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                // Saving requires the flag to be true and the name not to be empty. A null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                // Check if expanding was cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylist.id);
                    return;
                } else if (incompletePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(incompletePlaylist.id,
                                incompletePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(resIdFiles);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                            // The playlist metadata is copied onto the expander before expand, so
                            // the result carries it.
                            expander.description = incompletePlaylist.description;
                            expander.category = incompletePlaylist.category;
                            expander.author = incompletePlaylist.author;
                            expander.version = incompletePlaylist.version;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Check if expanding was cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // PLAYLIST_EXPANDED
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent intentExpanded = new Intent();
                    intentExpanded.setAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers see the expanded playlist.
                    loadedPlaylist = expandedPlaylist;
                    intentExpanded.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    sendBroadcast(intentExpanded);
                }

                // Save
                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast. The status then moves on to SAVING, then
                    // SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is held at this moment. If it is null, the result
                // is ERROR_SAVING.
                final Playlist playlistToSave = loadedPlaylist;
                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, fileName);
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Called each time the service is started.
     * @param intent The Intent supplied to {@link android.content.Context#startService(Intent)}.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The return value indicates what semantics the system should use for the service's
     * current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so it can reach work already running in
            // onHandleIntent. A CANCEL passed only through the queue would wait behind that work.
            if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent still goes to super below. It is queued, and later reaches the empty
                // CANCEL branch in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
