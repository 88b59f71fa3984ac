/*
 * Carries out playlist load, expand and save requests in a background IntentService, one intent at
 * a time on its worker thread, and reports each result through broadcasts. Each step records its
 * PlaylistStatus in a field and synchronously in a private SharedPreferences file, so the static
 * readStatus, isLoading, isSaving and isExpanding work from any other context. The static
 * currentPlaylist holds the playlist that was loaded or expanded, and the expand and save actions
 * read it, so a load or a setCurrentPlaylist call must precede them. Cancel requests are handled
 * in onStartCommand on the main thread, which flags the active loader or expander through volatile
 * fields that the worker checks after each step.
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

public class Audio307582_PlaylistManager extends IntentService {

  /**
   * The action, broadcast and preference names contain the class-specific segment, while the extra
   * keys starting at EXTRA_DESCRIPTIONS_RES_ID do not.
   */
  private final static String ACTION_CANCEL = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.action.CANCEL";
  private final static String ACTION_EXPAND = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.action.EXPAND";
  private final static String ACTION_LOAD = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.action.LOAD";
  private final static String ACTION_SAVE = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.action.SAVE";
  private final static String BROADCAST_ERROR = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.ERROR";
  private final static String BROADCAST_PLAYLIST_EXPANDED = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_PLAYLIST_SAVED = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_FILENAME = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_FILES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_MAX_AGE_MILLISECS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_PLAYLIST_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_STATUS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS";
  private final static String EXTRA_TITLES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String SHARED_PREFS_NAME = "com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager";
  private final static String SHARED_PREFS_STATUS = "STATUS";
  /**
   * The load action uses this when the intent lacks a max-age extra; 24 × 60 × 60 × 1000 =
   * 86400000 ms.
   */
  private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;  // One day

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  /**
   * Gives UNKNOWN if the preference was never written; otherwise valueOf maps the stored name back
   * to the enum and throws IllegalArgumentException if the text names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null)
    {
      if (settings.contains(SHARED_PREFS_STATUS)) {
        String buffer = settings.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(buffer);
      }
    }

    return result;
  }

  /**
   * Allows other code to set the playlist that the expand and save actions will use, without a
   * load.
   */
  static void setCurrentPlaylist(Playlist e) { currentPlaylist = e; }

  /**
   * These fields are written on the worker thread and read or changed on the main thread by
   * onStartCommand and onDestroy, hence volatile; builder and store keep the latest expander and
   * loader so they can be cancelled.
   */
  private volatile Playlist.PlaylistExpander builder;
  /**
   * Static, so it survives each service instance and is shared with all callers of
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Only a cancel intent sets this and nothing clears it, so every later intent handled by this
   * instance sees it.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader store;
  /**
   * The last value written by writeStatus; broadcastError and the not-loaded broadcast send its
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio307582_PlaylistManager() { super("Audio307582_PlaylistManager"); }

  static boolean isExpanding(ContextWrapper ctx)
  {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, so a caller waiting on either one treats an
   * expansion as busy.
   */
  static boolean isLoading(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Sends the last written status as the reason and adds the filename or playlist id only when
   * given, so receivers must handle either extra being absent.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent p = new Intent();
    p.setAction(BROADCAST_ERROR);
    p.addCategory(Intent.CATEGORY_DEFAULT);
    p.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) p.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null) p.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    sendBroadcast(p);
  }

  /**
   * Returns the in-memory playlist only if the loader finished without cancel or failure and its
   * timestamp is within maxAge; otherwise it returns null and the reason is left in status.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist result = null;
    store = new Playlist.PlaylistLoader();

    if (store != null)
    {
      try {
        // Read before the load, so the time taken by loading is not counted in the age.
        final long now = System.currentTimeMillis();
        store.load(this, filename);

        // A cancelled or failed loader writes no status here, so status stays LOADING and
        // onHandleIntent chooses what to report.
        if ((store.isCancelled() == false) && (store.hasFailed() == false))
        {
          // Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age 90000000 >
          // maxAge, so STALE and null; a maxAge of 0 or less skips the check and accepts any age.
          final long age = now - store.timestamp;  // Age of the playlist

          // If a max age is set and the age is negative or greater than the max age, the playlist is stale
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            writeStatus(PlaylistStatus.STALE);
          }

          // Otherwise the stored playlist is fresh enough to be used
          else
          {
            result = store.readPlaylist(this); // Get the complete (in-memory) playlist
            writeStatus(PlaylistStatus.FRESH);
          }
        }

      } catch (final FileNotFoundException e) {
        // This catch precedes IOException, its superclass, so a missing file reports NOT_FOUND
        // rather than ERROR_LOADING.
        writeStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Requires a playlist and a non-empty filename; a missing value or an IOException from the save
   * falls through to ERROR_SAVING and an error broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
      writeStatus(PlaylistStatus.SAVING);

      // store now holds a loader wrapping the playlist, and onDestroy skips cancelling it while
      // status is SAVING.
      store = new Playlist.PlaylistLoader(playlist);
      if (store == null) {
        return;
      }
      try {
        store.save(this, filename);
        writeStatus(PlaylistStatus.SAVED);
        final Intent p = new Intent();
        p.setAction(BROADCAST_PLAYLIST_SAVED);
        p.addCategory(Intent.CATEGORY_DEFAULT);
        p.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(p);
        return;
      } catch (IOException e) { e.printStackTrace(); }
    }

    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // This call should be synchronous
  private void writeStatus(PlaylistStatus status)
  {
    // The field is updated first so broadcasts sent after a status change carry it.
    this.status = status;

    SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(SHARED_PREFS_STATUS, status.name());
        editor.commit();  // Synchronous
      }
    }
  }

  @Override
  public void onCreate()
  { 
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save underway is not cancelled on destroy, but a pending or running load is marked
    // cancelled through its state field and a pending or running expander is cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if ((store != null) && (store.isPending() || store.isRunning()))
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((builder != null) && (builder.isPending() || builder.isRunning()))
      builder.cancel();

    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one intent after another; each action first writes
   * its in-progress status so readers of the preference see it before work starts.
   */
  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        writeStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An extra of 0 or less accepts a stored playlist of any age.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if ((filename != null) && ("".equals(filename) == false))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Cancellation is tested before the result, so a cancel during the load reports
          // CANCELLED_LOADING even when a playlist was returned.
          if (cancelled || 
              ((store != null) && store.isCancelled()) ||
              ((builder != null) && builder.isCancelled()))
          {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null) {
              final Intent p = new Intent();
              p.setAction(BROADCAST_PLAYLIST_LOADED);
              p.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so its receivers can obtain it through
              // getCurrentPlaylist.
              currentPlaylist = playlist;
              p.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(p);
            }
          }
          else {
            // Covers STALE, NOT_FOUND and ERROR_LOADING, plus a failed loader that leaves status
            // at LOADING; the status extra tells receivers which case occurred.
            final Intent p = new Intent();
            p.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            p.addCategory(Intent.CATEGORY_DEFAULT);
            p.putExtra(EXTRA_STATUS, status.name());
            p.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(p);
          }
        }
        else
        {
          // Reached when the filename extra is absent or empty.
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }

      else if (ACTION_EXPAND.equals(action))
      {
        writeStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever playlist the last load, expansion or setCurrentPlaylist
        // left; with none it ends in ERROR_EXPANDING and no id.
        final Playlist orig = currentPlaylist;

        if (orig != null)
        {
          final String id = orig.id;
          final int fileResId;
          final int titleResId;
          final int descriptionResId;
          final int ringtoneTypeResId;
          String filename;
          boolean saveAfterExpansion = false;
          Playlist expanded = null;

          // Each id must name a string array resource; an absent extra yields 0.
          fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          ringtoneTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so the save flag is still read and savePlaylist
          // later rejects the null name with ERROR_SAVING.
          if ("".equals(filename) == false)
            saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel received before this intent was handled ends expansion before any resources
          // are read.
          if (cancelled)
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, orig.id);
            return;
          }
          else if (orig != null)
          {
            final Resources res = getResources();
            if (res != null)
            {
              // The expander takes the original id and name, and the lines below copy description,
              // version, author and category, so the rest of the result comes from the four
              // arrays.
              builder = new Playlist.PlaylistExpander(orig.id, orig.name);
              if (builder != null)
              {
                final String[] files = res.getStringArray(fileResId);
                final String[] titles = res.getStringArray(titleResId);
                final String[] descriptions = res.getStringArray(descriptionResId);
                String[] ringtoneTypes = res.getStringArray(ringtoneTypeResId);
                final Playlist.PlaylistExpander current = builder;
                current.description = orig.description;
                current.version = orig.version;
                current.author = orig.author;
                current.category = orig.category;
                expanded = current.expand(files, titles, descriptions, ringtoneTypes).build();
              }
            }
          }

          // Tested even when expand produced a playlist, so a cancel during expansion takes
          // precedence over the result.
          if ((builder != null) && (builder.isCancelled()))
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (expanded != null)
          {
            writeStatus(PlaylistStatus.EXPANDED);

            if (expanded != null) {
              final Intent p = new Intent();
              p.setAction(BROADCAST_PLAYLIST_EXPANDED);
              p.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the original, so a later save action writes the
              // expanded one.
              currentPlaylist = expanded;
              p.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              sendBroadcast(p);
            }

            // Saving moves status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each
            // with its own broadcast.
            if (saveAfterExpansion)
              savePlaylist(expanded, filename);
          }
          else
          {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else
        {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }

      else if (ACTION_SAVE.equals(action))
      {
        // Saves the current contents of currentPlaylist; if there is none, the result is
        // ERROR_SAVING.
        writeStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
   * cancel can reach work already running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    int result = 0;

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The cancel intent still goes to the superclass below, so it is queued as well and
        // reaches the empty cancel branch in onHandleIntent.
        cancelled = true;
        if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null) builder.cancel();
        // Requests that the service stop, which leads to onDestroy and its own cancellation of
        // pending or running work.
        stopSelf();
      }
    }

    result = super.onStartCommand(intent, flags, startId);
    return result;
  }

}
