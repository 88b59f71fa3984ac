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
 * An IntentService to handle asynchronous loading, expansion and saving of playlists. The current
 * playlist is cached statically in the class, and the status of the service is recorded in the
 * SharedPreferences.
 * <p>
 * The services transmits information to clients on the status of a request through broadcast
 * intents.
 * <br>1. A call with the action PlaylistManager.action.LOAD initiates an asynchronous request
 * to load a playlist from a file. The received Intent must contain the Extra
 * "PlaylistManager.extra.FILENAME", and optionally "PlaylistManager.extra.MAX_AGE_MILLISECS" to
 * set the maximum age of the data (in milliseconds) permitted for use. If data on file is older
 * than the value specified (or 24 hours, by default) a broadcast intent with the Action
 * "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" is sent to clients. Otherwise, the method
 * uses a PlaylistLoader to load data from the specified file.
 * <br>Possible broadcast actions resulting from this call are:
 * <br>"PlaylistManager.broadcast.PLAYLIST_LOADED" - broadcast when a file is loaded and contains
 * the extra "PlaylistManager.extra.FILENAME"
 * <br>"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" - broadcast when playlist data cannot be
 * loaded or exceeds max age value; contains the extras "PlaylistManager.extra.STATUS"
 * and "PlaylistManager.extra.FILENAME".
 * <br>"PlaylistManager.broadcast.ERROR" - broadcast when no filename is supplied or loading
 * is cancelled
 * <p>
 * 2. A call with the action PlaylistManager.action.EXPAND initiates an asynchronous playlist
 * expansion process with the static, cached playlist. The received Intent must contain
 * PlaylistManager.extra.FILES_RES_ID, PlaylistManager.extra.TITLES_RES_ID,
 * PlaylistManager.extra.DESCRIPTIONS_RES_ID, and PlaylistManager.extra.TRACK_TYPES_RES_ID indicating
 * the resource ids of string-arrays that are inserted into the playlist built by a
 * PlaylistExpander.
 * Optionally, the values PlaylistManager.extra.FILENAME and PlaylistManager.extra.SAVE_AFTER_EXPANDING
 * can be supplied indicating that the expanded playlist should be saved,
 * using the specified string, after expansion.
 * <br>Possible broadcast actions resulting from this call are:
 * <br>"PlaylistManager.broadcast.PLAYLIST_EXPANDED" - broadcast when a cached playlist is expanded
 * with new files and contains the extra "PlaylistManager.extra.PLAYLIST_ID"
 * <br> "PlaylistManager.broadcast.ERROR" - broadcast for either loading, expansion, or saving errors,
 * cancellation, and contains the additional fields "PlaylistManager.extra.STATUS", and
 * possibly "PlaylistManager.extra.FILENAME" and "PlaylistManager.extra.PLAYLIST_ID"
 * <p>
 * 3. A call with the action PlaylistManager.action.SAVE initiates an asynchronous saving procedure with
 * the static, cached playlist. The received Intent must contain the extra "PlaylistManager.extra.FILENAME"
 * that indicates the name to use.
 * <br>Possible broadcast actions resulting from this call are:
 * <br>"PlaylistManager.broadcast.PLAYLIST_SAVED" - broadcast when a cached playlist is saved
 * and contains the extra "PlaylistManager.extra.FILENAME"
 * <br> "PlaylistManager.broadcast.ERROR" - broadcast for either loading, expansion, or saving errors,
 * cancellation, and contains the additional fields "PlaylistManager.extra.STATUS", and
 * possibly "PlaylistManager.extra.FILENAME" and "PlaylistManager.extra.PLAYLIST_ID"
 * <p>
 * 4. A call with the action PlaylistManager.action.CANCEL requests cancellation of any currently active
 * loading and/or expansion task, stored in a local boolean flag, the loader's state and the expander.
 * No broadcast messages are generated from this call.
 */
public class Audio307589_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with every caller of
     * getCachedPlaylist; it is replaced only after a successful LOAD or EXPAND, or through
     * setCachedPlaylist.
     */
    private static Playlist cachedPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing in this class resets it, so once a CANCEL arrives every
     * later LOAD or EXPAND handled by this same instance reports cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Shared by load and save. savePlaylist replaces a loader left from an earlier load, and
     * onStartCommand and onDestroy cancel whichever one is held at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read this field rather than the preferences, so writeStatus must run before either
     * one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio307589_PlaylistManager() {
        // The string names the IntentService worker thread. All intents are handled one at a time
        // on that thread, in arrival order.
        super("Audio307589_PlaylistManager");
    }

    /**
     * Gets the playlist cached statically in the class
     *
     * @return The cached playlist
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Loads the playlist from supplied file; ignores data older than maxAge in milliseconds
     *
     * @param filename The file containing the playlist data
     * @param maxAge   Ignores data older than this age, in milliseconds
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load the playlist
        Playlist playlist = null;
        // The null check below can never fail after a constructor call. The real outcomes come
        // from the exceptions and the loader's own state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so a file that is modified during the load gives
                // a negative duration and is treated as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader ends up cancelled or failed, no status is written here, the
                // status stays LOADING, and the method returns null.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Ignore playlist data that is too old
                    long duration = now - loader.timestamp;
                    // A maxAge of 0 or less turns the age check off. A lastModified later than now
                    // counts as stale. Example: with the default 86,400,000 ms, data that is 25
                    // hours old is stale, while data 23 hours old is built.
                    if ((maxAge > 0) && ((duration < 0) || (duration > maxAge))) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other I/O failures, so
                // clients can tell the two cases apart in the STATUS extra.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of playlist activity from the SharedPreferences
     *
     * @return The playlist activity status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one in writeStatus exactly, otherwise readers
        // always get UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Sets the playlist cached statically in the class
     *
     * @param pls The playlist to cache
     */
    static void setCachedPlaylist(Playlist pls) {
        cachedPlaylist = pls;
    }

    /**
     * Saves supplied playlist to filename, writes status to SharedPreferences,
     * creates an Intent with ACTION_PLAYLIST_SAVED or ACTION_ERROR and sends to broadcast receivers.
     *
     * @param pls      The playlist to save
     * @param filename The filename to use
     */
    private void savePlaylist(Playlist pls, String filename) {
        // A null or empty filename, or no playlist, skips the save and goes straight to
        // ERROR_SAVING and an error broadcast.
        if ((pls != null) && (filename != null) && (!"".equals(filename))) {
            writeStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader only so that its save method can be used. This
            // overwrites the loader field.
            loader = new Playlist.PlaylistLoader(pls);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent signal = new Intent();
                // The action carries the class-specific segment, but the extra keys below use the
                // shared "PlaylistManager.extra" prefix. Receivers must use exactly these strings.
                signal.setAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_SAVED");
                signal.addCategory(Intent.CATEGORY_DEFAULT);
                signal.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(signal);
                // This return is what keeps a successful save from falling through to the error
                // path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or on an IOException. The filename, even if null, is passed
        // through, and broadcastError leaves out a null one.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the current activity state of the playlist IntentService
     *
     * @param stat The PlaylistStatus enum constant specifying the state
     */
    private void writeStatus(PlaylistStatus stat) {
        // The field is set before the preferences are written, so a broadcast sent right after
        // this call carries the new status.
        status = stat;
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", stat.name());
                // commit writes synchronously on this worker thread, so a readStatus call made
                // after this call returns sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * Transmits a broadcast to clients if there is an error in playlist management
     *
     * @param filename   The sought filename; ignored if null
     * @param playlistId The playlistId for a requested playlist expansion; ignored if null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent signal = new Intent();
        signal.setAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.ERROR");
        signal.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always present. FILENAME and PLAYLIST_ID are added only when they are
        // non-null.
        signal.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            signal.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            signal.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(signal);
    }

    /**
     * Returns true if current activity is expanding
     *
     * @param context The context
     * @return True or false, depending upon whether this service is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted value, not the in-memory field. They can therefore be
        // called from other components, and a status left behind by an earlier process still
        // counts.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if current activity is expanding or loading
     *
     * @param context The context
     * @return True or false, depending upon whether this service is expanding or loading
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if current activity is expanding or saving
     *
     * @param context The context
     * @return True or false, depending upon whether this service is expanding or saving
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /*
     * Lifecycle overrides
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless saving, and cancel any running expander
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the int arithmetic does not
        // overflow before it is widened to long.
        final long MAX_AGE = 24 * 60 * 60 * 1000;    // a playlist 24 hours old

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING ACTION
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the 24-hour default applies. Passing 0 or a negative
                // value turns off the staleness check inside loadPlaylist.
                final long maxAge = intent.getLongExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist audioPlaylist = loadPlaylist(filename, maxAge);
                    // Ignore any playlist if a cancellation is requested
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Inform clients of existence of built playlist
                        if (audioPlaylist != null) {
                            // Store it statically and transmit it by broadcast
                            if (audioPlaylist != null) {
                                Intent signal = new Intent();
                                signal.setAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                signal.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is replaced only on success. A stale or failed load
                                // leaves the previous cached playlist in place.
                                cachedPlaylist = audioPlaylist;
                                signal.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(signal);
                            }
                        } else {
                            // Send PLAYLIST_NOT_LOADED
                            Intent signal = new Intent();
                            signal.setAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            signal.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader failed without throwing.
                            signal.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
                            signal.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(signal);
                        }
                    }
                } else {
                    // No file
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING ACTION
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist outputPlaylist = null;
                String playlistId = null;
                // Check inputPlaylist loaded
                Playlist inputPlaylist = getCachedPlaylist();
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;

                    // Get the resources ids for audio tracks and track types
                    final int FILES_RES_ID = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RES_ID = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFilename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, which passes this empty-string test.
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING after the expansion
                    // has succeeded.
                    final boolean saveAfterExpanding = (!"".equals(outputFilename)) && (intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Expand the playlist
                    if (cancelRequested) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                final String[] tracks = resources.getStringArray(FILES_RES_ID);
                                final String[] titles = resources.getStringArray(TITLES_RES_ID);
                                final String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] types = resources.getStringArray(TRACK_TYPES_RES_ID);
                                expander.author = inputPlaylist.author;
                                expander.version = inputPlaylist.version;
                                expander.description = inputPlaylist.description;
                                // The existing tracks are handed over before expand, so the new
                                // resource entries are added to them rather than replacing them.
                                expander.tracks = inputPlaylist.tracks;
                                outputPlaylist = expander.expand(tracks, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Inform clients of success or failure
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Fail if expander was unable to create an output playlist
                        if (outputPlaylist == null) {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            writeStatus(PlaylistStatus.EXPANDED);
                            if (outputPlaylist != null) {
                                Intent signal = new Intent();
                                signal.setAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                signal.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is updated before the broadcast is sent, so receivers
                                // that call getCachedPlaylist get the expanded playlist.
                                cachedPlaylist = outputPlaylist;
                                signal.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                                sendBroadcast(signal);
                            }
                            // Save the built playlist to file, if requested
                            if (saveAfterExpanding) {
                                // The save happens after the EXPANDED broadcast. Clients therefore
                                // see PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                                savePlaylist(outputPlaylist, outputFilename);
                            }
                        }
                    }
                    // Error - the playlist has not been loaded
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING ACTION
                writeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                Playlist playlist = getCachedPlaylist();
                savePlaylist(playlist, filename);
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCELLING ACTION
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would only reach it
        // after the work currently running has finished.
        if (intent != null && "com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf ends the service once the worker thread returns. The CANCEL intent is still
            // queued by super, and it has no effect in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
