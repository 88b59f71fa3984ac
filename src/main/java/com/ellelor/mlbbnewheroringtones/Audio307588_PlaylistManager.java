/*
 * Handles playlist load, expand and save requests on an IntentService worker thread, one at a
 * time, and announces results through broadcasts whose actions carry this class's prefix. Actions
 * and the preferences file name are specific to this class, while the extra keys lack the
 * class-specific part. onHandleIntent routes LOAD through loadPlaylist, builds EXPAND results from
 * four string-array resources with a Playlist.PlaylistExpander and optionally saves them, and
 * routes SAVE to savePlaylist on the static currentPlaylist. setStatus mirrors each PlaylistStatus
 * into a SharedPreferences file, so the static getStatus and is* helpers can report progress
 * without a service instance. CANCEL is handled in onStartCommand on the main thread, setting
 * volatile flags that the worker checks after loading or expanding.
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
public class Audio307588_PlaylistManager extends IntentService {
    // name of the shared preferences file that holds the status
    private static final String TAG = "com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager";
    // the most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    // for cancelling asynchronous loads, saves, and expands
    private volatile boolean cancelled;
    /**
     * savePlaylist reuses this field for a save loader, replacing any load loader. onDestroy and
     * onStartCommand set its state from the main thread, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    // for expanding playlists
    private volatile Playlist.PlaylistExpander expander;
    // for reporting the status of the current asynchronous task
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses the name given to super for its worker thread.
     */
    public Audio307588_PlaylistManager() {
        super("Audio307588_PlaylistManager");
    }

    /**
     * Holds whatever the last successful LOAD or EXPAND, or setCurrentPlaylist, stored. It is null
     * before any of these, and because it is static it survives the service being destroyed and
     * recreated.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A playlist is returned only when the loader finishes neither cancelled nor failed and the
     * file passes the age test. Every other path yields null, leaving STALE, NOT_FOUND,
     * ERROR_LOADING, or the caller's LOADING when the loader stops without an exception.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMillisecs) {
        Playlist playlist = null;
        // create a playlist loader
        loader = new Playlist.PlaylistLoader();
        // make sure we created a loader, and then try loading the playlist file
        if (loader != null) {
            try {
                // Age is measured from the moment the request started. Example: with a limit of
                // 86,400,000 ms and a file stamped 25 hours earlier, the age is 90,000,000 ms,
                // which is over the limit, so the result is STALE.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // file exists and could be loaded so check age before continuing
                    final long ageInMillisecs = startTime - loader.timestamp;
                    // With maxAgeInMillisecs at zero or below, any loaded file is accepted. A
                    // timestamp later than startTime gives a negative age, which also counts as
                    // stale.
                    if (maxAgeInMillisecs > 0 &&
                            (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                        // specified max age > 0 and file age is < 0 || > specified max age. so the
                        // file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // file could be loaded and its contents is fresh. so get a copy of the
                        // playlist from the loader
                        playlist = loader.readPlaylist(this);
                        // readPlaylist runs before FRESH is set, so an IOException from it is
                        // reported by the catch blocks rather than as FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException eFileNotFound) {
                // Java requires this subclass catch to precede the IOException catch; a missing
                // file therefore reports NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException eLoading) {
                eLoading.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the STATUS value that setStatus commits, from any ContextWrapper, even while no
     * instance runs. An absent key gives UNKNOWN. valueOf needs the stored text to be an exact
     * PlaylistStatus constant name, which setStatus writes.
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
     * The stored playlist becomes the input for later EXPAND and SAVE requests, since neither
     * reads a playlist from its intent.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast. A
     * successful save moves SAVING to SAVED and broadcasts PLAYLIST_SAVED with the filename, and
     * an IOException gives ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because the loader is replaced here, a CANCEL during the save targets this save
            // loader. onDestroy, in contrast, leaves it untouched while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // The status is committed before sendBroadcast, so receivers querying
                    // getStatus already see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(
                            "com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * The field feeds broadcastError and the PLAYLIST_NOT_LOADED extra, and the preference feeds
     * getStatus. commit blocks until written, so the two agree before the worker moves on.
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
     * The STATUS extra is read from the status field, so setStatus must run first; every caller
     * here follows that order. Null filename or playlistId values are left out, so receivers must
     * handle a missing FILENAME or PLAYLIST_ID.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.broadcast.ERROR");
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
     * Treats EXPANDING as loading, and isSaving does the same, so both report true while an expand
     * runs.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Only SAVING and EXPANDING return true; finished states such as SAVED or ERROR_SAVING do not.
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
     * A pending or running loader is cancelled by setting its state, unless a save is underway, so
     * that the write can complete. A pending or running expander is always cancelled. The worker
     * may still be mid-task when this runs on the main thread.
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
     * Intents are handled sequentially on the worker thread, so no two LOAD, EXPAND or SAVE
     * requests in one instance overlap. Unrecognised actions do nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.action.LOAD".equals(action)) {
                // Persisting LOADING first makes isLoading true for the whole load, until
                // loadPlaylist records an outcome.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(
                                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                // The default limit is 24 hours, which is 86,400,000 ms. A caller can pass zero or
                // a negative value to skip the age check entirely.
                final long maxAgeInMillisecs =
                        intent.getLongExtra(
                                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                24L * 60L * 60L * 1000L); // 24 hours converted to milliseconds
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked after the load and takes precedence, so a
                    // successfully read playlist is still dropped as CANCELLED_LOADING. An
                    // expander left over from an earlier EXPAND in this instance also counts.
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
                                        "com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // set current playlist data member to loaded playlist - this can be
                                // used by getCurrentPlaylist
                                currentPlaylist = playlist;
                                // Receivers get only the filename here; they fetch the playlist
                                // through getCurrentPlaylist.
                                playlistLoadedIntent.putExtra(
                                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // playlist not loaded: broadcast a status intent
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                    "com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS distinguishes STALE, NOT_FOUND and ERROR_LOADING, and also
                            // LOADING when the loader ended cancelled or failed without an
                            // exception.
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
                    // loadPlaylist is skipped for a null or empty filename. The ERROR broadcast
                    // then carries FILENAME only if it is the empty string.
                    broadcastError(filename, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is recorded before the playlist check, so even a missing playlist
                // briefly shows EXPANDING before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // get the playlist to expand
                final Playlist incompletePlaylist = currentPlaylist;
                // The incomplete playlist comes from the static currentPlaylist, so it must be set
                // before EXPAND is sent. Otherwise the result is ERROR_EXPANDING with an ERROR
                // broadcast lacking both extras.
                if (incompletePlaylist != null) {
                    final String playlistId = incompletePlaylist.id;
                    // These IDs are passed unchecked to getStringArray, so each must refer to a
                    // string-array resource; the default 0 refers to none.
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
                    // A null filename passes this test, so the save flag can be true with no
                    // filename. savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point ends the request without touching
                    // resources; the return skips the outcome checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else {
                        if (incompletePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander receives id and name at construction and
                                // description, author, category and version through its fields,
                                // all taken from the incomplete playlist.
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
                    // Checked after build, so a cancel reaching the expander during expansion
                    // discards any built result. The error reports the playlistId read before
                    // expansion began.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // A null result from build is treated as failure and reported as
                        // ERROR_EXPANDING.
                        if (expandedPlaylist != null) {
                            // set status and broadcast playlist expanded intent
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(
                                        "com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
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
                                // The save follows the EXPANDED broadcast, so receivers get
                                // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR, while the
                                // status moves on to the save result.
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
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded here and again inside savePlaylist for valid inputs. A null
                // currentPlaylist or a missing filename turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(
                                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread for every delivered intent before it is queued. This lets CANCEL
     * reach a load or expand that the worker is already running.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307588.PlaylistManager.action.CANCEL".equals(action)) {
                // set flag to true
                cancelled = true;
                // if there's a loader, stop it
                if (loader != null) {
                    // Setting the loader state and calling expander.cancel() are what the worker's
                    // post-load and post-expand checks detect.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // if there's a expander, stop it
                if (expander != null) {
                    expander.cancel();
                }
                // cancelled is never cleared in this instance. A service recreated by a later
                // start begins with it false.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
