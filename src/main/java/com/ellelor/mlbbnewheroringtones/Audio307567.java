/*
 * Shows a list of audio tracks in a RecyclerView and controls playback by binding to
 * SoundboardService and sending it play, pause, stop, previous and next intents. The Playlist is
 * built straight from resource arrays, or, when Playlist.isExpandable says so, it comes from
 * Audio307567_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through broadcasts that PlaylistManagerReceiver handles. Context menu actions can set a
 * track as ringtone, notification or alarm sound. They go through a write-settings step and then a
 * storage-permission step, and the chosen action travels between them in pendingRequestType and
 * pendingRequestIndex. Track details are fetched by async tasks into the trackInfo fields, which
 * the two managed dialogs read and which survive recreation through the saved instance state.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them.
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
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player buttons. It also receives row clicks and
 * context menu creation from AudioListAdapter through the two adapter interfaces, which is why
 * refreshList passes this three times to the adapter constructor.
 */
public class Audio307567 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * about reachability with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    /**
     * Kept as a field because saveListIndex reads the first fully visible row through it, and
     * refreshList scrolls back to the stored row through it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list's own Playlist. onServiceConnected may replace it with the service's instance when
     * both describe the same list, so the rows reflect the index and state the service is actually
     * using.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text put into the track title view; it is saved under "StatusText" and shown again in
     * onCreate after recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means the theme colour has not been resolved yet; onCreate fills it once, and it is later
     * passed to ResourceHelper.getAppName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Together with pendingRequestIndex, this remembers which ringtone-type action and which list
     * row were chosen while a permission dialog or the system settings screen is open; -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Volatile, so a value written from the metadata error callback is visible to later
     * isNewErrorHtml reads on any thread; it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastErrorHtml;

    /**
     * True while the track info dialog should be on screen. It is saved across recreation and
     * cleared by the dialog's OK button or by cancelling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its sections, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is restored by a posted scrollTo in
     * onPrepareDialog and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text for DIALOG_TRACK_INFO; an empty or null value hides that
     * section's heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. When it is restored from saved state, onCreate
     * passes a max age of 0 instead of one day to loadPlaylist.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until onServiceConnected unwraps the binder, and set to null again in onDestroy, so
     * callers test it before use.
     */
    private AudioService audioService;

    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the text of the same toast
     * instead of queuing new ones.
     */
    private Toast toast = null;

    /**
     * Flipped on each blinker tick; its value before the flip decides whether the time view is
     * shown or hidden on that tick.
     */
    private boolean trackTitleBlinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * the info-fetch paths use it to move dialog changes out of the current call.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private CacheLoader cacheLoader;

    /**
     * The refresh action item, kept only when refreshNeeded is true, so showRefreshAction can swap
     * a progress view into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a progress spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is true when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Screen rotation captured in onCreate; onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * These flags gate the context menu entries, their actions in onContextItemSelected, and the
     * share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * When true, track 0 starts once the service connects or the list is refreshed, and the flag
     * is then cleared; onCreate sets it to false.
     */
    private boolean refreshOnResume;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
     * onUserLeaveHint can skip stopping playback while the activity is being recreated for a
     * configuration change.
     */
    private boolean retainingInstance;

    /**
     * Set by the connection callback. serviceStartRequested, on the next line, is set as soon as
     * bindService is called, so onStart does not bind twice and onStop still unbinds a connection
     * that has not reported in yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Set by cacheServiceConnection. Download, delete and reset actions call audioCacheService
     * directly when it is non-null; otherwise they start AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Preference file shared by getRepeatMode and setRepeatMode; REPEAT_MODE stores the enum
     * constant's name.
     */
    static final String PREFERENCES_NAME = "com.ellelor.mlbbnewheroringtones.SoundBoardActivity";
    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the permission chain.
     */
    static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Context menu group ids. The item id of each entry carries the list row, so
     * onContextItemSelected picks the action from the group and the track from the id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_OR_MARKET = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_ALT = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These values serve both as request types and as permission request codes, so
     * onRequestPermissionsResult can map the returned code straight to a ringtone type.
     */
    static final int PERMISSION_REQUEST_RINGTONE = 1;
    static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef holds the service; get() unwraps it
            // to the AudioService instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service has no tracks, it takes this list without autoplay.
                // If it holds the same list, this activity adopts the service's instance and gives
                // it to the adapter, so the rows show the live index and state. If it holds a
                // different list, nothing is changed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A track-0 start requested before the service connected is done here, then
                // cleared so it happens once.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at this activity's own cache file, so cached items are
            // tracked per soundboard.
            audioCacheService.switchCache("Audio307567_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Both fields are reset when the cache service goes away.
            cacheLoader = null;
        }
    };

    /**
     * Runs on each BlinkTimer tick: when the flag is true the time view is shown, otherwise it is
     * hidden, and then the flag flips, so two ticks make one visible/hidden cycle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable () {
        @Override
        public void run () {
            if (currentTimeView != null) {
                if (trackTitleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackTitleBlinkOn = !trackTitleBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still set to -1 and
                    // the time text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself one second later only while the service
                    // reports playing, so pausing or stopping ends the loop until something posts
                    // it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
    public String[] getParentClassNamesArray() {
        // Names of the classes this screen may treat as its parent, taken from the
        // activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307567_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio307567_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Resolves the theme colour only once per instance, because -1 is the unset marker.
        if (defaultColor == -1) {
            defaultColor = ResourceHelper.getThemeColor(this);
        }
        
        // Records whether a track info fetch was in progress before recreation; in that case the
        // playlist load below asks for a max age of 0.
        boolean restoredFromPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, or the restored
            // values come back null, false or 0.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredFromPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status message back into the title view right away.
                showStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnResume = false;
        // When the playlist manager is not already loading, this decides between two sources: an
        // expandable playlist is loaded asynchronously from the saved JSON file, and a plain one
        // is built synchronously from the resource arrays.
        if (!Audio307567_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307567_track_types, R.array.Audio307567_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. The age passed is 0 instead when the info dialog was
                // showing or an info fetch was pending.
                long maxAgeMillisecs = ((!showingTrackInfo && !restoredFromPending) ? 86400000L : 0L);
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The playlist id, source, modes and owner class must match what expandPlaylist
                // sets, so that both paths describe the same playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio307567/playlist_790458_617121_307567";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                                              R.array.Audio307567_track_files,
                                              R.array.Audio307567_track_titles,
                                              R.array.Audio307567_track_descriptions,
                                              R.array.Audio307567_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // With a synchronously built list, the adapter can be created or updated right
                // away.
                refreshList();
            }
        } else {
            // The manager is already loading, so no new request is sent. A fresh start recomputes
            // the flags, while a restored instance keeps the values read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307567_track_types, R.array.Audio307567_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is expanding, the refresh spinner is shown, or marked pending when
            // the menu does not exist yet.
            if (Audio307567_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation recorded here is what onPause compares against.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Re-read on each start so that a preference change made elsewhere takes effect when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; the START action and PLAYER_TYPE extra go to
        // SoundboardService, and BIND_AUTO_CREATE creates it if needed.
        if (serviceBound == false && serviceStartRequested == false) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts; it is registered only if no receiver is held from an earlier start.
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

        // Listens for the results of setting a ringtone.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for loaded, not loaded, saved, expanded and error broadcasts from this
        // activity's playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is rechecked on restart. An EXPANDED status starts a new
        // expansion, and a SAVED status reloads from file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio307567_PlaylistManager.readStatus(this);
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
        // Returning from here means a configuration change is recreating the activity; the flag
        // keeps onDestroy from stopping playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a fetch is pending, so a null pendingTrackItem after restore means no
        // fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored trackInfoScrollY is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When sharing is enabled the share item is always placed on the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only when needed, and applies a spinner that was requested before
        // the menu existed.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu on to the base class with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                // The submenu item for the stored repeat mode is checked; OFF and any other value
                // check repeat_mode_off.
                Playlist.RepeatMode mode = getRepeatMode();

                int checkItemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    checkItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem itemToCheck = repeatSubmenu.findItem(checkItemId);
                if (itemToCheck != null) {
                        itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback is stopped when the screen is left at the same rotation it was created with. If
        // the rotation has changed, the pause is taken as part of a rotation and playback
        // continues.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // Remembers the top row so refreshList can scroll back to it.
        saveListIndex();

        // Cleared here so that a later onDestroy not preceded by
        // onRetainCustomNonConfigurationInstance stops playback.
        retainingInstance = false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving it.
        if (playlistExpandable && !Audio307567_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds when bound or when a bind is in flight, then resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears progressPending, since the manager's result broadcast can
        // no longer reach this activity.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A real finish stops any playing track; during a configuration change retainingInstance
        // is true and playback continues.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // The fetch is cancelled and the pending item forgotten, so no result arrives for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by Home or a similar user action stops playback under the same rule as
        // onDestroy.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // -1 means no swatch colour, and an unchanged colour is ignored.
        if (swatchColor != -1 && swatchColor != toolbarColor) {
            toolbarColor = swatchColor;
        }
    }

	/**
	 * Builds the share line for one item. The title is followed by whichever of artist, album and
	 * year are non-empty, in brackets; a remote item's uri is appended. If there is no title, the
	 * uri alone is used and the metadata is skipped. For example, title "Intro", artist "Band",
	 * album "Live" and no year give "Intro (Band, Live)". The result is wrapped in the
	 * listening_to string, or is "" when nothing is known.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isArtist = artist != null && artist.length() > 0;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isYear = year != null && year.length() > 0;
                if (isArtist || isAlbum || isYear) {
                    title += " (";
                    if (isArtist) {
                        title += artist;
                        if (isAlbum) {
                            title += ", " + album;
                        }
                        if (isYear) {
                            title += ", " + year;
                        }
                    } else if (isAlbum) {
                        title += album;
                        if (isYear) {
                            title += ", " + year;
                        }
                    } else if (isYear) {
                        title += year;
					}
					title += ")";
				}
                // A remote item adds its uri after a space, so the shared text carries the source.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // An empty title yields "" instead of a bare listening_to message, so callers can
        // substitute their own fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at the list's current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this same list, the service moves to the previous
                // track; otherwise only the local index moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // The same split as previous: the service advances when it owns this list,
                // otherwise the local playlist advances with reason MANUAL.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
                // and shows a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // This option only shows a toast saying there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll row is stored before the list is rebuilt, so refreshList can return to
            // it.
            saveListIndex();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The repeat submenu items change the mode only when a playlist exists, and pass no toast
        // text.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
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
        // The shared text is built from the service's now-playing text and the remote uri when the
        // service is active. Otherwise it comes from the local current item, and it falls back to
        // the app name.
        case R.id.share:
            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying += getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                String description = buildNowPlayingText(currentItem);
                nowPlaying += description;
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen, the stored action moves on to the
        // storage-permission step if writing is now allowed; otherwise the pending action is
        // dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request type, so a grant resumes the matching ringtone type
        // using the row stored in pendingRequestIndex.
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestIndex, android.media.RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestIndex, android.media.RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending action is cleared after every result, granted or not, including codes passed
        // to the base class.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private boolean canWriteSettings() {
        // Runtime write-settings permission exists from API 23; earlier versions treat it as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when there is no TelephonyManager or when its phone type is anything other than
     * PHONE_TYPE_NONE; the result gates the ringtone menu entry and the ringtone type in
     * setAsRingtone.
     */
    private boolean isNotCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the action, then asks the user to confirm. OK opens the system write-settings screen
     * for this package with WRITE_SETTINGS_PERMISSION_REQUEST; the negative button and cancelling
     * both clear the stored action.
     */
    private void requestWriteSettingsPermission(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // The same listener serves both buttons, so only the positive button continues.
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    break;

                default:
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Stores the action and checks WRITE_EXTERNAL_STORAGE. If it is not granted, the system
     * request is made either after a rationale dialog or directly. If it is granted, the ringtone
     * is set at once and the stored action is cleared.
     */
    private void requestStoragePermission(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        int rc = ContextCompat.checkSelfPermission(Audio307567.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio307567.this, 
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code comes from pendingRequestType, read when the user
                            // confirms, so it must still hold the type set above.
                            ActivityCompat.requestPermissions(Audio307567.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                                              pendingRequestType);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio307567.this, 
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                                  requestType);
            }
        } else {
            // The request type is mapped to the RingtoneManager type; unknown types do nothing.
            switch (requestType) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(requestIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAsRingtone(requestIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                setAsRingtone(requestIndex, android.media.RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * One listener is attached to both buttons, so each caller tells the buttons apart through the
     * which argument.
     */
    private void showConfirmDialog(String message, 
                                   DialogInterface.OnClickListener clickListener, 
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, clickListener)
            .setNegativeButton(R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
        // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            
        // An indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog,
        // but only while a task is running.
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
		}
		return dialog;
	}

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each section (artist, album, year, shoutcast, description) shows its heading, line and
        // text only when its field is non-empty, and hides all three otherwise. The title falls
        // back to track_has_no_title.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is restored in a posted runnable so it is applied
                        // after layout; this happens only in the branch where a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingTrackItem. Live streams
            // use metadata, assets use the file descriptor, and other items use their uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // isNewErrorHtml compares the stream uri with lastErrorHtml; when they are
                    // equal, no request is made and the dialog is filled from empty metadata.
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                onTrackInfoLoaded(item, metadata);
                            }
                            @Override
                            public void onMetadataError(String html, int rc) {
                                // Only codes -3 and -1 store the returned html in lastErrorHtml;
                                // other codes leave it unchanged.
                                switch (rc) {
                                case -3:
                                case -1:
                                    lastErrorHtml = html;
                                    break;
                                default:
                                    break;
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // On a result, the progress dialog is removed, artist, album and year are
                    // taken from details (or left empty when details is null), and the info dialog
                    // is shown at the top.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo details) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingTrackItem = null;
                            
                            trackInfoTitle = item.title;

                            if (details != null) {
                                trackInfoArtist = details.artist;
                                trackInfoAlbum = details.album;
                                trackInfoYear = details.year;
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

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            // The asset path is prefixed with the playlist folder when there is
                            // one; for example, folder "sounds" and uri "a.mp3" open
                            // "sounds/a.mp3".
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String path = fileName;
                            if (folderName != null && ! "".equals(folderName)) {
                                path = folderName + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and a posted
                            // runnable shows the info dialog with only the title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingTrackItem = null;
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
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item the progress dialog is removed in a posted runnable, after
                // this prepare call returns, and a toast reports that no info is available.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            
                            Toast.makeText(Audio307567.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap through the handler so
     * it runs on the handler's thread, whatever thread the callback came from.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * StreamMetadata.empty() is compared by identity, so only that exact instance counts as "no
     * metadata". A non-empty song title is added under the stream title after a blank line, and
     * the shoutcast section gets five lines: online or offline (status 0 is offline), current and
     * unique listeners, peak, maximum and bitrate.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams have no artist, album or year here, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewErrorHtml(String html) {
        // False for null, and false when the text equals the stored lastErrorHtml.
        return html != null && ! html.equals(lastErrorHtml);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so such items go straight to the base class.
        if (itemId != -1) {
            int listNumber = itemId;
            switch(item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // The ringtone-type actions first check write-settings access: with it they go to
                // the storage-permission step, without it they ask for write settings first. The
                // entry is consumed even when the flag is off.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_SHARE_OR_MARKET:
                // Shares the selected row's text built by buildNowPlayingText, falling back to the
                // app name; a missing item or playlist shows a toast instead.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listNumber);
                        if (trackItem != null) {
                            String playingText = buildNowPlayingText(trackItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listNumber);
                    if (trackItem != null) {
                        // Storing the item and showing the progress dialog is enough, because
                        // onPrepareDialog starts the fetch for pendingTrackItem.
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listNumber);
                    // Only downloadable, non-live items are queued. The bound cache service is
                    // called directly; otherwise the DOWNLOAD action is sent with AUTOPLAY true so
                    // the track plays when ready.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(trackItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                            startService(intent);
                        }
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listNumber);
                    // Same as download-and-play, but with autoplay off.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(trackItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(listNumber);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_PLAY_TRACK:
                playTrack(listNumber);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case MENU_GROUP_PLAY_TRACK_ALT:
                playTrack(listNumber);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case MENU_GROUP_PAUSE_TRACK:
                // Pause and stop act only when the service holds this same list and the row is its
                // current track; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameTrack && playlist.isCurrentIndex(listNumber)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameTrack && playlist.isCurrentIndex(listNumber)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case MENU_GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist());
                    // For the current track the playback position is reset as well. The cached
                    // progress is set to 0 whenever the cache service is bound, and the rows are
                    // redrawn after any change.
                    if (isSameTrack && playlist.isCurrentIndex(listNumber)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listNumber), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(listNumber), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                handled = true;
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listNumber);
                    if (trackItem != null) {
                        // The cache service deletes the item directly when bound, otherwise
                        // through a DELETE intent carrying the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

	/**
	 * Sets the list's current index, looks up the row through the adapter, and sends the service a
	 * play intent for that index; without an item or a service nothing is sent.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
            startService(intent);
            
            // Dropping the title view makes the next status update look it up again.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind, and the
            // connection callback will then sync the playlist.
            if (! serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int listNumber, int type) {
        // Requires mounted external storage and a valid row. Live streams are refused, and the
        // ringtone type also needs isNotCellPhone to be true. The item, playlist folder and type
        // go to SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listNumber)) {
                    item = playlist.getItem(listNumber);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (isNotCellPhone() || type != android.media.RingtoneManager.TYPE_RINGTONE) {                        
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

	private String getTypeLabel(int type) {
		String label;
		switch (type) {
		case android.media.RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case android.media.RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types have labels; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Reads the stored mode name, defaulting to OFF's name. valueOf throws for an unknown name. If
	 * preferences are unavailable, the mode comes from the playlist, then from the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			String repeatModeString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Gives SEQUENTIAL, which onCreate, expandPlaylist and PlaylistManagerReceiver copy into the
	 * playlists they build.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name with commit, which
	 * writes synchronously before returning; a non-empty message is shown in the reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			if (statusMessage != null && statusMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(statusMessage);
					toast.show();
				}
			}
		}
	}

    /**
     * Records the text so it survives recreation, and finds the title view lazily because onStop
     * and playTrack set it to null.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view once and caches it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Formats a playback position for the time label through TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences; -1 (no row fully
     * visible) is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    ed.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only given the new playlist afterwards,
            // so the RecyclerView keeps one adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307567));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row stored by saveListIndex, or to the top when none is stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // A requested track-0 start happens only when the service is stopped, or paused on a
            // different list; either way the request is cleared.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingSameList)) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Starts a background expansion. A shell playlist with the shared id, source and modes is
     * placed in the manager's static slot, the intent carries the resource array ids and the JSON
     * file name, and SAVE_AFTER_EXPANDING asks it to save the result. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307567_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio307567/playlist_790458_617121_307567";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio307567_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307567_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307567_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307567_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307567_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307567_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

	/**
	 * Asks the manager to read Audio307567_playlist.json, ignoring a copy older than
	 * maxAgeMillisecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.action.LOAD", null, this, Audio307567_PlaylistManager.class);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307567_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the intent is sent, so the
	 * manager saves this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.action.SAVE", null, this, Audio307567_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307567_playlist.json");
        Audio307567_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and holds a list that isSameAs this one; service
     * controls and broadcasts depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Carries the service's current track and position over to a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the current one, it continues only if that
                // list isSameAs the new one. The service's index is kept if it points at the same
                // item, otherwise the item is searched by identity and then by uri. A resulting
                // index of -1 leaves the new list's index unchanged.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, and the new list
                // then replaces the service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listNumber) {
        // Menu entries are added only for a valid row, each with the row as item id. The ringtone
        // entry also requires isNotCellPhone, and the info entry is always added for a valid row.
        if (playlist != null && playlist.isValidIndex(listNumber)) {
            AudioItem item = playlist.getItem(listNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isNotCellPhone()) {
                menu.add(MENU_GROUP_RINGTONE, listNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, listNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, listNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE_OR_MARKET, listNumber, 0, R.string.audio_context_menu_share);
            }
            menu.add(MENU_GROUP_GET_TRACK_INFO, listNumber, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Without a menu item the request is remembered in progressPending and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another screen's playback does not change these rows.
            if (! isPlaylistActive()) {
                return;
            }
            // A state change redraws all rows so their play states update.
            if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action) == true) {
                intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time label only while a seek bar is
                // set.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				}
			} else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the track title view.
                String message = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // forceBind is computed before the playlist is replaced: it is true when the
                // service has no list or holds the list this screen showed until now.
                boolean forceBind = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307567_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces the current one, takes the stored repeat and
                    // shuffle modes, is synced with the service, shown, and saved again.
                    playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (forceBind) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but no save is requested here because expandPlaylist
                // already asked the manager to save after expanding.
                boolean forceBind = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307567_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (forceBind) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner is removed once the expansion result has been handled.
                hideRefreshAction();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307567.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING has an effect, which is to remove the spinner.
                String statusName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Reconciles cache entries with files on disk and with playback, in the background. The
     * activity field must be set before execute, because doInBackground reads it without a null
     * check.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

        Audio307567 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // exists is false whenever isStorageAvailable returns false, so in that case every
                // saved entry is marked unsaved.
                boolean autoDelete = CachePreferences.isStorageAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds this list, its current item is the one compared
                    // against; otherwise AudioItem.empty() is used.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem trackItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < length && ! isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fileName = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(trackItem);
                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.saved) {
                                    boolean exists = (autoDelete && activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(fileName)).exists());
                                    if (! exists) {
                                        activity.audioCacheService.setSaved(fileName, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued downloadable non-live items are
                                // handed to the cache service without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(playlistItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! samePlaylist || ! isCurrentTrack) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // when paused, and a redraw is requested.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved-file check runs, and no play states
                    // change.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && ! isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fileName = playlistItem.uri;
                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.saved) {
                                    boolean exists = (autoDelete && activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(fileName)).exists());
                                    if (! exists) {
                                        activity.audioCacheService.setSaved(fileName, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is returned boxed so onPostExecute can decide whether to redraw.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object _result) {
            Boolean result = (Boolean)_result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (! isCancelled() && result) {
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
