/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast whose action carries this class's own prefix.
 * onHandleIntent dispatches on the intent action. LOAD goes through loadPlaylist, EXPAND builds a
 * Playlist.PlaylistExpander from string-array resources and may chain into savePlaylist, and SAVE
 * writes the static currentPlaylist. Each step records a PlaylistStatus both in a field and in a
 * private SharedPreferences file, so the static getStatus and isLoading/isSaving/isExpanding
 * helpers can read progress from any context. The static currentPlaylist passes data between
 * requests: LOAD and EXPAND set it, and EXPAND and SAVE read it. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after its
 * long steps.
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

/***
 * <p>An {@link android.app.IntentService IntentService} subclass for managing Playlist objects.
 * It handles asynchronous tasks (intents) on a background thread.</p>
 */
public class Audio307587_PlaylistManager extends IntentService {
    // name of the shared preferences file that holds the status
    private static final String TAG = "com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager";
    // the most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    // for cancelling asynchronous loads, saves, and expands
    private volatile boolean cancelled;
    /**
     * The loader is used for both loading and saving: loadPlaylist and savePlaylist each replace
     * it with a new instance. onDestroy and onStartCommand reach into it from the main thread to
     * mark it cancelled, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    // for expanding playlists
    private volatile Playlist.PlaylistExpander expander;
    // for reporting the status of the current asynchronous task
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string passed to super names the worker thread that IntentService creates for
     * onHandleIntent.
     */
    public Audio307587_PlaylistManager() {
        super("Audio307587_PlaylistManager");
    }

    /**
     * Returns the static playlist set by the last successful LOAD or EXPAND, or by
     * setCurrentPlaylist. It is null until one of those happens, and because it is static it
     * outlives any single service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and is young
     * enough. Otherwise it returns null, and the status left behind says why: STALE, NOT_FOUND or
     * ERROR_LOADING, or the caller's LOADING when the loader ends cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMillisecs) {
        Playlist playlist = null;
        // create a playlist loader
        loader = new Playlist.PlaylistLoader();
        // make sure we created a loader, and then try loading the playlist file
        if (loader != null) {
            try {
                // The start time is taken before the load, so the age is measured from when the
                // request began. With the 24-hour default of 86,400,000 ms, a timestamp 30 hours
                // old gives an age of 108,000,000 ms, which exceeds the limit and marks the file
                // STALE.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // file exists and could be loaded so check age before continuing
                    final long ageInMillisecs = startTime - loader.timestamp;
                    // A maxAgeInMillisecs of zero or less turns the age check off, so any loaded
                    // file counts as fresh. A negative age means the stored timestamp lies after
                    // startTime, and that is also treated as stale.
                    if (maxAgeInMillisecs > 0 &&
                            (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                        // specified max age > 0 and file age is < 0 || > specified max age. so the
                        // file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // file could be loaded and its contents is fresh. so get a copy of the
                        // playlist from the loader
                        playlist = loader.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns, so if readPlaylist throws,
                        // the catch blocks below set the status instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException eFileNotFound) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first; Java rejects a subclass catch placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException eLoading) {
                eLoading.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any ContextWrapper even when no
     * service instance exists. It yields UNKNOWN when the key was never written. The stored text
     * must be a PlaylistStatus constant name, because valueOf parses it.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus =
                    PlaylistStatus.valueOf(
                            sharedPreferences.getString("STATUS",
                                    PlaylistStatus.UNKNOWN.name())
                    );
        }
        return playlistStatus;
    }

    /**
     * EXPAND and SAVE read this static value rather than an intent extra, so a playlist set here
     * is the one they operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
     * broadcasts ERROR with the filename, which may be null. On success the status goes from
     * SAVING to SAVED and a PLAYLIST_SAVED broadcast carries the filename. An IOException becomes
     * ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with one that wraps the playlist means a CANCEL arriving during
            // the save marks this save loader, not the earlier load loader. onDestroy skips that
            // marking while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast is sent, so a receiver that calls
                    // getStatus on arrival sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(
                            "com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(
                            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistSavedIntent);
                } catch (IOException eSavingPlaylist) {
                    eSavingPlaylist.printStackTrace();
                    // set status and broadcast error
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // set status and broadcast error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status used by broadcastError and the PLAYLIST_NOT_LOADED extra, then
     * persists the same name under STATUS for getStatus. commit writes synchronously on the worker
     * thread, so the stored value is current before the next broadcast goes out.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences sharedPreferences =
                getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("STATUS", playlistStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus first; each
     * caller here does, which is how receivers tell CANCELLED_LOADING from ERROR_SAVING and the
     * rest. FILENAME and PLAYLIST_ID are added only when non-null, so a receiver must allow for
     * either being absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra(
                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVED and ERROR_SAVING count as not saving; only the in-progress statuses return true.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While a save is in progress the loader is left alone so the write can finish. Otherwise a
     * loader that is still pending or running is marked CANCELLED by setting its state directly,
     * and a live expander is cancelled. This runs on the main thread, while the worker may still
     * be inside a load or expand.
     */
    @Override
    public void onDestroy() {
        // stop the loader unless a save is in progress, and stop the expander
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so a LOAD, EXPAND or SAVE never
     * overlaps another in the same instance. Actions not listed here fall through with no effect.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any work, so isLoading reports true for the whole
                // load; loadPlaylist replaces it only when it reaches an outcome.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(
                                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to 24 hours, which is 86,400,000 ms.
                // Sending zero or a negative value disables the age check in loadPlaylist.
                final long maxAgeInMillisecs =
                        intent.getLongExtra(
                                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                24L * 60L * 60L * 1000L); // 24 hours converted to milliseconds
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // The cancel check comes after the load returns and overrides its result: even
                    // a loaded playlist is discarded with CANCELLED_LOADING if CANCEL arrived
                    // meanwhile. The expander test uses whatever expander an earlier EXPAND in
                    // this instance left behind.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // broadcast playlist loaded intent
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(
                                        "com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // set current playlist data member to loaded playlist - this can be
                                // used by getCurrentPlaylist
                                currentPlaylist = playlist;
                                // The FILENAME extra lets receivers match this broadcast to their
                                // request; the playlist itself is passed only through the static
                                // currentPlaylist.
                                playlistLoadedIntent.putExtra(
                                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // playlist not loaded: broadcast a status intent
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                    "com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra says why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader ended cancelled or
                            // failed without throwing.
                            playlistNotLoadedIntent.putExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    // filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null or empty filename never reaches loadPlaylist. The ERROR broadcast
                    // omits FILENAME when it is null and carries the empty string otherwise.
                    broadcastError(filename, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is set before checking for a playlist, so even the no-playlist path
                // passes through it before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // get the playlist to expand
                final Playlist incompletePlaylist = currentPlaylist;
                // Expansion works on the static currentPlaylist, so a LOAD or setCurrentPlaylist
                // must come first. Without one, the request ends with ERROR_EXPANDING and an ERROR
                // broadcast that has neither extra.
                if (incompletePlaylist != null) {
                    final String playlistId = incompletePlaylist.id;
                    // Each of the four IDs must name a string-array resource, since they go
                    // straight to getStringArray; the default 0 names none.
                    final int filesResId =
                            intent.getIntExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename =
                            intent.getStringExtra(
                                    "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // saveAfterExpanding is read whenever filename is not exactly the empty
                    // string, including when it is null. A null filename then reaches
                    // savePlaylist, which answers with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    Playlist expandedPlaylist = null;
                    // An early CANCEL stops before any resource is read; this path returns
                    // directly and skips the result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else {
                        if (incompletePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // id and name go into the constructor, and description, author,
                                // category and version are copied into fields, so the incomplete
                                // playlist's metadata is carried into the expander.
                                expander =
                                        new Playlist.PlaylistExpander(
                                                incompletePlaylist.id,
                                                incompletePlaylist.name);
                                if (expander != null) {
                                    final String[] filenames =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    expander.description = incompletePlaylist.description;
                                    expander.author = incompletePlaylist.author;
                                    expander.category = incompletePlaylist.category;
                                    expander.version = incompletePlaylist.version;
                                    // playlist will be null if building playlist failed
                                    expandedPlaylist =
                                            expander
                                                    .expand(filenames, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    // This check follows expansion, so a CANCEL that reaches the expander
                    // mid-expand discards whatever build produced. The error carries the id
                    // captured before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Only a non-null build result counts as success; a null one falls through
                        // to ERROR_EXPANDING.
                        if (expandedPlaylist != null) {
                            // set status and broadcast playlist expanded intent
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(
                                        "com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // set current playlist data member to expanded playlist - this
                                // can be used by getCurrentPlaylist
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(
                                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(playlistExpandedIntent);
                            }
                            // save the newly expanded playlist (if requested)
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast, so receivers see
                                // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR. The
                                // status moves on from EXPANDED to the save outcome.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // set status and broadcast error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // no filename
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // set status and broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // no playlist ID, no filename
                    broadcastError(null, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is persisted here and again inside savePlaylist when its inputs are
                // valid. When currentPlaylist is null or the filename is missing, savePlaylist
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(
                                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, ahead of the queue. That is why
     * CANCEL is handled here rather than waiting behind the work it should stop.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.action.CANCEL".equals(action)) {
                // set flag to true
                cancelled = true;
                // if there's a loader, stop it
                if (loader != null) {
                    // The loader is marked through its state field and the expander through
                    // cancel(); the worker's checks after load and expand read these marks.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // if there's a expander, stop it
                if (expander != null) {
                    expander.cancel();
                }
                // The cancelled flag stays set for the life of this instance. A new instance
                // created by a later start begins with cancelled false.
                stopSelf();
            }
        }
        // super is still called for CANCEL, so the intent is queued too; onHandleIntent treats it
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
