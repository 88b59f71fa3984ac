/*
 * Serves playlist requests on the IntentService worker thread, handling one queued intent at a
 * time. LOAD fetches a saved playlist and rejects it when too old. EXPAND derives a new playlist
 * from the current one and four string-array resources. SAVE writes the current playlist to a
 * named file. Each stage stores a PlaylistStatus in a field and in private SharedPreferences, and
 * the static getters read it back for pollers. Outcomes are broadcast, and the playlist object
 * passes through a static field set right before each success broadcast. A CANCEL start command,
 * handled on the main thread, sets flags the worker consults between stages.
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

public class Audio307554_PlaylistManager extends IntentService {
    /**
     * Latest status handed to saveStatus; broadcasts take their STATUS extra from this field
     * rather than from storage.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL start command sets it, and nothing clears it, so later LOAD requests, and
     * EXPAND requests with a base playlist, end cancelled. Volatile since the main thread writes
     * it and the worker reads it.
     */
    private volatile boolean cancelled;
    /**
     * The most recent loader, used for loading or saving, kept so onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared across the package: base for EXPAND, source for SAVE, and the output of a successful
     * LOAD or EXPAND. As a static field it is null in every new process.
     */
    private static Playlist currentPlaylist;

    public Audio307554_PlaylistManager() {
        super(
                "Audio307554_PlaylistManager");
    }

    /*package*/static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /*package*/static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status that saveStatus persisted in the same preferences file; UNKNOWN until
        // STATUS has been written once.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }
    /*package*/static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    /*package*/static boolean isLoading(ContextWrapper context) {
        PlaylistStatus savedStatus = getStatus(context);
        // EXPANDING is treated as loading as well, so pollers see true during an expand.
        return (savedStatus == PlaylistStatus.LOADING ||
                savedStatus == PlaylistStatus.EXPANDING);
    }
    /*package*/static boolean isSaving(ContextWrapper context) {
        PlaylistStatus savedStatus = getStatus(context);
        // EXPANDING is treated as saving as well; an EXPAND with SAVE_AFTER_EXPANDING finishes
        // with a save.
        return (savedStatus == PlaylistStatus.SAVING ||
                savedStatus == PlaylistStatus.EXPANDING);
    }
    /*package*/static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives back a playlist only when the loader is not cancelled or failed and the timestamp
     * passes the age test. Otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING
     * stored as the reason, or LOADING unchanged when the loader cancelled or failed without an
     * exception.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeInMilliseconds) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load starts, so loading time is not counted in the file's age.
                long now = System.currentTimeMillis();  // milliseconds since 1970
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: limit 86400000 ms, timestamp two hours back, fileAge 7200000,
                    // inside the limit, so read and FRESH; a timestamp 25 hours back yields
                    // 90000000 and STALE.
                    long fileAge = now - loader.timestamp;
                    // Zero or a negative limit disables the age test, so any saved playlist is
                    // accepted.
                    if (maxFileAgeInMilliseconds > 0 &&
                            (fileAge < 0 || fileAge > maxFileAgeInMilliseconds)) {
                        // saved playlist date is in the future or too far in the past
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.readPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Has to come before the IOException handler; Java refuses a subclass catch that
                // follows its superclass.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException IOEx) {
                IOEx.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * CANCEL is handled in onStartCommand before queueing, which leaves its branch here empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first, so pollers see LOADING for the entire request, the empty-filename
                // path included.
                saveStatus(PlaylistStatus.LOADING);
                final String additionalFilename =
                        intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, i.e. 24 hours.
                final long maxPlaylistSaveAgeInMilliSeconds = intent.getLongExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Null or empty filenames stop here; a null one means the error broadcast has no
                // FILENAME extra.
                if (additionalFilename == null || "".equals(additionalFilename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(additionalFilename, null);
                } else {
                    // load the base playlist
                    playlist = loadPlaylist(additionalFilename, maxPlaylistSaveAgeInMilliSeconds);
                    // broadcast
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {   // Other work cancelled
                        // A cancel beats the result: a loaded playlist is discarded and
                        // currentPlaylist is not touched. The expander field keeps the last
                        // EXPAND's expander, so its cancel state is checked here as well.
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(additionalFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a PLAYLIST_LOADED receiver can read it at
                            // once through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                                    additionalFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The reason loadPlaylist left behind, such as STALE or NOT_FOUND, lets
                        // receivers tell an old file from a missing one.
                        broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", additionalFilename);
                        sendBroadcast(broadcastIntent);
                    }

                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // No file is read for EXPAND; it uses the static field, so a LOAD, a prior EXPAND
                // or a setCurrentPlaylist call has to happen first.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String basePlaylistID = basePlaylist.id;
                    // expand the base playlist
                    final int filesRes = intent.getIntExtra(
                            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each resource id falls back to 0 when missing; senders must provide all
                    // four, as every one goes to getStringArray below.
                    final int titlesRes = intent.getIntExtra(
                            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra(
                            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra(
                            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra(
                            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                    // With no FILENAME extra the value is null, which passes the empty-string
                    // test; savePlaylist later turns it away with ERROR_SAVING after a successful
                    // expand.
                    boolean dumpAfterExpanding = (!"".equals(saveFilename) &&
                            intent.getBooleanExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Tested before resources are read, so a prior CANCEL skips the expand and
                    // currentPlaylist keeps its value.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlist = null;
                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] pathsArray = res.getStringArray(filesRes);
                                final String[] titlesArray = res.getStringArray(titlesRes);
                                final String[] descriptionsArray = res.getStringArray(
                                        descriptionsRes);
                                final String[] trackTypesArray = res.getStringArray(
                                        trackTypesRes);
                                final Playlist.PlaylistExpander activeExpander = expander;
                                // Remaining metadata is copied from the base; id and name already
                                // went to the constructor.
                                activeExpander.description = basePlaylist.description;
                                activeExpander.category = basePlaylist.category;
                                activeExpander.version = basePlaylist.version;
                                activeExpander.author = basePlaylist.author;
                                playlist = activeExpander
                                        .expand(
                                                pathsArray,
                                                titlesArray,
                                                descriptionsArray,
                                                trackTypesArray)
                                        .build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // Outcomes rank as: a cancel seen by the expander first, a null result next,
                    // success last. The base id saved earlier lets the error identify the playlist
                    // being expanded.
                    if (expander != null && expander.isCancelled()) { // other work cancelled
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    } else if (playlist == null) {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    } else {
                        // A following save can at once replace this with SAVING and then SAVED or
                        // ERROR_SAVING.
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The base is replaced by the expanded playlist, so a further EXPAND
                            // would build on it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (dumpAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }

                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds; if it is still null, savePlaylist reports
                // ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                String savePlaylistFilename =
                        intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                    savePlaylist(currentPlaylist, savePlaylistFilename);
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.action.CANCEL".equals(action)) {
                // just ignore this one
            }
        }
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null ||
                "".equals(playlistFilename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            // save the playlist
            saveStatus(PlaylistStatus.SAVING);
            // Overwrites the shared loader field, so a later CANCEL or onDestroy acts on this save
            // loader, not the last load's.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                saveStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(broadcastIntent);
            } catch (IOException IOEx) {
                IOEx.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * The field is set before storage so that a broadcastError right after reports this status.
     */
    private void saveStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit waits until the value is stored; all callers run inside onHandleIntent,
                // on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * saveStatus must run first, because the STATUS extra is taken from the field; a null filename
     * or id leaves that extra out.
     */
    private void broadcastError(String filename, String basePlaylistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (basePlaylistID != null) {
            broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", basePlaylistID);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled unless the status is SAVING, so an ongoing
        // save is left alone; an active expander is cancelled through its own method.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread before queueing, so CANCEL reaches the flags and the current
        // loader or expander while onHandleIntent is still on an earlier request.
        if (intent != null &&
                "com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests a stop; onDestroy then cancels any loader or expander still pending or
            // running.
            stopSelf();
        }

        // The CANCEL intent still goes to the base class, which queues it like the rest.
        return super.onStartCommand(intent, flags, startId);
    }
}
