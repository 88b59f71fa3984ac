/*
 * Handles queued requests on an IntentService worker thread to load a stored playlist and check
 * its age, expand the loaded playlist with tracks from four string-array resources, and save the
 * current playlist to a file. Progress is written as a PlaylistStatus to a field and to its own
 * SharedPreferences file, which the static status helpers read back. A static field holds the
 * playlist that LOAD fills and that EXPAND and SAVE use. Each outcome is announced by a broadcast,
 * and CANCEL is intercepted in onStartCommand so it can stop a running loader or expander.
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

public class Audio307578_PlaylistManager extends IntentService
{

  /**
   * Request actions; onHandleIntent does work only for LOAD, EXPAND and SAVE, and CANCEL is acted
   * on in onStartCommand.
   */
  private static final String ACTION_LOAD_PLAYLIST = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.action.CANCEL";

  /**
   * Result broadcast actions, each sent with CATEGORY_DEFAULT, which receivers must include in
   * their filters.
   */
  private static final String ACTION_PLAYLIST_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_ERROR = "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.ERROR";

  /**
   * Keys for request and broadcast extras; FILES, TITLES, DESCRIPTIONS and TRACK_TYPES carry
   * resource ids of string arrays.
   */
  private static final String EXTRA_FILENAME = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * One day in milliseconds (24 × 60 × 60 × 1000), the age limit when a LOAD request gives none.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static, so the loaded or expanded playlist remains available to callers and to later requests
   * after the service instance is destroyed.
   */
  private static Playlist currentPlaylist;

  /**
   * volatile because the worker thread assigns these while the main thread may cancel them from
   * onStartCommand or onDestroy.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Never reset once true, so later LOAD and EXPAND requests in the same instance all report a
   * cancel.
   */
  private volatile boolean cancelled;

  /**
   * Mirrors the persisted status; it feeds the STATUS extra and the SAVING check in onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static boolean isExpanding(ContextWrapper ctx)
  {
    // The persisted status is used so any component can ask, even when the service isn't running.
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  /**
   * returns true iff the current status is LOADING or EXPANDING
   */
  static boolean isLoading(ContextWrapper ctx)
  {
    PlaylistStatus ps = readStatus(ctx);
    return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
  }

  /**
   * returns true iff the current status is SAVING or EXPANDING
   */
  static boolean isSaving(ContextWrapper intentService)
  {
    PlaylistStatus ps = readStatus(intentService);
    return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    // UNKNOWN when nothing has been stored yet; an unrecognised stored name makes valueOf throw.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public Audio307578_PlaylistManager()
  {
    // Names the worker thread that IntentService starts for onHandleIntent.
    super("Audio307578_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist newValue)
  {
    currentPlaylist = newValue;
  }

  private void setStatus(PlaylistStatus newValue)
  {
    // Set before the write so the field is current even if the preferences cannot be opened.
    this.status = newValue;
    SharedPreferences sharedPreferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newValue.name());
        // Synchronous commit, so the stored status is updated before the caller sends its
        // broadcast.
        editor.commit();

      }
    }
  }

  /**
   * Takes its STATUS extra from the field, so setStatus must be called first; filename and id
   * extras appear only when given.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // unless we are saving, cancel a loader that is still busy when we are shut down
    if ((status != PlaylistStatus.SAVING)
      && (playlistStore != null)
      && (playlistStore.isPending() || playlistStore.isRunning()))
    {
      // A running save is spared; any other busy loader is marked CANCELLED directly through its
      // state field.
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // if we are being shut down in the middle of expanding, kill the task
    if ((playlistExpander != null)
      && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      // The EXPAND branch sees isCancelled afterwards and reports CANCELLED_EXPANDING.
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action))
      {
        // Readers see LOADING at once; loadPlaylist replaces it with the final outcome.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Zero or a negative value turns off the staleness check.
        final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);


        // An absent or empty filename ends the request with ERROR_LOADING and no load attempt.
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMs);
          // Publishes a result only if neither the CANCEL flag, the loader state nor a leftover
          // expander shows a cancel.
          if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled())
            && ((playlistExpander == null) || !playlistExpander.isCancelled()))
          {

            // the playlist could not be loaded or was too old
            if ((playlist == null))
            {

              // Create our local Intent
              Intent requestNotLoadedIntent = new Intent();

              // set the action of the intent
              requestNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              requestNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status explains the miss, e.g. STALE or NOT_FOUND, and stays LOADING when
              // load() failed without throwing.
              requestNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              requestNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

              sendBroadcast(requestNotLoadedIntent);
            } else
            {
              if (playlist != null)
              {
                // Create our local Intent
                Intent requestLoadedIntent = new Intent();

                // set the action of the intent
                requestLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                requestLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Only this branch sets the static playlist after a load.
                setCurrentPlaylist(playlist);

                requestLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(requestLoadedIntent);
              }
            }
          } else
          {
            // A playlist read before a late cancel is not published.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action))
      {
        // EXPANDING counts as both loading and saving for the static helpers until a final status
        // is written.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = getCurrentPlaylist();
        final String plId;
        Playlist expanded = null;

        // With no current playlist, the request ends in ERROR_EXPANDING with no filename or id.
        if (pl != null)
        {
          plId = pl.id;

          // Each id defaults to 0 when absent and must name a string-array resource.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);

          // get the save after expanding boolean parameter
          boolean saveAfterExpanding = false;
          // A null filename still lets the flag be read; savePlaylist later refuses it with
          // ERROR_SAVING.
          if (!"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          // A CANCEL received while this request waited in the queue ends it before any resources
          // are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
          } else
          {
            if (pl != null)
            {
              // and we have the resources needed for expanding
              Resources resources = getResources();
              if (resources != null)
              {
                // and we can create an expander to do it!
                playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                // The expander is assigned before expand runs, letting a CANCEL reach it while it
                // works.
                if (playlistExpander != null)
                {
                  // so we make it happen
                  final String[] fnames = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] desc = resources.getStringArray(descriptionsResId);
                  final String[] trtypes = resources.getStringArray(trackTypesResId);

                  // copy meta data of loaded playlist
                  playlistExpander.author = pl.author;
                  playlistExpander.category = pl.category;
                  playlistExpander.description = pl.description;
                  playlistExpander.version = pl.version;

                  // The arrays go in files, titles, descriptions, track-types order; build()
                  // yields the playlist to publish.
                  expanded = playlistExpander
                    .expand(fnames, titles, desc, trtypes)
                    .build();
                }
              }
            }
          }

          // if we were cancelled during the expansion process, discard it
          if ((playlistExpander != null) && playlistExpander.isCancelled())
          {
            // Checked before the result, so a cancel during expansion discards any playlist built.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plId);
          } else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            if (expanded != null)
            {

              // create the Intent
              Intent expandedIntent = new Intent();

              // set the action of the Intent
              expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaces the loaded playlist, so a later SAVE writes the expanded one.
              setCurrentPlaylist(expanded);

              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

              // Broadcast the Intent
              sendBroadcast(expandedIntent);

            }

            // Saving follows the EXPANDED broadcast, so PLAYLIST_SAVED or ERROR arrives after it
            // and the status ends as SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              // save the expanded playlist
              savePlaylist(expanded, filename);
            }
          } else
          {
            // No expander result was produced.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, plId);
          }
        } else
        {
          // no playlist loaded to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }


      } else if (ACTION_SAVE_PLAYLIST.equals(action))
      {
        // savePlaylist reports ERROR_SAVING if there is no current playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist pl = getCurrentPlaylist();
        savePlaylist(pl, filename);

      } else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled on the main thread before queueing, so it reaches a loader or expander already
    // working in onHandleIntent.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      this.cancelled = true;
      if (playlistStore != null)
      {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // stop the expand process if already started
      if (playlistExpander != null)
      {
        playlistExpander.cancel();
      }
      // just stop the service
      stopSelf();
    }

    // The CANCEL intent still goes to IntentService, and its onHandleIntent branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  // loads and returns the given playlist :
  // returns null if it cannot be loaded or is older than MAX_AGE_MILLISECS
  private Playlist loadPlaylist(String filename, final long MAX_AGE_MILLISECS)
  {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null)
    {
      try
      {
        // get the current time
        long now = System.currentTimeMillis();

        // attempt to load the playlist
        playlistStore.load(this, filename);

        // nothing to return if loading was cancelled or failed
        if (playlistStore.isCancelled())
        {
        } else if (playlistStore.hasFailed())
        {
        } else
        {
          // how old is the stored playlist?
          final long age = (now - playlistStore.timestamp);
          // With the default limit, an age of 90,000,000 ms is stale and 3,600,000 ms is fresh; a
          // future timestamp also counts as stale, and a limit of 0 or less accepts any age.
          if ((MAX_AGE_MILLISECS > 0) &&
            ((age < 0) || (age > MAX_AGE_MILLISECS)))
          {
            // the stored playlist is too old
            setStatus(PlaylistStatus.STALE);
          } else
          {
            // reuse the existing playlist
            playlist = playlistStore.readPlaylist(this);
            // Set after readPlaylist, so an exception there gives NOT_FOUND or ERROR_LOADING
            // instead.
            setStatus(PlaylistStatus.FRESH);
          }
        }

      } catch (FileNotFoundException fnfex)
      {
        // interpret no playlist file as no playlist
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioex)
      {
        ioex.printStackTrace();
        // Any other I/O error leaves the result null with ERROR_LOADING.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Non-null only with status FRESH.
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A missing playlist or a null or empty filename skips straight to the error lines.
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replaces any earlier loader; onDestroy won't cancel it while the status is SAVING.
      playlistStore = new Playlist.PlaylistLoader(playlist);

      // at this point store shouldnt be null
      if (playlistStore != null)
      {
        try
        {

          playlistStore.save(this, filename);

          setStatus(PlaylistStatus.SAVED);


          Intent savedIntent = new Intent();

          // set the action of the Intent
          savedIntent.setAction(ACTION_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // add the file name to the Intent
          savedIntent.putExtra(EXTRA_FILENAME, filename);

          // Broadcast the Intent
          sendBroadcast(savedIntent);
          // Skips the error handling below, which runs only on a failed guard or an IOException.
          return;

        } catch (IOException ioex)
        {
          ioex.printStackTrace();
        }
      }

    }
    // The error broadcast has the filename if one was given, but no playlist id.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
}
