/*
 * An IntentService that loads, expands and saves one playlist in response to LOAD, EXPAND, SAVE
 * and CANCEL intents, and reports each outcome as a broadcast. Each request writes its progress to
 * a status that is kept both in a field and in SharedPreferences, so the static helpers can report
 * it to any component. The playlist being worked on lives in a static field shared by all
 * requests. EXPAND and SAVE read that field, so a successful LOAD or a call to setPlaylist must
 * come first. CANCEL is handled in onStartCommand, which sets flags that the work in
 * onHandleIntent checks.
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

public class Audio307549_PlaylistManager extends IntentService {
    private static final String THIS_ID = "Audio307549_PlaylistManager";
    private static final String PLAYLIST_PREFERENCES = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Default maximum age for a loaded playlist, used when the LOAD intent has no max-age extra:
     * 24 * 60 * 60 * 1000 = 86400000 ms, one day.
     */
    private static final long MAX_AGE_DEFAULT = 86400000L;

    public static final String ACTION_LOAD = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the shared static playlist. It is null until a LOAD or EXPAND succeeds or
     * setPlaylist is called, and it outlives any one service instance.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns a playlist only if the loader is neither cancelled nor failed and the age check
     * passes; otherwise it returns null. If the loader is cancelled or fails without throwing, the
     * status is left as the caller set it.
     */
    private Playlist loadPlaylist(String playlist_filename, long max_age_millisecs) {
        Playlist playlist = null;
        // A new loader is made on each call and kept in a field, so that onDestroy and
        // onStartCommand can mark it cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        // try loading the playlist
        if(playlistLoader != null) {
            try {
                // The current time is taken before loading, so the age is measured from when the
                // request started. For example, with the default max age and a timestamp saved
                // 1000 ms before now, age = 1000, which is within range, so the result is FRESH.
                long now = System.currentTimeMillis();

                // do the loading
                playlistLoader.load(this, playlist_filename);

                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    playlist = null;

                    // something's wrong if this is a negative value
                    long age = now - playlistLoader.timestamp;

                    // but we might not care about checking
                    if(max_age_millisecs > 0) {
                        // check if age is acceptable
                        if(age >= 0 && age <= max_age_millisecs) {
                            // readPlaylist is called only after the age check passes, so a STALE
                            // result never reads the file and returns null. A negative age, from a
                            // timestamp later than now, also counts as STALE.
                            playlist = playlistLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        // no checking needed
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf_ex) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException. It lets callers tell a missing file apart from a
                // read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io_ex) {
                io_ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * Reads the status from SharedPreferences rather than from the instance field, so any
     * ContextWrapper, such as an Activity, can query it even when the service is not running.
     * Returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context_wrapper) {
        PlaylistStatus return_status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context_wrapper.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException for a name that is not a constant. The
                // stored value is written only by setStatus using name(), so it matches unless the
                // enum constants change.
                return_status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return return_status;
    }
    /**
     * Lets other code supply the shared playlist that a later EXPAND or SAVE will use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist, or a null or empty filename, counts as a failure. Both that case and an
     * IOException while saving lead to ERROR_SAVING and an ACTION_ERROR broadcast carrying the
     * filename, which may be null. On success the status is SAVED and ACTION_PLAYLIST_SAVED is
     * sent.
     */
    private void savePlaylist(Playlist playlist_to_save, String playlist_filename) {
        boolean failed = false;
        if(playlist_to_save != null && playlist_filename != null && !"".equals(playlist_filename)) {
            // Setting SAVING here makes onDestroy leave the loader alone while the save runs.
            setStatus(PlaylistStatus.SAVING);

            // save
            playlistLoader = new Playlist.PlaylistLoader(playlist_to_save);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, playlist_filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, playlist_filename);

                    sendBroadcast(intent);
                } catch (IOException io_ex) {
                    io_ex.printStackTrace();
                    failed = true;
                }
            }

        } else {
            failed = true; // nothing valid to save
        }
        
        // failed to save
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlist_filename, null);
        }
    }
    /**
     * Updates the field and the stored value together. commit() writes synchronously, so when a
     * broadcast follows a setStatus call, a receiver that calls getStatus already sees the new
     * value.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_KEY, new_status.name());
                editor.commit();
            }
        }
    }
    /**
     * The broadcast carries the current status name as EXTRA_STATUS, so callers must call
     * setStatus before this to say what went wrong. The filename and playlist id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String file_name, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if(file_name != null) {
            intent.putExtra(EXTRA_FILENAME, file_name);
        }
        if(playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        sendBroadcast(intent);
    }
    /**
     * These checks read the stored status, which persists after the service instance is gone. They
     * report the last status that was written.
     */
    static boolean isExpanding(ContextWrapper context_wrapper) {
        return (getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus current_status = getStatus(context_wrapper);
        return (current_status == PlaylistStatus.LOADING || current_status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus current_status = getStatus(context_wrapper);
        return (current_status == PlaylistStatus.SAVING || current_status == PlaylistStatus.EXPANDING);
    }

    /**
     * Volatile because it is written on the IntentService worker thread and read in onDestroy on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread. Nothing in this
     * class resets it, so once a CANCEL arrives, every later LOAD or EXPAND handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio307549_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(THIS_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is pending or running, and never during a
        // save. The expander is cancelled whatever the status is.
        if(status != PlaylistStatus.SAVING) { // don't cancel during save
            if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on a single worker thread, one queued intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within one instance.
        if(intent != null) {
            final String action = intent.getAction();
            if (Audio307549_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio307549_PlaylistManager.EXTRA_FILENAME);
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // Any of three signals counts as a cancel: the service-wide flag, a cancelled
                    // loader, or a cancelled expander left over from an earlier request.
                    boolean terminate = cancelled; // a cancel request may have arrived while loading
                    if (!terminate && playlistLoader != null && playlistLoader.isCancelled()) {
                        terminate = true;
                    }
                    if (!terminate && playlistExpander != null && playlistExpander.isCancelled()) {
                        terminate = true;
                    }

                    if (terminate) { // loading was cancelled, we exited on purpose somewhere along the way
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            // send out the message
                            Intent intent_to_respondent = new Intent();
                            intent_to_respondent.setAction(ACTION_PLAYLIST_LOADED);
                            intent_to_respondent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published through the static field, not inside the
                            // intent. Receivers of PLAYLIST_LOADED fetch it with getPlaylist.
                            currentPlaylist = playlist;

                            intent_to_respondent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(intent_to_respondent);
                        }
                    } else {
                        // send out the error message
                        Intent intent_to_respondent = new Intent();
                        // loadPlaylist has already set the status, so EXTRA_STATUS tells the
                        // receiver whether the file was NOT_FOUND, STALE or ERROR_LOADING.
                        intent_to_respondent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent_to_respondent.addCategory(Intent.CATEGORY_DEFAULT);

                        // status indicates type of error
                        intent_to_respondent.putExtra(EXTRA_STATUS, status.name());
                        intent_to_respondent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(intent_to_respondent);
                    }
                } else {
                    // A missing or empty filename fails at once without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(Audio307549_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the shared playlist is used, so a setPlaylist call during
                // expansion does not change which playlist is expanded.
                Playlist playlist_to_expand = currentPlaylist;
                String expanded_playlist_id = null; // unknown
                if(playlist_to_expand != null) {
                    expanded_playlist_id = playlist_to_expand.id;

                    // need some extra stuff
                    int filenames_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, and null passes the empty-string check. If the
                    // save flag is true, savePlaylist then receives null and ends with
                    // ERROR_SAVING after the expansion has already succeeded.
                    boolean save_after_expanding =  !"".equals(save_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded_playlist;
                    // Checks for a cancel that arrived before expansion started. The early return
                    // skips the later status and broadcast steps.
                    boolean terminate = cancelled; // a cancel request may have arrived already

                    if(terminate) { // expanding was cancelled before it started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanded_playlist_id);

                        // no playlist expansion
                        expanded_playlist = null;
                        return;
                    } else if(playlist_to_expand != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander starts from the source playlist's id and name, and its
                            // metadata fields are copied in, so the expanded playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.name);
                            if(playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filenames_id);
                                String[] titles = resources.getStringArray(titles_id);
                                String[] descriptions = resources.getStringArray(descriptions_id);
                                String[] track_types = resources.getStringArray(track_types_id);

                                playlistExpander.description = playlist_to_expand.description;
                                playlistExpander.category = playlist_to_expand.category;
                                playlistExpander.author = playlist_to_expand.author;
                                playlistExpander.version = playlist_to_expand.version;

                                // The four string arrays are passed to expand together, then build
                                // produces the new playlist.
                                Playlist.PlaylistExpander expander = playlistExpander.expand(filenames, titles, descriptions, track_types);
                                expanded_playlist = expander.build();
                            } else {
                                expanded_playlist = null; // something went wrong -- expander shouldn't be null!
                            }
                        } else {
                            expanded_playlist = null; // something went wrong -- resources shouldn't be null!
                        }
                    } else {
                        expanded_playlist = null; // something went wrong -- playlist_to_expand shouldn't be null!
                    }

                    boolean cancel_expanding = false;
                    // Cancellation is checked again after build, so a cancel that arrives during
                    // expansion discards the result even though it was built.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        cancel_expanding = true;
                    }
                    if(cancel_expanding) { // expanding was cancelled, we exited on purpose somewhere along the way
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanded_playlist_id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(expanded_playlist != null) {
                            // send out the message
                            Intent intent_to_respondent = new Intent();
                            intent_to_respondent.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent_to_respondent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = expanded_playlist;

                            intent_to_respondent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);

                            sendBroadcast(intent_to_respondent);
                        }

                        // The save uses the same EXTRA_FILENAME value, and runs only after the
                        // EXPANDED broadcast has gone out.
                        if(save_after_expanding) {
                            savePlaylist(expanded_playlist, save_filename);
                        }
                    } else {
                        // send out the error message
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expanded_playlist_id);
                    }
                } else {
                    // send out the error message
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(Audio307549_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename_to_save_with = intent.getStringExtra(Audio307549_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever the shared field holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename_to_save_with);
            } else if(Audio307549_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // need to cancel certain activities
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(playlistLoader != null) {
                // The loader state is set directly, and stopSelf asks the system to stop the
                // service, which leads to onDestroy.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared by every instance of the service and kept in the process after the
     * service is destroyed.
     */
    private static Playlist currentPlaylist;
}
