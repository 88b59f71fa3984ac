package com.ellelor.mlbbnewheroringtones;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellelor.mlbbnewheroringtones.MetadataFetchTask.MetadataCallback;
import com.ellelor.mlbbnewheroringtones.Playlist.AdvanceReason;
import com.ellelor.mlbbnewheroringtones.Playlist.PlaylistExpander;
import com.ellelor.mlbbnewheroringtones.Playlist.PlaylistSource;
import com.ellelor.mlbbnewheroringtones.Playlist.RepeatMode;
import com.ellelor.mlbbnewheroringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener of the list adapter, so taps on rows and long-press menus are routed back into this
 * activity.
 */
public class Audio307558 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
  private static boolean sEnableDefault = true;

  /**
   * Shared by every instance of this screen; isParentReachable asks it whether a parent screen is
   * reachable with the "material" style.
   */
  private static AndromoActivity.ParentChecker sParentNavHelper = new AndromoActivity.ParentChecker();

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Stays null until audioConnection delivers the bound service, and onDestroy nulls it again, so
   * almost every use below is null-guarded.
   */
  private AudioService audioService;

  /**
   * serviceBinding is set before each bindService call so that onStart does not start a second
   * bind while one is pending; onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters it
   * and nulls it, so a second onStart never registers twice.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Set only through cacheConnection; when it is null, several context actions fall back to
   * sending an intent to AudioCacheService instead.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives playback broadcasts from the audio service but acts only while isPlaylistActive
   * holds, so updates about a playlist owned by another screen leave this list untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistActive()) {
        if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
          intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
          // The whole list is rebound because the broadcast does not identify a single row.
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
          // seekBar is nulled in onStop; while it is null, position updates are dropped.
          if (seekBar != null) {
            // A missing extra gives 0, which shows as the start of the track; the same value
            // drives both the bar and the time text.
            int seekPos = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          }
        } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // nothing to update
        } else if (!"com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)
            && "com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
          // The error replaces the track title text and is kept in statusText, so
          // onSaveInstanceState can carry it over a recreation.
          String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            showStatusText(errorMessage);
          }
        }
      }
    }
  }

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Cancelled and cleared in onStop; its doInBackground checks isCancelled on each loop step so a
   * cancel ends the scan early.
   */
  private CacheRefreshTask cacheRefreshTask;

  /**
   * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;
  /**
   * These fields hold the text for dialog 2; null or empty values hide that section, and all of
   * them are saved in onSaveInstanceState and read back in onCreate.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY;

  /**
   * Last text shown through showStatusText, restored in onCreate so the title area shows it again
   * after recreation.
   */
  private String statusText;
  /**
   * True when the playlist comes from the playlist manager service rather than being built inline;
   * it decides whether onRestart reloads and whether onStop saves.
   */
  private boolean playlistExpandable;

  /**
   * When set, the first moment a playlist and a service are both available starts track 0;
   * onServiceConnected and refreshList clear it once handled.
   */
  private boolean refreshPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onUserLeaveHint and
   * onDestroy can tell a configuration change from really leaving and keep playback running
   * through it.
   */
  private boolean configChanging;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  /**
   * Non-null only while the options menu contains the refresh item; until then showRefreshAction
   * records its request in startProgressWhenReady.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the playlist
   * is expandable.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched for dialog 3; it is saved in the instance state so a
   * recreated activity can start the fetch again.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * Holds the value stored by the metadata error callback; isNewBadHtml compares a stream URI with
   * it to decide whether metadata is fetched again. It is volatile, so a write made on another
   * thread is visible here.
   */
  volatile String lastBadHtml;
  /**
   * The playlist behind the list; it can be replaced by a loaded playlist or by the service's own
   * instance when both describe the same list.
   */
  private Playlist playlist;
  private CacheLoader cacheSyncTask;

  /**
   * These views are looked up by id lazily on first use; trackTitleView and seekBar are dropped in
   * onStop and playTrackAt so the next use looks them up again.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;

  /**
   * -1 means not yet resolved; onCreate fills it from ResourceHelper, and the share fallback uses
   * it to pick the app name.
   */
  int themeIndex = -1;
  /**
   * Keeps the last primary toolbar color reported; a reported -1 leaves the previous value.
   */
  private int toolbarColor;
  /**
   * -1 in either field means no request is pending. The type codes 1, 2 and 3 stand for ringtone,
   * notification and alarm, and also serve as the permission request codes, so
   * onRequestPermissionsResult can map a result back to a sound type.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * One Toast is reused so that each new repeat-mode message replaces the text of the same toast.
   */
  private Toast toast = null;
  private int lastSeekPosition = -536870913;
  private int lastPosition = -536870913;

  /**
   * These flags gate both building the matching context menu entries and handling their selection.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  private boolean showShareAction = true;

  /**
   * Flipped on each run of blinkTimer, so the current time text alternates between shown and
   * hidden.
   */
  private boolean blinkOn = false;
  /**
   * Created on the thread that constructs the activity and used to post dialog work from the info
   * callbacks.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
   * leaving the screen.
   */
  private int startRotation = -1;

  /**
   * Registered for the SetRingtoneService result actions between onStart and onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {}
    }
  }

  /**
   * Handles the playlist manager's replies. A load or expansion installs the new playlist, a
   * failed load falls back to expanding from resources, and an expansion error stops the refresh
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service against the
        // old playlist. It is true when the service has no playlist or holds the old one, which
        // lets the new playlist take its place. It stays false while audioService is null, so the
        // call on the service below never runs without a service.
        boolean isPlaylistContained = false;
        if (audioService != null) {
          isPlaylistContained = (audioService.getPlaylist() == null)
              || audioService.getPlaylist().isSameAs(playlist);
        }
        // Modes are read before the swap so the loaded playlist carries the user's current repeat
        // and shuffle settings rather than the ones stored with it.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands the result over through a static field rather than the broadcast
        // intent.
        Playlist loadedPlaylist = Audio307558_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Resyncing before refreshList lets the current index follow the service's track before
          // the rows are drawn.
          resyncAudioPlaylist();
          refreshList();
          // Writes the playlist back so the manager stores it with the modes just applied.
          savePlaylist();
          if (isPlaylistContained) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing was loaded from storage, so the playlist is rebuilt from the resource arrays;
        // the reply arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaylistContained = false;
        if (audioService != null) {
          isPlaylistContained = (audioService.getPlaylist() == null)
              || audioService.getPlaylist().isSameAs(playlist);
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio307558_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          resyncAudioPlaylist();
          refreshList();
          if (isPlaylistContained) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        // Ends the spinner that expandPlaylist started with showRefreshAction.
        hideRefreshAction();
      } else if (!"com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException if the status name matches no PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            // Only a failed expansion stops the spinner; other error states leave it as it is.
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Brings the cache entries of the playlist in line with the files on disk and the playback state.
  final class CacheRefreshTask extends AsyncTask {
    /**
     * Returns whether any cache entry changed, so onPostExecute redraws only when needed. With the
     * audio service bound it also reconciles the playing, streaming and paused marks with the real
     * player; without it, only the saved flags are checked. Nothing happens without both a
     * playlist and a bound cache service.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (playlist != null && cacheService != null) {
        boolean storageAvailable = CachePreferences.isStorageAvailable();
        // This flag holds CachePreferences.isAutoDownloadEnabled and gates starting queued
        // downloads below.
        boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When this playlist is not the one in the service, an empty item is used as current
          // item, and isCurrentItem only counts together with isCurrentPlaylist.
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (cacheService.containsItem(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                // A saved mark is dropped when storage is unavailable or the cached file is gone.
                // For example, while storage is unmounted every saved entry in the list is reset.
                if (cacheItem.saved && !(storageAvailable && cachedFileExists(uri))) {
                  cacheService.setSaved(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading only when auto-download is on, and only for
                // downloadable items that are not live streams.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.downloadItem(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item gets its mark from the live player: STREAMING or PLAYING while
              // playing, PAUSED while paused; a stopped player leaves the mark as it is.
              if (isCurrentPlaylist && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.containsItem(uri) && cacheService.getItem(uri).saved
                  && !(storageAvailable && cachedFileExists(uri))) {
                cacheService.setSaved(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      // Boxed into an Object because the task is a raw AsyncTask.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task does not redraw, so a task stopped in onStop does not touch the list
      // afterwards.
      if (!isCancelled() && changed && recycler != null) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Each tick flips the current-time text between VISIBLE and INVISIBLE; INVISIBLE keeps its
   * layout space, so the row does not shift while blinking.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Updates the seek bar and time text from the service and posts itself again every 1000 ms while
   * the service is playing. Once playback stops, or the service or bar is gone, it stops posting
   * and the chain ends.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int seekPos = audioService.getPosition();
        // A position of -1 shows "0:00" in place of a formatted time.
        if (seekPos != -1) {
          seekBar.setProgress(seekPos);
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText(TimeFormatter.format(seekPos));
          }
        } else {
          seekBar.setProgress(seekPos);
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          // Posting through the seek bar puts the next update on that view's message queue.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Adopts the bound service and reconciles playlists. An empty service gets this playlist, and a
   * service already playing the same playlist lends its own instance, so the activity and the
   * service share one current index and state.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The cast assumes the binder is a ServiceBinder; any other binder type would throw
      // ClassCastException.
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
      serviceBound = true;
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // A service without tracks takes this playlist, with auto-play off so handing it over does
        // not start playback.
        if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(audioServicePlaylist)) {
          playlist = audioServicePlaylist;
          audioService.playerType = 1;
          audioService.setAutoPlay(false);

          AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }
        // A start request deferred until now is carried out on track 0.
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared here; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
      cacheBound = true;
      // Points the cache service at this screen's own cache file, so its entries are kept per
      // screen.
      cacheService.switchCache("Audio307558_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheSyncTask = null;
    }
  };

  /**
   * Builds the share text. A title comes first, then any of artist, album and year in parentheses,
   * joined by ", ". Remote items get their URI appended. With no title, only the URI is used, and
   * with neither the description is empty. For example, the title "Intro", the artist "Band" and
   * the year "2001" give "Intro (Band, 2001)". A non-empty result is wrapped in the listening_to
   * string, while an empty one is returned as an empty string.
   */
  private String describeTrack(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      boolean hasTitle = (title != null) && (title.length() > 0);
      if (!hasTitle) {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          description = item.uri;
        }
      } else {
        description = title;

        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          description = description + " (";
          if (hasArtist) {
            description = description + artist;
            if (hasAlbum) {
              description = description + ", " + album;
            }
            if (hasYear) {
              description = description + ", " + year;
            }
          } else if (hasAlbum) {
            description = description + album;
            if (hasYear) {
              description = description + ", " + year;
            }
          } else if (hasYear) {
            description = description + year;
          }
          description = description + ")";
        }
        if (item.isRemote()) {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + item.uri;
        }
      }
    }
    String summary = description.length() > 0 ? getString(R.string.listening_to, description) : "";
    return summary;
  }

  /**
   * The type (1 ringtone, 2 notification, 3 alarm) is stored as pending and also used as the
   * permission request code. With storage permission already granted, the sound is set at once;
   * otherwise the system asks the user, showing an explanation first when Android advises one. The
   * result is finished in onRequestPermissionsResult, and the pending fields are cleared on every
   * path that ends the request.
   */
  private void requestStoragePermissionAndSet(int type, int trackIndex) {
    pendingPermissionCode = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // True when the user refused before without choosing never to be asked again, so an
      // explanation dialog is shown first.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // showConfirmDialog gives both buttons this one listener, so the button is told
              // apart by which; any button other than OK drops the pending request.
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is read from pendingPermissionCode, which was set above, when
                  // OK is pressed.
                  ActivityCompat.requestPermissions(Audio307558.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    pendingPermissionCode);

                  break;
                default:
                  pendingPermissionCode = -1;
                  pendingTrackIndex = -1;
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionCode = -1;
                  pendingTrackIndex = -1;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
          new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
          type);
      }
    } else {
      // Permission is already held; a type outside 1 to 3 sets nothing but still clears the
      // pending state.
      switch (type) {
        case 1:
          setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to read the stored playlist file; maxAge is passed on in
   * milliseconds, and callers use 86400000 (one day) or 0. The reply arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.action.LOAD", null,
      this, Audio307558_PlaylistManager.class);

    intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
      "Audio307558" + "_playlist.json");

    intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  /**
   * Clears the fetch state at once, then posts the dialog work to handler. Without metadata the
   * title is just the item title; with a song title it becomes the item title, two line breaks and
   * the song title, for example "Radio X", a blank line and "Song". The remaining metadata becomes
   * the status and listener lines of the shoutcast section.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          // The check against StreamMetadata.empty() is by identity, so it only matches that exact
          // instance.
          if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            trackTitle = item.title;
            trackShoutcast = "";
          } else {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
              trackTitle = item.title;
            }
            // A status other than 0 shows as online and 0 as offline.
            trackShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
          }
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service, to the playlist and to shared preferences, where
   * getRepeatMode reads it back. A null or empty message shows no toast, which is what the
   * options-menu choices rely on.
   */
  private void applyRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences settings = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes the change synchronously before the toast appears.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0) && (!message.equals(""))) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * One listener serves both buttons, so it must switch on which; dismissing with back or outside
   * touch goes to onCancel instead.
   */
  private void showConfirmDialog(String prompt,
                                 DialogInterface.OnClickListener onSelect,
                                 DialogInterface.OnCancelListener onCancel) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
        .setPositiveButton(R.string.ok, onSelect)
        .setNegativeButton(R.string.cancel, onSelect)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  /**
   * A null uri gives false; otherwise true unless the uri equals lastBadHtml. For example, with
   * lastBadHtml still null, every non-null uri counts as new.
   */
  private boolean isNewBadHtml(String uri) {
    boolean isNew = false;
    if (uri != null) {
      isNew = !uri.equals(lastBadHtml);
    }
    return isNew;
  }

  /**
   * False without a bound cache service or with an empty uri; otherwise checks the file at the
   * path the cache service reports for that uri.
   */
  private boolean cachedFileExists(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Stores the pending request and, on OK, opens the system screen for this package's
   * write-settings access with request code 50; onActivityResult then goes on to the storage step.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    pendingPermissionCode = type;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                startActivityForResult(intent, 50);
                break;
              default:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Stores the text first, so it is saved even when the title view cannot be found yet.
   */
  private void showStatusText(String statusText) {
    this.statusText = statusText;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Sets the playlist index before reading the item from the adapter at the same position. With an
   * item and a service, it hands the playlist to the service and starts playback by intent with
   * TRACK_INDEX. The same intent binds the service when it is not yet bound.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
      startService(intent);

      // Dropped so the next showStatusText looks the view up again.
      trackTitleView = null;
      if (!serviceBound) {
        // Marked before binding so onStart does not issue a second bind while this one is pending.
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Requires mounted external storage, a valid index and a playlist item that is not a live
   * stream; a ringtone also requires a phone radio. Passing all checks sends the item, the
   * playlist folder and the ringtone type to SetRingtoneService, whose result comes back as a
   * broadcast to SetRingtoneReceiver.
   */
  private void setMediaAs(int trackIndex, int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
          } else if ((!hasCellularService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Any type other than the three RingtoneManager constants throws; setMediaAs only receives those
   * three.
   */
  private String getTypeLabel(int type) {
    String label;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }

  /**
   * Lower-cases the fixed name and appends "_event", giving "soundboard_event".
   */
  private static String getEventName() {
    String eventName = "Soundboard";
    eventName = eventName.toLowerCase() + "_event";
    return eventName;
  }

  /**
   * Publishes a playlist shell through the manager's static slot, then asks the manager to fill it
   * from the four resource arrays and save it afterwards. The reply arrives as PLAYLIST_EXPANDED,
   * or as ERROR with ERROR_EXPANDING, and either one ends the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio307558_PlaylistManager.class);

    // Unlike the inline path in onCreate, no tracks are added here; the builder only carries id,
    // source, modes and owner, and the tracks come from the resource ids in the intent.
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.playlistId = "Audio307558/playlist_790458_617121_307558";
    expander.source = PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio307558_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio307558_track_files);
    intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio307558_track_titles);
    intent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio307558_track_descriptions);
    intent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio307558_track_types);
    intent
        .putExtra(
            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
            "Audio307558" + "_playlist.json");
    intent
        .putExtra(
            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
   * saved by saveListIndex. A pending start request is handled here when the service is already
   * bound.
   */
  private void refreshList() {
    if (recycler != null) {
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio307558));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      int index = 0;

      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        index = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if ((refreshPending) && (playlist != null)) {
        if (audioService != null) {
          boolean isPlaylistContained = playlist.isSameAs(audioService.getPlaylist());
          // Track 0 is started only when the service is stopped, or paused on another playlist; a
          // service paused on this playlist is left alone. refreshPending stays set when no
          // service is bound, so onServiceConnected can handle it later.
          if ((audioService.isStopped()) || ((audioService.isPaused())
                  && (!isPlaylistContained))) {
            playTrackAt(0);
          }
          refreshPending = false;
        }
      }
    }
  }

  /**
   * The stored preference wins, with OFF as the default name. valueOf throws if a stored name
   * matches no RepeatMode constant. The playlist and service fallbacks run only when settings is
   * null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;

    SharedPreferences settings = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Gives ShuffleMode.SEQUENTIAL; expandPlaylist, onCreate and the loaded-playlist handlers copy
   * this value into the playlist.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row in the activity's own preferences for refreshList. When no
   * row is fully visible the layout manager gives -1, which is stored as 0.
   */
  private void saveListIndex() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds this same playlist; the receivers and the
   * previous and next buttons use it to decide whether the service or the local playlist is
   * driven.
   */
  private boolean isPlaylistActive() {
    return (audioService != null) && (playlist != null)
        && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before Android M there is no such access check, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Reports true when there is no TelephonyManager at all; "phone" is the telephony service name.
   */
  private boolean hasCellularService() {
    boolean hasCellularService = true;
    TelephonyManager telephonyService = (TelephonyManager) getSystemService("phone");
    if (telephonyService != null) {
      hasCellularService = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasCellularService;
  }

  /**
   * Shows a progress view in the refresh item, or records the request so onCreateOptionsMenu
   * starts it once the menu exists.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * The playlist is published through the manager's static slot before the service starts, because
   * the SAVE intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.action.SAVE", null, this,
        Audio307558_PlaylistManager.class);

    intent
        .putExtra(
            "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
            "Audio307558" + "_playlist.json");

    Audio307558_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Lines this playlist up with the one in the service. If their contents match, only the playback
   * state is copied. If they are the same playlist with different contents, the service's current
   * track is found in ours: first by the service's index, then by the item itself, then by its
   * URI. A different playlist returns early and leaves the service alone. If the service has none,
   * it simply takes ours.
   */
  private void resyncAudioPlaylist() {
    int trackIndex;
    if ((audioService != null) && (playlist != null)) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        if (!audioServicePlaylist.matches(playlist)) {
          if (audioServicePlaylist.isSameAs(playlist)) {
            trackIndex = audioServicePlaylist.getCurrentIndex();
            // For example, if the service sits at index 3 on "B" but this playlist holds "B" at
            // index 2, index 3 no longer matches, so indexOf gives 2; only an index that passes
            // isValidIndex is applied.
            if ((trackIndex == -1) || (!playlist.isValidIndex(trackIndex)) || (!AudioItem
                .areSame(playlist.getItem(trackIndex), audioService
                    .getCurrentItem()))) {
              AudioItem item = audioService.getCurrentItem();
              if (item != null) {
                trackIndex = playlist.indexOf(item);
                if (trackIndex == -1) {
                  trackIndex = playlist.indexOfUri(item.uri);
                }
              } else {
                trackIndex = -1;
              }
            }
            if (playlist.isValidIndex(trackIndex)) {
              playlist.setCurrentIndex(trackIndex);
            }
          } else {
            // The service is playing another screen's playlist, so it is not taken over.
            return;
          }
        }
        playlist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Stores the in-progress fetch item, the dialog fields and the menu flags; onCreate reads them
   * back under the same keys. The scroll offset is stored only while dialog 2 is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Stops playback when leaving without a rotation change. A rotation from 0 to 1 differs from
   * startRotation and keeps playing, while pausing at the same rotation sends the stop intent. It
   * then saves the list position and clears configChanging.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if ((audioService != null) && (audioService.isPlaying())) {
      Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
      if (display != null) {
        int rotation = display.getRotation();
        if (startRotation == rotation) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      }
    }
    saveListIndex();
    configChanging = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Coming back to an expandable playlist reloads it according to the manager's stored status:
   * expanded playlists are expanded again, and saved ones are loaded if younger than one day.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio307558_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Called only on a configuration change, so setting the flag here keeps onDestroy from stopping
   * playback.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stops playback when the user leaves the screen, for example with the home button, unless this
   * is a configuration change.
   */
  @Override
  protected void onUserLeaveHint() {
    if ((audioService != null) && (!configChanging) && (audioService.isPlaying())) {
      Intent intent = new Intent(audioService.getStopAction(), null, this,
          audioService.getClass());
      startService(intent);
    }
  }

  /**
   * Binds SoundboardService with its start action and registers the audio, ringtone and playlist
   * receivers. Each receiver is guarded by its null field, so a repeated onStart does not register
   * twice; onStop reverses each step.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this,
        SoundboardService.class);
      intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307558.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
   * unbinds the service and unregisters all three receivers. Views and the spinner are dropped so
   * that nothing updates a stopped screen.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if ((playlistExpandable) && (!Audio307558_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * A reported -1 leaves the previous toolbar color.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Play hands the playlist and its current index to the service, with index 0 when there is no
   * playlist. Previous and next go through the service when it holds this playlist; otherwise they
   * move the local index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          shuffleMode = ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatMode = RepeatMode.ONE_TRACK;
            applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = RepeatMode.ALL_TRACKS;
            applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = RepeatMode.OFF;
            applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Negative positions, such as a row no longer in the adapter, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry uses its group id for the action and its item id for the track position;
   * onContextItemSelected reads both back. The ringtone entry appears only on devices with phone
   * service.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneMenuEnabled) && (hasCellularService())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  /**
   * The item id carries the track index and the group id the action. An index of -1 goes straight
   * to the superclass, as does any unknown group.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean status = true;

    int index = item.getItemId();
    if (index != -1) {
      int groupId = item.getGroupId();
      switch (groupId)
      {
        // Resets a track's saved progress: the current track of the service is also rewound in the
        // player, and any other track only has its cache progress set to 0.
        case 18:
          if (audioService != null) {
            boolean found = false;
            if (playlist != null) {
              if ((playlist.isSameAs(audioService.getPlaylist())) &&
                      (playlist.isCurrentIndex(index))) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                audioService.resetPosition();
                found = true;
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(index), 0);
                }
              } else if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
                found = true;
              }
              if (found) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        // Groups 1 to 3 first need write-settings access, then storage permission, before the
        // sound is set.
        case 1:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        // Shares describeTrack's text as plain text through a chooser-free SEND intent.
        case 4:
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem songItem = playlist.getItem(index);
              if (songItem != null) {
                String shareTitle = describeTrack(songItem);
                // Fallback for an item with no title and no uri, for which describeTrack gives an
                // empty text.
                if (shareTitle.length() == 0) {
                  shareTitle = getString(R.string.listening_to,
                          ResourceHelper.getAppName(this, themeIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareTitle);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Opens the progress dialog; onPrepareDialog starts the fetch for pendingItem.
        case 6:
          if (playlist != null) {
            AudioItem songItem = playlist.getItem(index);
            if (songItem != null) {
              songItem.type.isLiveStream();
              pendingItem = songItem;
              showDialog(3);
            }
          }
          break;
        // Downloads with auto-play, either directly through the bound cache service or by a
        // DOWNLOAD intent with AUTOPLAY true when it is not bound.
        case 11:
          if (playlist != null) {
            AudioItem songItem = playlist.getItem(index);
            if ((songItem != null) && (songItem.isDownloadable()) && (!songItem.type.isLiveStream())) {
              if (cacheService != null) {
                cacheService.downloadItem(songItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", songItem.uri);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        // Same as the previous group but with auto-play off.
        case 12:
          if (playlist != null) {
            AudioItem songItem = playlist.getItem(index);
            if ((songItem != null) && (songItem.isDownloadable()) && (!songItem.type.isLiveStream())) {
              if (cacheService != null) {
                cacheService.downloadItem(songItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", songItem.uri);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; there is no intent fallback here.
        case 13:
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem songItem = playlist.getItem(index);
              if (songItem != null) {
                cacheService.cancelDownload(songItem.uri);
              }
            }
          }
          break;
        case 14:
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only on the service's current track of this playlist.
        case 16:
          if ((audioService != null) && (playlist != null) &&
                  (playlist.isSameAs(audioService.getPlaylist())) &&
                  (playlist.isCurrentIndex(index))) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            startService(intent);
          }
          break;
        case 17:
          if ((audioService != null) && (playlist != null) &&
                  (playlist.isSameAs(audioService.getPlaylist())) &&
                  (playlist.isCurrentIndex(index))) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(intent);
          }
          break;
        // Deletes the cached copy, through the bound cache service or by a DELETE intent.
        case 19:
          if (playlist != null) {
            AudioItem songItem = playlist.getItem(index);
            if (songItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(songItem.uri);
              } else {
                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", songItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      status = super.onContextItemSelected(item);
    }
    return status;
  }

  /**
   * The share item is forced into the action bar with its icon, or removed when sharing is off.
   * The refresh item is kept only when needRefresh holds, and a spinner requested before the menu
   * existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.soundboard_list_options_menu, menu);
    if (showShareAction) {
      MenuItem demoMenu = menu.findItem(R.id.share);
      if (demoMenu != null) {
        demoMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (demoMenu != null) {
        demoMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        demoMenu.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(mi, menu, false);
  }

  /**
   * Repeat choices apply only when a playlist exists and show no toast. Refresh saves the scroll
   * position before expanding the playlist again.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      default:
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          applyRepeatMode(RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.shuffle_mode_off:
      case R.id.shuffle_mode_on:
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      case R.id.refresh:
        saveListIndex();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;
      case R.id.share:
        // While the service is active, its now-playing text is used unless it is empty or the
        // no_track string, and a remote item's URI is appended. Otherwise the playlist's current
        // item is described. An empty result falls back to the app name.
        String shareTitle = "";
        if ((audioService != null) && (audioService.isActive())) {
          String trackDescription = audioService.getNowPlayingText();
          if ((trackDescription != null) && (trackDescription.length() > 0)
              && (!trackDescription.equals(getString(R.string.no_track)))) {
            shareTitle = getString(R.string.listening_to, trackDescription);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if ((currentTrack != null) && (currentTrack.isRemote())) {
            if (shareTitle.length() > 0) {
              shareTitle = shareTitle + " ";
            }
            shareTitle = shareTitle + currentTrack.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          shareTitle = describeTrack(
              playlist.getCurrentItem());
        }
        if (shareTitle.length() == 0) {
          shareTitle = getString(R.string.listening_to,
                  ResourceHelper.getAppName(this, themeIndex));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareTitle);
        startActivity(intent);
        consumed = true;
    }
    return (consumed) || (super.onOptionsItemSelected(item));
  }

  /**
   * Checks the repeat submenu entry that matches the stored mode.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    int submenuItemId = -1;
    MenuItem demoMenu = menu.findItem(R.id.repeat_mode);
    if (demoMenu != null) {
      SubMenu submenu = demoMenu.getSubMenu();
      if (submenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            submenuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            submenuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            submenuItemId = R.id.repeat_mode_all;
        }
        demoMenu = submenu.findItem(submenuItemId);
        if (demoMenu != null) {
          demoMenu.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 map back to the sound type. An empty grantResults array, as from an interrupted
   * request, counts as denied. The pending state is cleared whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Code 50 is the write-settings screen. If access is now granted and a request is pending, the
   * storage step follows and clears the pending fields itself; otherwise they are cleared here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
        }
      } else {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Stops playback only when this is not a configuration change and the service is playing, then
   * cancels any info fetch and drops the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if ((audioService != null) && (!configChanging))
    if (audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, this,
          audioService.getClass());
      startService(intent);
    }

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  /**
   * Dialog 2 inflates the info layout and keeps it in trackInfoView; closing it clears
   * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id)
    {
      case 2:

        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                          }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                          } })
                        .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
                  // Removing the dialog makes the next showDialog(3) build a fresh one.
                  removeDialog(3);
                }
          } });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * For dialog 2, fills each section and hides its heading, line and text when the value is empty.
   * For dialog 3, starts the fetch for pendingItem: stream metadata for live streams, embedded
   * tags for assets, or a remote lookup otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the track_has_no_title text.
          if ((trackTitle != null) && (trackTitle.length() > 0)) {
            titleText.setText(trackTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView h_textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // The same show-or-hide pattern repeats below for album, year, shoutcast and description.
        if ((trackArtist == null) || (trackArtist.length() <= 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (h_textView != null) {
            h_textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (h_textView != null) {
            h_textView.setText(trackArtist);
            h_textView.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        h_textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackAlbum == null) || (trackAlbum.length() <= 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (h_textView != null) {
            h_textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (h_textView != null) {
            h_textView.setText(trackAlbum);
            h_textView.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        h_textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackYear == null) || (trackYear.length() <= 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (h_textView != null) {
            h_textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (h_textView != null) {
            h_textView.setText(trackYear);
            h_textView.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        h_textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackShoutcast == null) || (trackShoutcast.length() <= 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (h_textView != null) {
            h_textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (h_textView != null) {
            h_textView.setText(trackShoutcast);
            h_textView.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        h_textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackDescription == null) || (trackDescription.length() <= 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (h_textView != null) {
            h_textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (h_textView != null) {
            h_textView.setText(trackDescription);
            h_textView.setVisibility(View.VISIBLE);
            // Posted so the scroll is applied after the new text is set. trackInfoScrollY comes
            // from the saved state, or is reset to 0 by the fetch callbacks.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
    else
    {
      if (id == 3) {
        AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A stream whose URI equals lastBadHtml skips the fetch and shows the dialog with
            // empty metadata.
            if (isNewBadHtml(item.uri)) {
              final AudioItem streamItem = item;
              pendingItem = item;
              final MetadataCallback callback = new MetadataCallback()
              {
                @Override
                public final void onMetadataLoaded(StreamMetadata metadata) {
                  showTrackInfo(streamItem, metadata);
                }

                @Override
                public final void onMetadataError(String error, int errorCode) {
                  // Both status-page errors record the error text in lastBadHtml.
                  switch (errorCode) {
                    case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                      lastBadHtml = error;
                      break;
                    case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
                      lastBadHtml = error;
                      break;
                  }
                } };
              MetadataFetchTask task = new MetadataFetchTask(callback);
              infoTask = task;
              task.execute(new String[] { item.uri });
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            final AudioItem trackItem = item;
            pendingItem = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
                  @Override
                  public final void onTrackInfo(TrackInfo info) {
                    removeDialog(3);
                    pendingItem = null;

                    trackTitle = trackItem.title;
                    // A null result shows blank artist, album and year rather than stale values.
                    if (info != null) {
                      trackArtist = info.artist;
                      trackAlbum = info.album;
                      trackYear = info.year;
                    } else {
                      trackArtist = "";
                      trackAlbum = "";
                      trackYear = "";
                    }
                    trackShoutcast = "";
                    trackDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    infoTask = null;
                    showDialog(2);
                  } };
            if (trackItem.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
              infoTask = task;
              try {
                String assetPath = trackItem.uri;
                String folderPath = playlist != null ? playlist.folder : null;
                // Assets are opened relative to the playlist folder; for example, folder "sounds"
                // and uri "a.mp3" give "sounds/a.mp3".
                if ((folderPath != null) && (!"".equals(folderPath))) {
                  assetPath = folderPath + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                task.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  final AudioItem assetItem = trackItem;
                  handler.post(new Runnable() {
                        @Override
                        public final void run() {
                          removeDialog(3);
                          pendingItem = null;
                          infoTask = null;

                          trackTitle = assetItem.title;
                          trackArtist = "";
                          trackAlbum = "";
                          trackYear = "";
                          trackShoutcast = "";
                          trackDescription = assetItem.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(2);
                        } });
                  }
              }
            } else {
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
              infoTask = task;
              task.execute(new String[] { trackItem.uri });
            }
          }
        } else {
          // With no pending item, as after a restore without one, the progress dialog is removed
          // and a message is shown.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
                Toast.makeText(Audio307558.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio307558_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return sParentNavHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Restores the saved dialog and menu state, then chooses the playlist source. If the manager is
   * not already loading, an expandable playlist is loaded from storage; otherwise the playlist is
   * built inline from the four resource arrays and shown. If the manager is still loading, for
   * example after a recreation, the broadcast will deliver the result.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio307558_activity_title);

    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    if (themeIndex == -1) {
      themeIndex = ResourceHelper.getThemeColor(this);
    }
    boolean needUpdate = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        needUpdate = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        showStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Cleared on every creation, so no automatic start is carried over.
    refreshPending = false;
    if (!Audio307558_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio307558_track_types,
          R.array.Audio307558_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeMs = 86400000L;
        // Showing or fetching track info uses a maximum age of 0 instead of one day.
        if ((showingTrackInfo) || (needUpdate)) {
          maxAgeMs = 0L;
        }
        loadPlaylist(maxAgeMs);
      } else {
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audio307558/playlist_790458_617121_307558";
        expander = expander.addTracks(this, R.array.Audio307558_track_files,
            R.array.Audio307558_track_titles,
            R.array.Audio307558_track_descriptions,
            R.array.Audio307558_track_types);
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    } else {
      // The expandable flag is recomputed only on a fresh start; after a recreation it comes from
      // the saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio307558_track_types,
            R.array.Audio307558_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio307558_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    {
      WindowManager windowManager = (WindowManager) getSystemService("window");
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
        // Recorded once per creation, so onPause compares against the rotation this instance was
        // built with.
        startRotation = display.getRotation();
      }
    }
  }
}
