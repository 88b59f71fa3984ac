/*
 * Runs playlist load, expand and save jobs in the background, announces each outcome by broadcast,
 * and holds the latest playlist in a static field shared with callers. onHandleIntent dispatches
 * on the action: LOAD reads a file and keeps it only if it is recent enough, EXPAND rebuilds the
 * current playlist from four string-array resources, and SAVE writes the current playlist to a
 * file. Every step records a PlaylistStatus in a field and in private SharedPreferences, which the
 * static helpers read. CANCEL is handled in onStartCommand on the main thread, so it can reach
 * work the worker thread is already doing.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307576_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * LOAD and EXPAND replace it on success, and EXPAND and SAVE need it set first.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistLoader
            playlistFile;
    private volatile Playlist.PlaylistExpander
            playlistExpander;
    /**
     * Only a CANCEL request sets it, and nothing clears it, so afterwards each LOAD or EXPAND on
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status written by setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before either runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio307576_PlaylistManager() {
        super("Audio307576_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back the playlist only when the loader ends neither cancelled nor failed and its
     * timestamp is recent enough, otherwise null; a cancel or failure with no exception keeps the
     * caller's LOADING status.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist result = null;
        playlistFile =
                new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so age counts from the start of loading. Example:
                // a timestamp two hours older gives age 7200000, under the default limit of
                // 86400000 (one day), so the playlist is read and marked FRESH.
                long time = System.currentTimeMillis();
                playlistFile.load(this, file);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = time - playlistFile.timestamp;
                    // A maxAge of zero or below disables the age check; a negative age, a
                    // timestamp later than the clock reading, counts as STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Lets any component check progress without the service; the result is UNKNOWN until setStatus
     * first writes. setStatus stores status.name(), which valueOf turns back into the same
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success, broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if ((playlist != null) && (file != null) && (!"".equals(file))) {
            setStatus(PlaylistStatus.SAVING);
            // Holding the saving loader in this field lets a CANCEL reach it, while onDestroy
            // skips it whenever status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", file);
                    sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before any following broadcast
     * and is what readStatus callers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status beforehand, because this broadcast carries its name; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
        if (file != null) {
            intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", file);
        }
        if (playlistId != null) {
            intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked cancelled unless status is SAVING, so a loader doing a
        // save is not marked; a pending or running expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a load cut short reports
                    // CANCELLED_LOADING even when a playlist came back; an expander left by an
                    // earlier EXPAND on this instance counts too.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent done = new Intent();
                            done.setAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            done.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(done);
                        }
                    } else {
                        // Reached on STALE, NOT_FOUND, ERROR_LOADING, or a LOADING left in place
                        // by a failed load; that status is sent in the broadcast.
                        Intent failed = new Intent();
                        failed.setAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failed.addCategory(Intent.CATEGORY_DEFAULT);
                        failed.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", status.name());
                        failed.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(failed);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist theme = currentPlaylist;
                // With no current playlist there is nothing to expand, so ERROR_EXPANDING is sent
                // without a filename or id.
                if (theme != null) {
                    String playlistId = theme.id;
                    // Each of the four ids defaults to 0, so callers must supply every one for
                    // getStringArray to find its array.
                    int filesResId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                    // Requires the flag and a filename other than empty; a missing filename still
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, theme.id);
                        return;
                    } else if (theme != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            playlistExpander =
                                    new Playlist.PlaylistExpander(theme.id, theme.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist takes the current one's id, name and metadata;
                                // only the tracks come from the resource arrays.
                                playlistExpander.description = theme.description;
                                playlistExpander.category = theme.category;
                                playlistExpander.author = theme.author;
                                playlistExpander.version = theme.version;

                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expand overrides any result; otherwise currentPlaylist is
                    // replaced before PLAYLIST_EXPANDED goes out, so receivers calling
                    // getCurrentPlaylist get the new one.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expanded.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expanded);
                        }

                        // Runs after the expanded broadcast, so PLAYLIST_SAVED or ERROR always
                        // comes after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it holds nothing, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.action.CANCEL".equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before queuing, so a CANCEL takes effect
        // while the worker is still busy. It sets the flag, cancels the current loader and
        // expander, and asks the service to stop; the CANCEL intent is queued anyway, and
        // onHandleIntent ignores it.
        if (intent != null && "com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
