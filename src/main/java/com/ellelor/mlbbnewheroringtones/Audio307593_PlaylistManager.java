/*
 * Runs playlist jobs on the service's worker thread: load, expand and save intents are handled one
 * at a time in onHandleIntent, and each result is announced by a broadcast that carries a file
 * name, a playlist id or a status name. The last loaded or expanded playlist lives in a static
 * field that getPlaylist and setPlaylist share with callers, so expand and save act on whatever
 * that field holds when their intent runs. Every status change is kept in a field and also
 * committed to shared preferences, and the static status queries read it from there. A cancel
 * intent is caught in onStartCommand, before it is queued, so it can flag the loader or expander
 * that is running.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307593_PlaylistManager
    extends IntentService
{
  /**
   * Static, so it outlives any service instance; a successful load or expand writes it,
   * setPlaylist can replace it, and expand and save read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can mark the
   * worker thread's loader cancelled; this is why this field and the next two are volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent and never cleared here, so later load or expand intents handled by
   * the same instance report as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError and the not-loaded broadcast send the name of this in-memory value, while
   * getStatus reads the copy in preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio307593_PlaylistManager()
  {
    super("Audio307593_PlaylistManager");
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Needs no service instance, so any component can poll progress; returns UNKNOWN when no status
   * was ever stored, and a stored string that is not a constant name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager", 0);
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * commit writes synchronously, so the new value is already readable through getStatus when the
   * broadcast that follows goes out.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * A null playlist or a null or empty name skips the save and goes straight to ERROR_SAVING.
   * Otherwise the status moves SAVING then SAVED, and PLAYLIST_SAVED is sent with the file name.
   * The loader is stored in the field while status is SAVING, which onDestroy checks before
   * leaving it running.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        // Only success returns here; an IOException falls out of the catch into the error path
        // below.
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Receivers tell the failing stage from the status extra, for example CANCELLED_LOADING against
   * ERROR_EXPANDING; the file name and id extras are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistID)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      localIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
    if (playlistID != null)
      localIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    sendBroadcast(localIntent);
  }

  static void setPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * True while expanding as well as while saving.
   */
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns a playlist only when the loader ends neither cancelled nor failed and the age passes;
   * otherwise it returns null and leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or still
   * LOADING when the loader was cancelled or failed. FileNotFoundException must be caught before
   * IOException because it is a subclass of it.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // Taken before the load, so time spent reading the file does not add to the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // With the default limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, age
          // is 90,000,000, which is over the limit, so the result is STALE; a limit of 0 or less
          // skips this check.
          long age = now - this.loader.timestamp;
          // A positive max age rejects saved playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // The playlist is built only after the age check passes, so a stale file yields null.
            localPlaylist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Runs on the main thread when the intent is delivered, unlike onHandleIntent, so a cancel
   * reaches a job that is already running. The intent is still passed to super and queued, where
   * the CANCEL branch does nothing.
   */
  @Override
  public int onStartCommand(Intent startIntent, int flags, int startId) {
    if ((startIntent != null) && ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.action.CANCEL".equals(startIntent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stops the service; onDestroy then cancels any loader or expander that is still pending or
      // running.
      stopSelf();
    }
    return super.onStartCommand(startIntent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A loader is cancelled here only when no save is under way, so a playlist being written is
    // left running.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName;
    if (intent != null) {
      String action = intent.getAction();
      if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
        // The default limit of 86,400,000 ms is 24 hours.
        long maxAge = intent.getLongExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Checked after loading, so a cancel that arrives during the load gives
          // CANCELLED_LOADING even if a playlist was read, and that playlist is not stored.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast, so a receiver that calls getPlaylist gets the new
              // playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(loadedIntent);
            }
          } else {
            // The status extra tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader failed.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
          }
        }
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy keeps the source fixed even if setPlaylist replaces the static field during
        // the expansion.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String playlistID = sourcePlaylist.id;
          // A missing extra leaves 0, and getStringArray rejects 0 with
          // Resources.NotFoundException.
          int filesResID = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResID = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResID = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResID = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
          // Needs the flag and a name that is not empty; a null name passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources r = getResources();
            if (r != null) {
              // The expander takes the source's id and name, and then its author, description,
              // category and version, so the expanded playlist keeps the source's identity while
              // four resource arrays supply the tracks.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null) {
                String[] files = r.getStringArray(filesResID);
                String[] titles = r.getStringArray(titlesResID);
                String[] descriptions = r.getStringArray(descriptionsResID);
                String[] trackTypes = r.getStringArray(trackTypesResID);
                Playlist.PlaylistExpander localExpander = this.expander;
                localExpander.author = sourcePlaylist.author;
                localExpander.description = sourcePlaylist.description;
                localExpander.category = sourcePlaylist.category;
                localExpander.version = sourcePlaylist.version;
                expandedPlaylist = localExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion wins over any result, and the source's id goes with the
          // error.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaces the shared playlist before broadcasting; the save that follows uses
              // expandedPlaylist directly.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          // With no current playlist, the error carries neither a file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME");
        // Saves whatever the static field holds now; if it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.action.CANCEL".equals(action)); // cancelling is done in onStartCommand
    }
  }
}
