/*
 * Handles queued playlist requests off the main thread and announces each result with a broadcast.
 * LOAD reads a stored playlist and accepts it only within an age limit. EXPAND turns the current
 * playlist into a fuller one using four string-array resources. SAVE writes the current playlist
 * out to a named file. onHandleIntent processes LOAD, EXPAND and SAVE one at a time on the
 * IntentService worker thread, while onStartCommand intercepts CANCEL on the main thread to flag
 * the active loader or expander. The accepted playlist is held in a static field shared across
 * instances, and each status change is committed to this class's private SharedPreferences file,
 * which the static status helpers read.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307584_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
     * it is never reset, so one CANCEL affects everything this instance handles afterwards.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest status in memory for broadcastError, the NOT_LOADED broadcast and the
     * SAVING check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Lives at class level so the accepted playlist survives the service instance; LOAD and EXPAND
     * write it, SAVE and EXPAND read it, and broadcast receivers reach it via getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Held in fields so the main-thread callbacks onStartCommand and onDestroy can cancel whatever
     * the worker thread started.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    //-----------------------------------------------------------------------
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //-----------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //-----------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist (as from SAVE with nothing loaded) and a null or empty filename
        // up front, setting ERROR_SAVING and broadcasting an ERROR with the filename if present.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field, not a local, so a CANCEL or onDestroy can see it during the save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // The status is committed before the broadcast goes out, so receivers reading
            // getStatus get SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        } catch (IOException e) {
            // An IOException maps to ERROR_SAVING; since broadcastError reads the status field,
            // setStatus has to come first.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //-----------------------------------------------------------------------
    private Playlist loadPlaylist (final String filename, long maxAgeMillis) {
        // Gives back a playlist only if the load was not cancelled or failed and the stored copy
        // is within the age limit; otherwise it returns null and the status records why.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before load so reading time does not count toward the age. Under
            // the one-day default (86,400,000 ms), a playlist saved 3 hours ago has age 10,800,000
            // ms and is FRESH, while one saved 30 hours ago has age 108,000,000 ms and is STALE.
            long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load leaves the status at LOADING as set by onHandleIntent;
            // the caller inspects the loader for cancellation.
            if (!(loader.isCancelled() || loader.hasFailed())) {
                // calculate playlist age
                long ageMillis = nowMillis - loader.timestamp;
                // a negative age (timestamp in the future) counts as stale.
                // a maximum age of less than or equal to 0 means the playlist will always be loaded regardless of its age.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    // playlist is fresh or maxAgeMillis <= 0
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // playlist is stale, so don't return it.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND without printing a stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    //-----------------------------------------------------------------------
    static boolean isLoading(ContextWrapper context) {
        // note: we consider expanding as a part of 'loading'
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    //-----------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    //-----------------------------------------------------------------------
    static boolean isSaving(ContextWrapper context) {
        // note: we consider expanding as a part of 'saving'.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //-----------------------------------------------------------------------
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN if the STATUS key is absent; a stored name that is not a PlaylistStatus
        // constant makes Enum.valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = Enum.valueOf(PlaylistStatus.class, statusName);
        }
        return status;
    }

    //-----------------------------------------------------------------------
    private void setStatus(PlaylistStatus status) {
        // Updated before the preferences because broadcastError reads this field, not the stored
        // value.
        this.status = status;
        // put the status into shared preferences so it can be shared across instances.
        SharedPreferences prefs = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        edit.putString("STATUS", status.name());
        // commit is synchronous, so any getStatus call after this returns the new status.
        edit.commit();
    }

    //-----------------------------------------------------------------------
    private void broadcastError (String filename, String playlistId) {
        // send a message back when there is an error.
        Intent i = new Intent();
        i.setAction("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is taken from the field, which is why callers set the error status
        // before calling this.
        i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id go in only when non-null; EXPAND errors send no filename, while
        // LOAD and SAVE errors send no id.
        if (filename != null) {
            i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);

    }

    //-----------------------------------------------------------------------
    public Audio307584_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio307584_PlaylistManager");
    }

    //-----------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread ahead of the queue, so a CANCEL can reach a request that
        // onHandleIntent is still processing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.action.CANCEL".equals(action)) {
                // set flags to cancel anything we are doing and shutdown.
                cancelled = true;
                if (loader != null) {
                    // notify cancellation to loader, if it is loading anything.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // notify cancellation to expander, if it is expanding anything.
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent takes no action when
        // it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Intents arrive here one by one on a single worker thread in the order they were sent, so
     * LOAD, EXPAND and SAVE never run at the same time within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            //------------------------------------------
            // LOAD ACTION
            if ("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is validated, so isLoading is already
                // true at that point.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                // The age limit defaults to one day when the extra is absent; 0 or a negative
                // value disables the age check.
                long maxAgeMillis = intent.getLongExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancellation signals gives CANCELLED_LOADING; the expander
                // check only matters if a cancelled EXPAND ran earlier in this instance.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting because the broadcast carries just the
                        // filename; receivers obtain the playlist from getCurrentPlaylist.
                        setCurrentPlaylist((playlist));
                        i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load still marked
                    // LOADING; receivers tell them apart by the status extra.
                    Intent i = new Intent();
                    i.setAction("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }

            //------------------------------------------
            // EXPAND ACTION
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND depends on a current playlist set by a prior LOAD or EXPAND; if there is
                // none it stops with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Saved now so error and cancellation broadcasts report the original id, since a
                // successful expansion replaces the current playlist.
                String playlistId = currentPlaylist.id;
                // Each of the four ids must refer to a string-array resource; an absent extra
                // yields 0, for which Resources.getStringArray throws NotFoundException.
                int files_res_id = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_res_id = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_res_id = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");

                // Only an empty filename disables saving; a null filename still lets the flag be
                // read, and savePlaylist then fails it with ERROR_SAVING.
                boolean saveAfterExpanding = false;
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }


                // Catches a CANCEL that came in before this request began, before any resource is
                // loaded.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Placed in the field before expansion begins so a CANCEL during
                            // expand can reach and cancel it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] trackTypes = res.getStringArray(track_types_res_id);
                                // carry across settings from currentPlaylist
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.version = currentPlaylist.version;
                                // If build yields null, the branch below reports ERROR_EXPANDING.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel during expansion shows up on the expander, not the flag, and overrides
                // any playlist produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // successful.  We got an expanded playlist
                        if (playlist != null) {
                            // broadcast the expanded playlist id.
                            Intent i = new Intent();
                            i.setAction("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before its id is broadcast, so
                            // receivers calling getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        // if required, we save the (successfully expanded) playlist
                        if (saveAfterExpanding) {
                            // The optional save follows the EXPANDED broadcast and moves the
                            // status to SAVING, then SAVED or ERROR_SAVING, with its own
                            // broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if ("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.action.SAVE".equals(action)) {
                // Set here and again in savePlaylist so isSaving is true even before validation;
                // no current playlist or no filename leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    //-----------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
    }

    //-----------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Runs on the main thread when the service stops, such as after the queue empties or a
        // CANCEL calls stopSelf; any pending or running loader work except a save is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // a save is left to finish; any other loader work is cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander still pending or running is cancelled so it does not keep working after the
        // service is gone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
