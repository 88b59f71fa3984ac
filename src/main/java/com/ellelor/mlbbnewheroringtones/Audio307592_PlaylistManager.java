/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a file and
 * keeps it only if its age is within a limit, EXPAND rebuilds the current playlist from four
 * string array resources and may then save it, and SAVE writes the current playlist to a path.
 * Results land in a static playlist shared through getPlaylist and setPlaylist, and each outcome
 * is announced by a broadcast. Each status change is committed to a private SharedPreferences
 * file, so other components can poll it through the static readers. CANCEL is handled in
 * onStartCommand, which flags the running loader or expander through volatile fields.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307592_PlaylistManager extends IntentService {
    /**
     * Shared by every instance; replaced only by a successful, uncancelled LOAD or EXPAND or by
     * setPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist playlist;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing here clears it, so later LOAD and EXPAND requests on this instance take their
     * cancelled branch.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status set; it fills the STATUS extra of error and not-loaded
     * broadcasts and lets onDestroy spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns what readPlaylist gives only when the loader ends neither cancelled nor failed and
     * the file is young enough, and null in every other case: STALE, NOT_FOUND or ERROR_LOADING is
     * set then, except that a cancelled or failed load leaves the status as it was.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist pl = null;

        this.loader = new Playlist.PlaylistLoader();

        if(this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Zero or less turns the age check off, and a negative age counts as stale.
                    // With the default limit of 86,400,000 ms, a timestamp 2 hours old gives age
                    // 7,200,000 and is FRESH, while one 25 hours old gives 90,000,000 and is STALE
                    // with no playlist.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file is told
                // apart as NOT_FOUND.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Returns UNKNOWN when setStatus never ran; the stored text must be a PlaylistStatus constant
     * name, as valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper owner) {
        PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;

        // The same file setStatus writes; Audio307591_PlaylistManager uses its own file, so the
        // two keep separate statuses.
        SharedPreferences prefs = owner.getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            plStatus = PlaylistStatus.valueOf(status);
        }

        return plStatus;
    }

    static void setPlaylist(Playlist pl) {
        playlist = pl;
    }

    /**
     * Ends in one of two outcomes: SAVED with a PLAYLIST_SAVED broadcast carrying the path, or
     * ERROR_SAVING with an ERROR broadcast; a null playlist, a null or empty path and an
     * IOException all give the error.
     */
    private void savePlaylist(final Playlist pl, final String plPath) {
        boolean saved = false;
        String errorFileName = plPath;

        if(pl != null && plPath != null && !"".equals(plPath)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Replaces the previous loader, so a CANCEL arriving during the save marks this one;
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(pl);

            if (this.loader != null) {
                try {
                    this.loader.save(this, plPath);
                    saved = true;
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", plPath);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(errorFileName, null);
        }
    }

    /**
     * The field is set first so broadcasts sent next carry the new status, and commit writes
     * synchronously, so a readStatus right after sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager", MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling, since the STATUS extra comes from the field; FILENAME
     * and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String optionalFileName, String optionalPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
        if(optionalFileName != null) {
            broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", optionalFileName);
        }
        if(optionalPlaylistId != null) {
            broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", optionalPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(final ContextWrapper owner) {
        return readStatus(owner) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper owner) {
        PlaylistStatus plStatus = readStatus(owner);

        // An expand in progress also counts as loading; end states such as FRESH, STALE or
        // NOT_FOUND give false.
        return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper owner) {
        PlaylistStatus plStatus = readStatus(owner);

        // EXPANDING also counts here, as an EXPAND with SAVE_AFTER_EXPANDING can go on to save.
        return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
    }

    public Audio307592_PlaylistManager() {
        super("Audio307592_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels loading or expanding that is still in progress when the
     * service is destroyed. A save in progress is left to finish.
     */
    @Override
    public void onDestroy() {
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; null intents and other actions do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");

                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist loadedPlaylist = null;

                if(fileName != null && !"".equals(fileName)) {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                    // A CANCEL flag, a cancelled loader, or a cancelled expander left from an
                    // earlier EXPAND on this instance all lead to CANCELLED_LOADING, and even a
                    // playlist read in full is then dropped.
                    if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if(loadedPlaylist != null) {
                            if(loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so a receiver calling getPlaylist
                                // sees the new playlist.
                                playlist = loadedPlaylist;
                                broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
                                this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // STATUS carries whatever loadPlaylist left, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                Playlist pl = playlist;
                if(pl != null) {
                    // Save any relevant parameters from the current playlist before we destroy it by expanding and replacing it.
                    String errorPlaylistId = pl.id;

                    // The values of the below parameters are the id's of the string arrays in resources.
                    int filesResId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing extra reads as 0, and getStringArray throws
                    // Resources.NotFoundException for an id naming no string array, so all four
                    // ids must be supplied.
                    int titlesResId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    boolean saveAfterExpanding = false;
                    final String filePath = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                    // A null path passes this test, so the save flag is still read and
                    // savePlaylist then ends in ERROR_SAVING; only an empty path turns the save
                    // off.
                    if (!"".equals(filePath)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before the expansion starts ends the request here,
                    // leaving the current playlist in place.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // The new playlist is built with the current id and name, and the
                                // metadata fields set below are copied from the current playlist.
                                this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (this.expander != null) {
                                    // Expand the playlist with the string arrays from resources.
                                    String[] newFiles = res.getStringArray(filesResId);
                                    String[] newTitles = res.getStringArray(titlesResId);
                                    String[] newDescriptions = res.getStringArray(descriptionsResId);
                                    String[] newTrackTypes = res.getStringArray(trackTypesResId);

                                    this.expander.description = pl.description;
                                    this.expander.author = pl.author;
                                    this.expander.category = pl.category;
                                    this.expander.version = pl.version;
                                    expandedPlaylist = this.expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand takes priority over a result: the built playlist is
                    // dropped and the shared one is kept; errorPlaylistId was read before any
                    // replacement.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, errorPlaylistId);
                    } else if(expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = expandedPlaylist;
                            broadcastIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the stored status goes on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filePath);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, errorPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well as in savePlaylist, so isSaving turns true even when
                // savePlaylist rejects the input and goes straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                String filePath = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                Playlist pl = playlist;

                this.savePlaylist(pl, filePath);
            } else if("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.action.CANCEL".equals(action)) {
                ;   // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL can flag a load or expand the
     * worker is still running; the CANCEL intent is then still queued by the base class, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            if("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
