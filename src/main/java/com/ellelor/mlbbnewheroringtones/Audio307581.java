/*
 * Shows a list of audio tracks, sends play, pause, stop and step commands to a bound playback
 * service, and lets the user share tracks, view their info or set them as ringtone, notification
 * or alarm sounds. The playlist is built at once from resource arrays or, when expandable, loaded
 * or expanded by the playlist manager, whose broadcasts swap it in and reconcile it with the
 * service's copy. Receivers registered in onStart and removed in onStop carry service state back.
 * Setting a sound needs write-settings access, then storage permission, with the pending fields
 * carrying the request across dialogs and callbacks.
 */
package com.ellelor.mlbbnewheroringtones;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three ways: button clicks arrive through onClick, row taps
 * through onItemClick, and long-press menus through onCreateItemContextMenu. Each row's context
 * menu encodes the action as the group id and the row position as the item id, which
 * onContextItemSelected decodes.
 */
public class Audio307581 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {

  private static boolean firstRun = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * whether the parent can be reached with the "material" argument.
   */
  private static AndromoActivity.ParentChecker sharedActivityHelper =
      new AndromoActivity.ParentChecker();
  /**
   * Starts at -1 as a "not yet resolved" marker; onCreate replaces it with the theme color, and
   * the share code passes it to ResourceHelper.getAppName.
   */
  int colorScheme = -1;

  /**
   * Named preferences file that holds the repeat mode, so the choice persists across launches; the
   * list scroll index goes to getPreferences instead, which is private to this activity.
   */
  private static final String PREFS_FILE = "com.ellelor.mlbbnewheroringtones.SoundBoardActivity";
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the resource arrays describe a playlist that must go through the playlist manager;
   * it decides whether onRestart reloads and onStop saves, and it is kept in the saved state so a
   * recreated activity does not recompute it while the manager is still loading.
   */
  private boolean playlistExpandable;
  private boolean needsAutoSelect;
  /**
   * Null until onCreateOptionsMenu runs, and left null when the refresh item is removed;
   * showRefreshAction and hideRefreshAction check it before touching the action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
   * spinner once the refresh item is found; it is saved with the instance state for the same
   * reason.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; set true whenever the playlist is
   * expandable, and restored from the saved state.
   */
  private boolean needRefreshAction;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, so
   * onDestroy and onUserLeaveHint leave playback running while the activity is recreated; onPause
   * resets it to false before each possible retain.
   */
  private boolean isRetaining;
  private String statusText;
  private Playlist playlist;
  private TextView titleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  /**
   * Set when the binder connects and cleared in onDestroy; every method that sends commands checks
   * it for null, because clicks and broadcasts can arrive before the connection completes.
   */
  private AudioService audioService;
  private boolean audioServiceBound = false;
  /**
   * Marks that bindService was called, even if the connection has not yet arrived; onStop unbinds
   * when either this or audioServiceBound is set, and onStart uses it to avoid binding twice.
   */
  private boolean serviceStarted = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheService audioCacheService;
  private CacheLoader cacheItemDialog;
  private boolean cacheServiceBound;
  private boolean blinkOn = false;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * URL of the last live stream whose metadata fetch failed with status -3 or -1; isNewBadHtml
   * compares against it so the same failing URL is not fetched again. It is written from the
   * metadata callback, and volatile makes that write visible to other threads.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched; it is parcelled into the saved state so that a recreated
   * activity can show the progress dialog again and restart the fetch in onPrepareDialog.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Reused across calls so a new repeat-mode message replaces the text of the toast already on
   * screen instead of queueing another one.
   */
  private Toast toast = null;
  private int toolbarSwatch;
  /**
   * Created with the activity, so its posts run on the thread that built the activity; the
   * track-info code uses it to dismiss and show dialogs after the current callback returns.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Display rotation recorded in onCreate; onPause compares the current rotation against it to
   * tell a rotation from the user leaving.
   */
  private int lastRotation = -1;

  /**
   * These flags gate which context-menu entries are added and which selected actions run; both
   * places check them, so clearing one hides the entry and blocks its handler.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotification = true;
  private boolean canSetAlarm = true;
  private boolean canShare = true;
  private boolean showShareAction = true;

  // Both values are ~0x20000000
  private int unsetFlagA = -536870913;
  private int unsetFlagB = -536870913;

  private static final int MENU_ORDER_DEFAULT = Menu.NONE;
  /**
   * Menu group ids name the action a context-menu entry performs, while the item id carries the
   * row position; values must stay distinct from each other because onContextItemSelected switches
   * on the group alone.
   */
  private static final int MENU_GROUP_RINGTONES = 1;
  private static final int MENU_GROUP_NOTIFICATIONS = 2;
  private static final int MENU_GROUP_ALARMS = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_AUDIO_TRACK_INFO = 6;
  private static final int MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
  private static final int MENU_GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_AUDIO_START = 14;
  private static final int MENU_GROUP_AUDIO_START_PAUSED = 15;
  private static final int MENU_GROUP_AUDIO_PAUSE = 16;
  private static final int MENU_GROUP_AUDIO_STOP = 17;
  private static final int MENU_GROUP_AUDIO_RESET = 18;
  private static final int MENU_GROUP_AUDIO_DELETE = 19;

  /**
   * Ids for the legacy managed dialogs: showDialog creates each once through onCreateDialog and
   * refills it through onPrepareDialog on every show.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * The ringtone, notification and alarm codes serve both as runtime-permission request codes and
   * as the values stored in pendingRequestCode; 50 is kept apart from them so onActivityResult can
   * tell the write-settings screen's result from anything else.
   */
  private static final int REQUEST_CODE_SET_RINGTONE = 1;
  private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
  private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

  /**
   * When the playback service connects, the activity either adopts the service's playlist (if it
   * is the same one and non-empty) or hands its own to an empty service, so both end up working on
   * one Playlist object.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder holds a reference to the service; get() can yield null, which is why the
      // playlist work below checks audioService again.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioServiceBound = true;
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopting the service's instance, rather than keeping ours, makes the current index and
          // playback state the list shows match what the service plays; the adapter is pointed at
          // the same object.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // Player type 1 is the same value this activity sends as the PLAYER_TYPE extra;
            // auto-play is switched off so adopting or handing over a playlist never starts a
            // track by itself.
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no playlist, or an empty one, receives this activity's playlist, so
          // later play commands have tracks to index into.
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        // A pending auto-select waits for the service, because playTrackAt sends nothing while
        // audioService is null; the flag is cleared so it fires once.
        if (needsAutoSelect) {
          playTrackAt(0);
          needsAutoSelect = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceBound = false;
    }
  };

  /**
   * Binds the cache service, which tracks download and playback state per item;
   * onContextItemSelected calls it directly when bound and falls back to start-service intents
   * when not.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // Points the cache service at this activity's own cache file, so cached state from other
      // soundboards is kept separate.
      audioCacheService.switchCache("Audio307581_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheItemDialog = null;
    }
  };

  // Toggles the visibility of the current time label
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipping after each tick makes successive runs alternate between visible and invisible,
        // which produces the blink.
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Pushes the service position into the seek bar and time label, then reposts itself one second
   * later while the service reports playing; once playback stops the loop ends and must be posted
   * again to resume.
   */
  private Runnable updateProgressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 is the service's "no position" value; the label then reads 0:00
          // instead of formatting -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(updateProgressRunnable, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    // Analytics title and type come from the activity title string and the fixed "Soundboard"
    // label; getEventCategory builds its category from the same label.
    return getString(R.string.Audio307581_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker, so every instance answers the same way for the same
    // state.
    return sharedActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
    if (requestCode == REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Both pending values must be set; -1 in either means the request was cancelled in the
        // meantime, so nothing resumes.
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, extras);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();

      // Play always hands the activity's playlist to the service first, so the service starts from
      // this list even if it held another; the start index is the playlist's current index, or 0
      // when there is no playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent serviceIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // Example: a playlist whose current index is 4 sends TRACK_INDEX 4; with playlist null
          // the intent carries 0 together with a null playlist.
          int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", startIndex);
          serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
          startService(serviceIntent);
          getEventCategory();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (viewId == R.id.prev) {
        // When the service is playing this playlist, stepping is done by the service so audio
        // follows; otherwise only the local current index moves and the list is redrawn to show
        // the new selection, with no audio started.
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          // MANUAL tells the playlist the advance came from the user, not from a track ending.
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        String toastMessage;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          toastMessage = getString(R.string.audio_shuffle_is_on);
        } else {
          toastMessage = getString(R.string.audio_shuffle_is_off);
        }

      } else if (viewId == R.id.indicator_repeat) {
        // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
        // storing it and showing the matching message.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
      getEventCategory();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (canSetRingtone && hasPhone()) {
          menu.add(MENU_GROUP_RINGTONES, position, MENU_ORDER_DEFAULT,
              R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
          menu.add(MENU_GROUP_NOTIFICATIONS, position, MENU_ORDER_DEFAULT,
              R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
          menu.add(MENU_GROUP_ALARMS, position, MENU_ORDER_DEFAULT,
              R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
          menu.add(MENU_GROUP_SHARE, position, MENU_ORDER_DEFAULT,
              R.string.audio_context_menu_share);
        }
        // Track info is added for every valid row regardless of the capability flags.
        menu.add(MENU_GROUP_AUDIO_TRACK_INFO, position, MENU_ORDER_DEFAULT, R.string.audio_context_menu_track_info);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio307581_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; a value already set is kept.
    if (colorScheme == -1) {
      colorScheme = ResourceHelper.getThemeColor(this);
    }
    boolean showTrackInfo;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key "LastBad7Html" must stay identical to the one written in onSaveInstanceState, or
      // the failed-URL memory is lost on recreation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a fetch was in progress or the info dialog was open; in that case the playlist
      // is reloaded with a max age of 0 below.
      showTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showTrackInfo = false;
    }

    // Cleared here, so the connection callback and refreshAdapter never auto-play in a fresh
    // activity.
    needsAutoSelect = false;
    // When the manager is already loading (for example across a rotation), no second load is
    // started; its broadcast will deliver the playlist to the receiver.
    if (!Audio307581_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio307581_track_types, R.array.Audio307581_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // Reload immediately when restoring track info, otherwise accept a day-old playlist
        loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This playlistId string is the same one expandPlaylist uses, so both paths build
        // playlists with the same identity.
        expander.playlistId = "Audio307581/playlist_790458_617121_307581";
        Playlist.PlaylistExpander tracks = expander.addTracks(this,
            R.array.Audio307581_track_files,
            R.array.Audio307581_track_titles,
            R.array.Audio307581_track_descriptions,
            R.array.Audio307581_track_types);
        tracks.source = Playlist.PlaylistSource.MANUAL;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();

        // A directly built playlist is ready now, so the adapter is attached without waiting for
        // any broadcast.
        refreshAdapter();
      }
    } else {
      // Without a saved state the flags are recomputed; with one, the restored values stand,
      // because the running load belongs to the previous instance.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio307581_track_types, R.array.Audio307581_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion already running shows the refresh spinner; if the menu does not exist yet,
      // showRefreshAction defers it through startProgressWhenReady.
      if (Audio307581_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front, matching the stream the
    // playback uses.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attach(this, layout);

    // Rotation is recorded once here; onPause relies on it to keep playback going across a
    // rotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find its text
        // and scroll views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and clears the pending item;
        // removeDialog discards the instance so the next showDialog creates and prepares a new
        // one, which is what starts a new fetch.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // findItem can return null; showRefreshAction then records the request again instead of
    // failing.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = false;

    // Item id -1 carries no row, so such items skip the switch and go to the superclass.
    int position = menuItem.getItemId();
    if (position != -1) {
      switch (menuItem.getGroupId()) {
        case MENU_GROUP_RINGTONES:
          if (canSetRingtone) {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, position);
            } else {
              requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
            }
          }
          handled = true;
          break;
        case MENU_GROUP_NOTIFICATIONS:
          if (canSetNotification) {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
            } else {
              requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
            }
          }
          handled = true;
          break;
        case MENU_GROUP_ALARMS:
          if (canSetAlarm) {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(REQUEST_CODE_SET_ALARM_SOUND, position);
            } else {
              requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
            }
          }
          handled = true;
          break;
        case MENU_GROUP_SHARE:
          if (canShare) {
            Intent shareIntent;
            if (playlist != null) {
              AudioItem item = playlist.getItem(position);
              if (item != null) {
                // getListeningToText returns "" for an item with neither title nor uri; the share
                // text then falls back to "listening to" followed by the app name.
                String subjectText = getListeningToText(item);
                if (subjectText.length() == 0) {
                  subjectText = getString(R.string.listening_to,
                      ResourceHelper.getAppName(this, colorScheme));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          handled = true;
          break;
        case MENU_GROUP_AUDIO_TRACK_INFO:
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              item.type.isLiveStream();
              // The item is stored before showDialog because onPrepareDialog reads
              // pendingTrackInfoItem to start the fetch.
              pendingTrackInfoItem = item;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          handled = true;
          break;
        case MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            // Only downloadable items that are not live streams are queued; with the cache service
            // bound the call is direct, otherwise a DOWNLOAD intent with the uri and AUTOPLAY true
            // starts the service.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadItem(item.uri, false, true);
              } else {
                Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", item.uri);
                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                startService(serviceIntent);
              }

              getEventCategory();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;
        case MENU_GROUP_AUDIO_DOWNLOAD:
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadItem(item.uri, false, false);
              } else {
                Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", item.uri);
                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
          handled = true;
          break;
        case MENU_GROUP_AUDIO_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it the action is silently consumed.
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          handled = true;
          break;
        case MENU_GROUP_AUDIO_START:
          playTrackAt(position);
          getEventCategory();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case MENU_GROUP_AUDIO_START_PAUSED:
          playTrackAt(position);
          getEventCategory();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case MENU_GROUP_AUDIO_PAUSE:
          if (audioService != null) {
            if (playlist != null) {
              // Pause and stop act only when the service is playing this playlist and the row is
              // its current track, so a long press on another row cannot stop unrelated audio.
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(serviceIntent);
              }
            }
          }
          handled = true;
          break;
        case MENU_GROUP_AUDIO_STOP:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(serviceIntent);
              }
            }
          }
          handled = true;
          break;
        // Reset rewinds the service only for the current track of the same playlist; for any other
        // row it clears the stored progress in the cache, which needs the cache service. The list
        // is redrawn only when something was changed.
        case MENU_GROUP_AUDIO_RESET: {
          boolean needRefresh = false;
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                audioService.resetPosition();
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(position), 0);
                }
                needRefresh = true;
              } else {
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(position), 0);
                  needRefresh = true;
                }
              }
              if (needRefresh) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }

          handled = true;
          break;
        }
        case MENU_GROUP_AUDIO_DELETE:
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(item.uri);
              } else {
                // Without a bound cache service, deletion is requested by a DELETE intent carrying
                // the item uri.
                Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", item.uri);
                startService(serviceIntent);
              }
            }
          }
          handled = true;
          break;
        default:
          break;
      }
    }

    // Unrecognised groups fall through with handled false and go to the superclass.
    boolean result = handled;
    if (!handled) {
      result = super.onContextItemSelected(menuItem);
    }
    return result;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (audioService != null) {
      if (!isRetaining) {
        if (audioService.isPlaying()) {
          Intent serviceIntent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
    }
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        break;
      case R.id.shuffle_mode_on:
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          // Menu choices pass a null message, so setRepeatMode stores the mode without showing a
          // toast.
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      // The scroll position is saved before expanding so refreshAdapter can scroll back to it when
      // the expanded playlist arrives.
      case R.id.refresh:
        saveListIndex();
        expandPlaylist();
        getEventCategory();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        String subjectText = "";
        // With an active service, the text is "listening to" plus the now-playing title, with the
        // item uri appended for remote items. Example: title "Song" and a remote uri give the
        // formatted "Song" text, a space, then the uri. The placeholder "no track" title is
        // skipped.
        if (audioService != null && audioService.isActive()) {
          String titleText = audioService.getNowPlayingText();
          if (titleText != null && titleText.length() > 0
              && !titleText.equals(getString(R.string.no_track))) {
            subjectText = getString(R.string.listening_to, titleText);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.isRemote()) {
            if (subjectText.length() > 0) {
              subjectText += " ";
            }
            subjectText += item.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          subjectText = getListeningToText(playlist.getCurrentItem());
        }
        if (subjectText.length() == 0) {
          subjectText = getString(R.string.listening_to, ResourceHelper.getAppName(this, colorScheme));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
        startActivity(shareIntent);
        handled = true;
        break;
      default:
        break;
    }
    return handled ? handled : super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    // Stops playback when the activity is paused without a rotation change, then saves the list
    // position and clears isRetaining for the next lifecycle pass.
    super.onPause();

    if (audioService != null) {
      if (audioService.isPlaying()) {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
          int rotation = display.getRotation();
          // Keep playing across a rotation
          if (lastRotation == rotation) {
            Intent serviceIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
      }
    }

    saveListIndex();

    // Reset here so only a retain that happens after this pause, during the same configuration
    // change, can keep playback alive.
    isRetaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Only filled while showingTrackInfo is set and the view exists; a dialog restored after
        // the flag was cleared is left as it was.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              tv.setText(trackInfoTitle);
            } else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading;
          View line;
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the newly set text is laid out; scrolling
              // before layout would have no content height to move into.
              final ScrollView sv =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                sv.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        sv.scrollTo(0, trackInfoScrollY);
                      }
                    });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // Live streams fetch stream metadata unless their URL is the last one that failed, in
        // which case the dialog opens with empty metadata. Other items read tags either from an
        // asset file descriptor or from the remote uri.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrackInfoItem = item;
              MetadataFetchTask.MetadataCallback cb =
                  new MetadataFetchTask.MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(StreamMetadata metadata) {
                      showTrackInfo(item, metadata);
                    }

                    @Override
                    public void onMetadataError(String url, int status) {
                      switch (status) {
                        // Statuses -3 and -1 record the URL as failed, so isNewBadHtml returns
                        // false for it next time and the fetch is skipped.
                        case -3:
                        case -1:
                          lastBadHtml = url;
                          break;
                        default:
                          break;
                      }
                    }
                  };
              MetadataFetchTask metadataTask = new MetadataFetchTask(cb);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            pendingTrackInfoItem = item;
            TrackInfoCallback trackInfoCallback =
                new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo trackInfo) {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    pendingTrackInfoItem = null;

                    trackInfoTitle = item.title;
                    if (trackInfo != null) {
                      trackInfoArtist = trackInfo.artist;
                      trackInfoAlbum = trackInfo.album;
                      trackInfoYear = trackInfo.year;
                    } else {
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                    }
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    trackInfoTask = null;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                };

            // Asset paths are relative to the playlist folder when one is set. Example: folder
            // "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder opens "a.mp3".
            if (item.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
              trackInfoTask = assetTask;
              try {
                String assetPath = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (uiHandler != null) {
                  uiHandler.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                          pendingTrackInfoItem = null;
                          trackInfoTask = null;
                          trackInfoTitle = item.title;
                          trackInfoArtist = "";
                          trackInfoAlbum = "";
                          trackInfoYear = "";
                          trackInfoShoutcast = "";
                          trackInfoDescription = item.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;

                          showDialog(DIALOG_TRACK_INFO);
                        }
                      });
                }
              }
            } else {
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // No pending item, for example after the fetch was cancelled, posts removal of the
          // progress dialog and an error toast.
          if (uiHandler != null) {
            uiHandler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(
                        Audio307581.this, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
                  }
                });
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem rootRepeatModeItem = menu.findItem(R.id.repeat_mode);
    if (rootRepeatModeItem != null) {
      SubMenu modesMenu = rootRepeatModeItem.getSubMenu();
      if (modesMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int modeId;
        switch (repeatMode) {
          case OFF:
          default:
            modeId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
        }
        MenuItem modeItem = modesMenu.findItem(modeId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_CODE_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_CODE_SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status =
          Audio307581_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    isRetaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live view only while the dialog shows; otherwise no
    // value is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound) {
      if (!serviceStarted) {
        serviceStarted = true;
        Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START",
            null, this, SoundboardService.class);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback then syncs
        // playlists.
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio307581_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);

      cacheSyncTask = null;
    }

    // serviceStarted covers a bind that was issued but not yet connected, so that bind is also
    // released.
    if (audioServiceBound || serviceStarted) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      serviceStarted = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleared so setStatusText looks the view up again after the activity restarts.
    titleView = null;

    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int headerTextColor) {
    // A swatch of -1 means no color was extracted, so the previous value is kept.
    if (swatch != -1) {
      toolbarSwatch = swatch;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    if (audioService != null) {
      if (!isRetaining) {
        if (audioService.isPlaying()) {
          Intent serviceIntent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private static String getEventCategory() {
    // Lower-cases the "Soundboard" label and appends "_event", giving "soundboard_event".
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Asks the manager to load the saved JSON playlist; maxAge is in milliseconds, and the outcome
   * arrives as a LOADED or NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.action.LOAD",
        null, this, Audio307581_PlaylistManager.class);
    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307581_playlist.json");
    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(serviceIntent);
  }

  /**
   * Seeds the manager with a playlist that has this activity's id, source and modes but no tracks
   * added, then starts expansion from the resource arrays with saving afterwards. The seed is set
   * before the intent is started; the result arrives as an EXPANDED broadcast.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio307581_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio307581/playlist_790458_617121_307581";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio307581_PlaylistManager.setCurrentPlaylist(expander.build());

    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio307581_track_files);
    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio307581_track_titles);
    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio307581_track_descriptions);
    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio307581_track_types);
    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307581_playlist.json");
    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);

    showRefreshAction();
  }

  /**
   * Hands the current playlist to the manager through its static setter before starting the save,
   * so the service start follows the handover.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.action.SAVE",
        null, this, Audio307581_PlaylistManager.class);
    serviceIntent.putExtra(
        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307581_playlist.json");
    Audio307581_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  /**
   * Example: with the menu built, the refresh item shows the progress layout and the deferred flag
   * clears; before onCreateOptionsMenu, only startProgressWhenReady is set.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItem refreshItem = refreshMenuItem;
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    // The deferred flag is cleared even when there is no menu item, so a stale request cannot
    // start the spinner later.
    if (refreshMenuItem != null) {
      MenuItem refreshItem = refreshMenuItem;
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * True only when the bound service holds a playlist that isSameAs reports equal to this one;
   * receivers and step buttons use it to decide whether the service or the local playlist should
   * act.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = false;

    result = (audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()));

    return result;
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid row, not a live stream,
   * and a phone radio when the type is ringtone; the first failure shows its toast. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the ringtone type.
   */
  private void setItemAsRingtone(
      final int index, final int type) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    } else {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item == null) {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        } else {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
          }
        }
      }
    }
  }

  /**
   * Only the three RingtoneManager types have names; any other value throws
   * IllegalArgumentException, so callers must pass one of them.
   */
  private String getRingtoneTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Moves the playlist's current index first, then reads the item from the adapter; if the adapter
   * has no item there, or the service is not connected, no play command goes out.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        titleView = null;

        // If the connection dropped, the play intent is reused to bind again, and serviceStarted
        // is set so onStop unbinds it.
        if (!audioServiceBound) {
          serviceStarted = true;
          bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Returns true for a non-null URL that differs from the last failed one; null always returns
   * false, so a live item without a uri never starts a metadata fetch.
   */
  private boolean isNewBadHtml(String url) {
    boolean result = false;
    if (url != null) {
      if (!url.equals(lastBadHtml)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Needs the bound cache service and a non-empty name, then checks that the cache's file path
   * exists on disk.
   */
  private boolean isCached(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Attaches a new adapter on first use and otherwise swaps in the current playlist, then scrolls
   * to the saved list index (0 when none was saved). A pending auto-select plays the first track
   * when the service is stopped, or paused on another playlist.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        AudioListAdapter adapter = new AudioListAdapter(this,
            this, this,
            playlist,
            R.layout.audio_list_row_audio307581);
        recyclerView.setAdapter(adapter);
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (needsAutoSelect && playlist != null && audioService != null) {
        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playingSame)) {
          playTrackAt(0);
        }
        needsAutoSelect = false;
      }
    }
  }

  private void saveListIndex() {
    if (layoutManager != null) {
      // -1 means no row is fully visible (for example an empty list), which is stored as 0 so the
      // restore scrolls to the top.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, listIndex);
          // commit writes synchronously, so the index is stored before onPause or the refresh
          // continues.
          editor.commit();
        }
      }
    }
  }

  private void setStatusText(String text) {
    statusText = text;
    // The title view is looked up lazily and cached; onStop and playTrackAt clear the cache so a
    // later call finds it again.
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Applies the mode to the service and playlist when present and stores its enum name in the
   * preferences file; a null or empty message shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Reads the stored enum name, defaulting to OFF when nothing is stored; valueOf throws
   * IllegalArgumentException on an unknown name. The playlist, service and OFF fallbacks are
   * reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = null;

    SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    if (prefs != null) {
      String s = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(s);
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }

    return result;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  // Requesting permissions

  private int pendingRequestCode = -1;
  /**
   * -1 in both fields means no request is pending; every cancel, denial or completion path resets
   * both.
   */
  private int pendingItemIndex = -1;

  /**
   * Stores the request before any asynchronous step, so permission dialogs and callbacks can
   * resume it. With storage already granted, the matching sound is set at once and the pending
   * fields are cleared; otherwise a rationale dialog or the system request follows, ending in
   * onRequestPermissionsResult.
   */
  private void checkStoragePermissionAndSet(final int requestCode, final int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String reason = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  // The stored pendingRequestCode is used, so the grant comes back with the same
                  // code the menu chose.
                  ActivityCompat.requestPermissions(Audio307581.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          };
        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          };
        showPermissionDialog(reason, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      switch (requestCode) {
        case REQUEST_CODE_SET_RINGTONE:
          setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_SET_NOTIFICATION_SOUND:
          setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_SET_ALARM_SOUND:
          setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Below API 23 (M) there is no runtime write-settings grant, so writing is assumed possible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean hasPhone() {
    // Returns true unless the telephony service reports PHONE_TYPE_NONE; a device with no
    // telephony manager at all is treated as having a phone.
    boolean result = true;
    TelephonyManager telManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telManager != null) {
      int phoneType = telManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Stores the request, then explains why write-settings access is needed; confirming opens the
   * system settings screen for this package, whose return arrives in onActivityResult with code
   * 50.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    String reason = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                startActivityForResult(intent,
                    REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
    showPermissionDialog(reason, listener, cancelListener);
  }

  private void showPermissionDialog(String reason,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    // One listener serves both buttons and tells them apart by the which argument, so a negative
    // click and a cancel both clear the pending request.
    alertBuilder.setMessage(reason)
    .setPositiveButton(R.string.ok, okListener)
    .setNegativeButton(R.string.cancel, okListener)
    .setOnCancelListener(cancelListener)
    .create().show();
  }

  // Showing track info for a track that isn't playing

  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              String lineSeparator = System.getProperty("line.separator");

              // Compared by identity with StreamMetadata.empty(), so only that exact object counts
              // as "no metadata".
              if (metadata == null || metadata == StreamMetadata.empty()) {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
              } else {
                String metaTitle = metadata.getSongTitle();
                // Example: item title "Radio" and song title "Song" give "Radio", two line
                // separators, then "Song"; an empty song title leaves "Radio".
                if (metaTitle.length() > 0) {
                  trackInfoTitle = item.title
                      + lineSeparator + lineSeparator + metaTitle;
                } else {
                  trackInfoTitle = item.title;
                }

                // Any status other than 0 is shown as online; the lines below add listener counts,
                // peak, maximum and bitrate, each on its own line.
                String statusString = metadata.status != 0
                  ? getString(R.string.metadata_status_online)
                  : getString(R.string.metadata_status_offline);
                statusString += lineSeparator
                  + getString(R.string.metadata_current_listeners,
                      metadata.currentListeners, metadata.uniqueListeners)
                  + lineSeparator
                  + getString(R.string.metadata_peak_listeners,
                      metadata.peakListeners)
                  + lineSeparator
                  + getString(R.string.metadata_max_listeners,
                      metadata.maxListeners)
                  + lineSeparator
                  + getString(R.string.metadata_bitrate,
                      metadata.bitrate)
                  ;
                trackInfoShoutcast = statusString;
              }

              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";

              trackInfoDescription = item.description;

              trackInfoScrollY = 0;
              showingTrackInfo = true;

              showDialog(DIALOG_TRACK_INFO);

              isNewBadHtml(item.uri);
            }
          });
    }
  }

  /**
   * Builds the share sentence. Example: title "Song" with artist "A" and album "B" gives "Song (A,
   * B)"; a remote item appends a space and its uri. With no title the uri alone is used, and with
   * neither the method returns "".
   */
  private String getListeningToText(AudioItem item) {
    String trackTitle = "";
    String artist = "";
    String album = "";
    String year = "";
    String filename = "";
    if (item != null) {
      trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        artist = item.artist;
        album = item.album;
        year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          String extraInfo = "";
          if (haveArtist) {
            extraInfo += artist;
            // Extra details are joined by ", " in the order artist, album, year, so any missing
            // one is simply left out without a stray comma.
            if (haveAlbum) {
              extraInfo += ", " + album;
            }
            if (haveYear) {
              extraInfo += ", " + year;
            }
          } else if (haveAlbum) {
            extraInfo += album;
            if (haveYear) {
              extraInfo += ", " + year;
            }
          } else if (haveYear) {
            extraInfo += year;
          }
          trackTitle += " (" + extraInfo + ")";
        }
        if (item.isRemote()) {
          filename = item.uri;
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += filename;
        }
      } else {
        filename = item.uri;
        if (filename != null && filename.length() > 0) {
          trackTitle = item.uri;
        } else {
          trackTitle = "";
        }
      }
    }
    return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Runs in the background to bring cached records in line with the playlist and, when a service
   * is present, with what it is playing; it returns true when any record changed so onPostExecute
   * redraws the list. All state is reached through its activity field.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio307581 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean result = false;

      if (activity.playlist == null
        || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
      } else {
        boolean checkCachedFiles = CachePreferences.isStorageAvailable();
        boolean downloadQueuedStreams = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean samePlaylist =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared against, so
          // currentThis stays false for every row.
          AudioItem currentItem = samePlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            // The loop checks for cancellation before each item, so onStop's cancel stops it
            // between items.
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fileName = item.uri;
              boolean currentThis = item.isSameAs(currentItem);
              if (activity.audioCacheService.containsItem(fileName)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getItem(fileName);
                if (cacheItem.saved) {
                  // A record marked saved is cleared when file checking is off, or when the file
                  // is no longer on disk.
                  if (!(checkCachedFiles && activity.isCached(fileName))) {
                    activity.audioCacheService.setSaved(
                        fileName, false);
                    result = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items are downloaded only with auto-download enabled, and only if
                // downloadable and not a live stream.
                if (state == CacheItem.CacheState.QUEUED) {
                  if (downloadQueuedStreams) {
                    if (item.isDownloadable()) {
                      if (!item.type.isLiveStream()) {
                        activity.audioCacheService.downloadItem(
                            item.uri,
                            false,
                            false);
                      }
                    }
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING) {
                  // A record left as playing or streaming for any item other than the service's
                  // current one is set back to STOPPED.
                  if (!samePlaylist
                      || !currentThis) {
                    activity.audioCacheService.setStatus(
                        fileName, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              // The current item's record then mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (samePlaylist && currentThis) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(
                        fileName, CacheItem.CacheState.STREAMING);
                    result = true;
                  } else {
                    activity.audioCacheService.setStatus(
                        fileName, CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(
                      fileName, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the saved-flag check runs, because there is no current item to
          // compare.
          int size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fileName = item.uri;
              if (activity.audioCacheService.containsItem(fileName)) {
                if (activity.audioCacheService.getItem(
                        fileName).saved) {
                  if (!(checkCachedFiles && activity.isCached(fileName))) {
                    activity.audioCacheService.setSaved(
                          fileName, false);
                    result = true;
                  }
                }
              }
            }
          }
        }
      }

      Boolean resultValue = new Boolean(result);
      return resultValue;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // A cancelled task skips the redraw even if its work had changed records.
      if (!isCancelled()) {
        Boolean resultValue = (Boolean) result;
        if (resultValue.booleanValue()) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Receives broadcasts from AudioService

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      boolean samePlaylist = isPlayingThisPlaylist();
      if (!samePlaylist) {
        return;
      }

      // A state change only redraws the list, letting each row show the new playback state.
      if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
        int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The seek position defaults to 0 when the extra is missing, and TimeFormatter turns it
          // into the label text.
          int position = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);

          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }

          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(position));
          }
        }
      } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
        // An error message replaces the track title text.
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  // Receives broadcasts from Audio307581_PlaylistManager

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Decided before the playlist is replaced, because it compares the service's playlist
        // against the old one.
        boolean syncPlaylistToService = false;
        if (audioService != null) {
          Playlist temp = audioService.getPlaylist();
          if (temp == null || temp.isSameAs(playlist)) {
            syncPlaylistToService = true;
          }
        }
        // Read before the swap so the user's stored modes are carried onto the new playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist =
            Audio307581_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          if (audioService != null) {
            if (playlist != null) {
              Playlist audioServicePlaylist = audioService.getPlaylist();
              if (audioServicePlaylist != null) {
                Playlist.prepare();
                // The service holds a different copy of the same playlist, so its current track is
                // located in the new one: the service index is kept if valid and the items agree,
                // else the item is searched, then its uri. Example: index 3 pointing at a
                // different item falls back to indexOf, then indexOfUri.
                if (!audioServicePlaylist.matches((Object) playlist)) {
                  if (audioServicePlaylist.isSameAs(newPlaylist)) {
                    int trackIndex = -1;

                    trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !playlist.isValidIndex(trackIndex) || !AudioItem.areSame(playlist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                      AudioItem currentItem = audioService.getCurrentItem();
                      if (currentItem != null) {
                        trackIndex = playlist.indexOf(currentItem);
                        if (trackIndex == -1) {
                          trackIndex = playlist.indexOfUri(currentItem.uri);
                        }
                      } else {
                        trackIndex = -1;
                      }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                      playlist.setCurrentIndex(trackIndex);
                    }
                    playlist.playbackState = audioService.getPlaybackState();
                  }
                } else {
                  playlist.playbackState = audioService.getPlaybackState();
                }
              }
              // The service gets the new playlist when it had none, already matches, or holds the
              // same playlist; an unrelated playlist in the service is left untouched.
              if (audioServicePlaylist == null || audioServicePlaylist.matches((Object) playlist) || audioServicePlaylist.isSameAs(newPlaylist)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
              }
            }
          }
          refreshAdapter();
          // A loaded playlist is saved again straight away, so the stored copy holds the current
          // modes and index.
          savePlaylist();
          if (syncPlaylistToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No stored playlist could be loaded, so one is expanded from the resource arrays instead.
        expandPlaylist();
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean syncPlaylistToService = false;
        if (audioService != null) {
          Playlist temp = audioService.getPlaylist();
          if (temp == null || temp.isSameAs(playlist)) {
            syncPlaylistToService = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist =
            Audio307581_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          if (audioService != null) {
            if (playlist != null) {
              Playlist audioServicePlaylist = audioService.getPlaylist();
              if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                  if (audioServicePlaylist.isSameAs(newPlaylist)) {
                    int trackIndex = -1;

                    trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !playlist.isValidIndex(trackIndex) || !AudioItem.areSame(playlist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                      AudioItem currentItem = audioService.getCurrentItem();
                      if (currentItem != null) {
                        trackIndex = playlist.indexOf(currentItem);
                        if (trackIndex == -1) {
                          trackIndex = playlist.indexOfUri(currentItem.uri);
                        }
                      } else {
                        trackIndex = -1;
                      }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                      playlist.setCurrentIndex(trackIndex);
                    }
                    playlist.playbackState = audioService.getPlaybackState();
                  }
                } else {
                  playlist.playbackState = audioService.getPlaybackState();
                }
              }
              if (audioServicePlaylist == null || audioServicePlaylist.matches((Object) playlist) || audioServicePlaylist.isSameAs(newPlaylist)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
              }
            }
          }
          refreshAdapter();
          if (syncPlaylistToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        hideRefreshAction();
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.ellelor.mlbbnewheroringtones.Audio307581.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString =
            intent.getStringExtra(
                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status string is turned back into the enum, and valueOf throws on an unknown name;
          // only ERROR_EXPANDING has an effect, stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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
}
