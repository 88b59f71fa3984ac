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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row click and context menu listener, so the adapter built in
 * updateAdapter and the layout's buttons call straight back into the methods below.
 */
public class Audio307565 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // permission request codes
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Codes 1 to 3 do three jobs: they are the context menu group ids for ringtone, notification
     * and alarm, the sound type stored in pendingType, and the request code passed to
     * requestPermissions. setItemAsSound and onRequestPermissionsResult both map each one to its
     * RingtoneManager type, so changing one value means changing all three uses together.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can tell a return from that screen from the storage permission flow, which
     * reports through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // service data
    private boolean serviceBound = false;
    /**
     * Together with serviceBound this keeps onStart from issuing a second bind while one is
     * outstanding. It is set on every bind and cleared only in onStop, alongside serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. It is null until the
     * connection arrives, which is why every use in this class checks it first and quietly does
     * nothing without it.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. When it is null, the download and delete actions fall back to
     * started intents aimed at AudioCacheService, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // views and adapters
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private String statusText;            // last text shown in the title view
    /**
     * Toggled by the blink timer on each run; it holds the visibility that the next run will apply
     * to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position, so it must exist before either of
     * them runs for DIALOG_TRACK_INFO.
     */
    private View trackInfoView;

    // broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered for the ringtone service's result and error actions in onStart and unregistered
     * in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // dialog data
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed showDialog and removeDialog calls. onCreateDialog builds each
     * dialog once, and onPrepareDialog updates it on every show.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the track info dialog should be visible. It is saved in the bundle, so after
     * recreation onCreate knows the dialog is coming back; the dialog's button and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The track* strings are the content of the track info dialog. They are filled before
     * showDialog(DIALOG_TRACK_INFO) and read back in onPrepareDialog, and all of them go through
     * the saved-state bundle so a recreated dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog. It is read from the scroll view at save time and
     * reapplied by a posted scrollTo in onPrepareDialog; new dialogs reset it to 0.
     */
    int trackScrollY;

    // context and options menu choices
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * showShareAction governs the share item in the toolbar menu, while showShareOption governs
     * the per-row share entry in the context menu.
     */
    private boolean showShareAction = true;

    // misc variables
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean sDefaultFlag = true;
    /**
     * Refresh menu item, kept only when refreshNeeded held at menu creation. A null value tells
     * startRefreshAnimation that the menu is not ready yet, so the request is remembered instead.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built directly. It decides whether onRestart reloads, whether onStop saves, and whether the
     * refresh item appears.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found, and it survives recreation through the bundle.
     */
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable when set
     * in onCreate.
     */
    private boolean refreshNeeded;

    // playlist data
    private Playlist playlist;

    // position and duration markers
    private int positionMarker = -536870913;
    private int durationMarker = -536870913;

    // handler used for posting runnables
    private final Handler mainHandler = new Handler();

    // misc variables
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause, which runs earlier in the teardown. It is therefore true only between the retain
     * call and the following onDestroy, the window in which onDestroy leaves playback running.
     */
    private boolean retainingInstance;
    /**
     * Display rotation taken in onCreate; onPause compares the current rotation against it to tell
     * a rotation from leaving the screen.
     */
    private int lastRotation = -1;

    // pending sound operation
    private int pendingType = -1;
    /**
     * pendingType and pendingIndex park a set-sound request across the permission dialogs and the
     * system settings screen. A value of -1 in either means nothing is pending, and every exit
     * path of the flow resets both to -1.
     */
    private int pendingIndex = -1;

    // cache loading and checking
    private CacheLoader pendingCacheLoad;
    /**
     * Cancelled and dropped in onStop; the task's own loop checks isCancelled, so the cancel ends
     * its pass early.
     */
    private CacheStateTask cacheTask;
    /**
     * Item whose track info is being fetched. It is non-null while the progress dialog is up, and
     * it is saved in the bundle so onCreate can tell that a fetch was under way and so
     * onPrepareDialog can restart it.
     */
    AudioItem pendingItem;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and a fixed tag.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();
    /**
     * Reused by setRepeatMode so rapid repeat-mode taps replace the text of one toast instead of
     * queuing several.
     */
    private Toast toast = null;

    // color values used when initializing views
    int themeColor = -1;
    /**
     * Toolbar color from the last swatch callback; a swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;

    // used to handle and retry metadata fetches
    TrackInfoTask trackInfoTask;
    /**
     * Written from the metadata task's error callback, hence volatile. isNewBadHtml compares an
     * item's uri against it, and a match skips the live metadata fetch; it is saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Receives the audio service's state, position and error broadcasts; registered in onStart and
     * unregistered in onStop, so it runs only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts arrive for whatever playlist the service is playing, so anything not
            // about this screen's playlist is dropped before it can move this screen's seek bar or
            // title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                int type = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                // update the list so the correct indicator shows which song is
                // playing
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives the seek bar and, through TimeFormatter, the
                // current time label, so both show the same point in the track.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // The label is found lazily and then cached; onStop does not clear it, unlike
                    // titleView and seekBar.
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
                // An error replaces the title text and is stored in statusText by setTitleText, so
                // the message is restored into the title after recreation.
                String error = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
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

    /**
     * Handles replies from the playlist manager service. The loaded or expanded playlist does not
     * travel in the intent; it is read from the manager's static current playlist, which
     * expandPlaylist and savePlaylist also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced: the service may adopt the new
                // list only if it has none or already holds one equal to this screen's list, so
                // playback started from another playlist is left alone.
                boolean autoPlayReady = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        autoPlayReady = true;
                    }
                }
                // Repeat and shuffle come from this screen's settings and override whatever the
                // stored playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307565_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // loadIntoService may copy the service's current track index and play position
                    // into the new list before updateAdapter redraws the rows, and savePlaylist
                    // then writes the loaded list back through the manager.
                    loadIntoService(playlist);
                    updateAdapter();
                    savePlaylist();
                    // playerTypeId 1 is the same value this class sets everywhere it hands a
                    // playlist to the service, and the same player type sent with the bind intent
                    // in onStart.
                    if (autoPlayReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption rule as the loaded branch. No savePlaylist call follows, because
                // expandPlaylist already sent the SAVE_AFTER_EXPANDING extra.
                boolean autoPlayReady = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        autoPlayReady = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio307565_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadIntoService(playlist);
                    updateAdapter();
                    if (autoPlayReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stopped even when no playlist came back, so the spinner never outlives the
                // expansion request.
                stopRefreshAnimation();
            }
            else if (!"com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum valueOf throws IllegalArgumentException when the status string names no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only a failed expansion needs cleanup here, by stopping the spinner;
                        // other statuses leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection used by onStart and playTrackAt. On connect it reconciles this screen's playlist
     * with the one the service already holds, so rejoining a running service does not reset the
     * playing track.
     */
    private ServiceConnection audioConnection = new ServiceConnection () {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of the binder's serviceRef; the result is checked for null
            // before use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // hand our playlist to the service if it has none, otherwise
            // adopt the service playlist when it matches ours
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, gets this screen's list without
                    // autoplay, so binding alone never starts sound.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else {
                        // When both lists are equal, this screen adopts the service's instance, so
                        // both sides share one object and one current index; the adapter is
                        // pointed at it so the playing row shows.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            final AudioListAdapter adapter = (AudioListAdapter) recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A deferred autoplay request starts track 0 once the service is known, then
                    // clears itself so it fires only once.
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it, and onStop still unbinds the connection through serviceStarting.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file as soon as it connects,
            // before any cache action from this activity can reach it.
            cacheService.switchCache("Audio307565_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending cache load cannot finish without the service, so it is dropped together
            // with the flag.
            pendingCacheLoad = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible and then inverts
     * blinkVisible; it does nothing until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run () {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307565_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307565_activity_title);

        // set up our recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, which lets it skip a full relayout
        // on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet set.
        if (themeColor == -1) {
            themeColor = ResourceHelper.getThemeColor(this);
        }

        boolean restoringGettingTrackInfo = false;

        // Restored before the playlist decision below, because a dialog being restored changes the
        // maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            // restore the track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one in onSaveInstanceState exactly, digit included, or
            // lastBadHtml comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog both count as restoring; either forces a zero
            // maximum age below.
            restoringGettingTrackInfo = pendingItem != null || showingTrackInfo;

            // get text strings and track info data
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or error text back into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Autoplay never carries over from a previous instance.
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is sent; only the flags and spinner are restored in the
        // else branch.
        if (!Audio307565_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307565_track_types,
                            R.array.Audio307565_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean notRestoringDialog = !showingTrackInfo && !restoringGettingTrackInfo;
                // For example, a fresh start passes 86400000 ms, which is 24 hours, as the saved
                // playlist's maximum age, while recreating with the info dialog open or a fetch
                // pending passes 0.
                long refreshDelay = notRestoringDialog ? 86400000L : 0L;
                loadPlaylist(refreshDelay);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays, so the
                // adapter can be filled right away without a round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must equal the storage key in expandPlaylist so both paths describe the same
                // playlist.
                expander.playlistId = "Audio307565/playlist_790458_617121_307565";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio307565_track_files,
                        R.array.Audio307565_track_titles,
                        R.array.Audio307565_track_descriptions, R.array.Audio307565_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh instance the flags were not restored, so they are recomputed; on
            // recreation the values from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio307565_track_types, R.array.Audio307565_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running gets its spinner back; with no menu yet this only sets
            // progressPending for onCreateOptionsMenu.
            if (Audio307565_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set up audio properties
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the ad layout
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // get the device rotation
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Stored so onPause can tell a rotation from other pauses.
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With the share action shown, the toolbar item is forced to always show as an icon;
        // otherwise it is removed from the menu entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded holds; an animation requested before the
        // menu existed is started now that the item is known.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu opens, so the checked repeat entry follows the mode stored in
        // preferences; ONE_TRACK checks the single entry, ALL_TRACKS the all entry and any other
        // mode the off entry.
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(repeatItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // load the playlist if necessary
        if (playlistExpandable) {
            AdManager.refresh();
            // After returning from the background, an EXPANDED status triggers a new expansion,
            // and a SAVED status reloads the saved file with a maximum age of 86400000 ms; other
            // statuses do nothing.
            PlaylistStatus status = Audio307565_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // ping the service and tell it to start if it isn't running
        if (!serviceBound && ! serviceStarting) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type extra travel in the bind intent, and serviceStarting blocks another bind
            // until onStop.
            serviceStarting = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // register the broadcast receiver for this activity
        if (audioReceiver == null) {
            // Each receiver is created and registered once per start and unregistered in onStop,
            // so no callback reaches a stopped activity; the null checks keep a repeated onStart
            // from registering twice.
            IntentFilter audioFilter = new IntentFilter(
                    "com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // The ringtone receiver listens for the set-ringtone service's success and error actions.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The playlist receiver listens for all five manager actions, including PLAYLIST_SAVED,
        // which its handler ignores.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int pressedColor) {
        // -1 means the swatch has no color, so the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop playback unless the screen was rotated
        WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();

        // Playback stops when the screen pauses without a rotation change; a different rotation
        // means the activity is being recreated, so the sound keeps playing into the new instance.
        if (display != null && audioService != null) {
            if (audioService.isPlaying()) {
                int rotation = display.getRotation();
                // For example, turning from rotation 0 to rotation 1 keeps playing, while pressing
                // home at rotation 0 sends the stop action.
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }

        // The list position is saved on every pause so updateAdapter can scroll back to the same
        // row.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding; an expansion already saves when it
            // finishes, through the SAVE_AFTER_EXPANDING extra.
            if (!Audio307565_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache pass is cancelled here because it dereferences the services and playlist from
        // a background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is cleared with serviceBound so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // View references are dropped so they are looked up afresh after the next start;
        // stopRefreshAnimation also clears progressPending.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop playback unless the instance is being retained
        if (audioService != null) {
            // A retained instance means a configuration change, so playback continues into the new
            // activity; otherwise a playing service is sent the stop action.
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }

        // A running fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // release references to data only needed for the UI
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change for onDestroy and onUserLeaveHint.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onUserLeaveHintDummy() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or another task stops playback, unless a configuration change is in
        // progress.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so the rebuilt list scrolls back to the same
                // row.
                saveListIndex();
                expandPlaylist();
                String eventAction = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                // Always answers with the no current track toast.
                Toast.makeText(this, getString(R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String message = "";

                // The share text prefers the service's current track: the listening_to string with
                // its title, then a space and the item's uri if shareable. For example, title
                // Intro and shareable uri song.mp3 give the formatted title followed by a space
                // and song.mp3.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder counts as no title, so only the
                    // uri part may remain.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a service track, the playlist's current item is described instead,
                    // and only when an index is set.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }

                // Falls back to naming the theme, so the shared text is never empty.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, themeColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            // Repeat entries act only when a playlist exists; otherwise result stays false and the
            // item falls through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        // Items not handled here are offered to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate reads a missing key as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save track info data
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The spinner, refresh and expandable flags are saved so onCreate can rebuild the menu
        // state before any broadcast arrives.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        String message = "";

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this screen's playlist to the service first, taking
                        // over from any other playlist, then sends the play action with the
                        // current index.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        // With no playlist the track index is 0.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                        startService(playIntent);
                        String eventAction = getEventName();
                        String eventLabel = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, prev and next go to the service;
                    // otherwise only the local current index moves and the rows are redrawn to
                    // show it.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back
                    // to OFF, showing the new mode through setRepeatMode's toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;
                        case ALL_TRACKS:
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                 int[] grantResults) {
        // The request code is the parked sound type, so each case maps back to its RingtoneManager
        // type; pendingIndex supplies the row.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // always clear pending operation
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indices, such as RecyclerView's no-position value, are ignored.
        if (index >= 0) {
            playTrackAt(index);

            String eventAction = getEventName();
            String eventLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * The row index becomes the menu item id and the action becomes the group id;
     * onContextItemSelected decodes them the same way, so both must change together.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only when hasTelephony reports a phone radio.
                if (showRingtoneOption && hasTelephony()) {
                    menu.add(1, index, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, index, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, index, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, index, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The row index comes back as the item id; an id of -1 is handed to the base class
        // untouched.
        final int index = item.getItemId();
        String message = "";

        if (index == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 pass their group number as the sound type, which equals the
                // matching request code.
                case 1:
                    if (showRingtoneOption) {
                        // Without write-settings access the request is parked and the user is sent
                        // to the system settings screen first; onActivityResult resumes it on
                        // return.
                        if (canWriteSettings()) {
                            setItemAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setItemAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setItemAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                    }
                    break;

                case 4:
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        getString(R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist),
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Group 6 only records the item and opens the progress dialog; onPrepareDialog
                    // starts the actual fetch for pendingItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads go to the bound cache service when it is there; otherwise a DOWNLOAD
                // intent starts the service with the uri and the autoplay flag. Live streams and
                // non-downloadable items are never downloaded.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventDownloadAction = getEventName();
                            String eventDownloadLabel = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as group 11 but with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(index);
                    String eventAction = getEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    String eventManageAction = getEventName();
                    String eventManageLabel = getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so the menu of another row cannot stop unrelated audio.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                // Resets the row's saved progress to 0 in the cache; when the row is the playing
                // track, the service position is reset too. The rows are redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean trackChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            trackChanged = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                trackChanged = true;
                            }
                        }
                        if (trackChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete uses the bound cache service when present, otherwise a DELETE intent with
                // the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the base class result directly and skip the handled flag.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // create the track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                // The dialog's button and cancel listeners both clear showingTrackInfo, so a
                // closed dialog is not reshown after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).
                    setView(trackInfoView).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next request builds a fresh one.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // cancel the track info task if the user cancels the
                            // dialog - either with the back button, or by touching
                            // outside of the dialog
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, including the re-show after recreation, so all content is
        // applied here from fields rather than in onCreateDialog.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView itemTitle = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (itemTitle != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            itemTitle.setText(trackTitle);
                        } else {
                            itemTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    // Each optional section, its heading, divider line and text, is shown only
                    // when its string is non-empty and is hidden with GONE so it takes no space.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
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

                    final View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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

                    final View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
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

                    final View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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

                    final View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackDescription != null &&
                            trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the text has its
                            // full height and the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // restore the saved scroll position
                                        scrollView.scrollTo(0, trackScrollY);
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for pendingItem: live streams use the metadata task, other items
            // one of the track info tasks.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens with empty metadata at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.MetadataCallback callback
                                = new MetadataFetchTask.MetadataCallback() {
                            @Override
                            public final void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onMetadataError(String badHtml, int status) {
                                // Statuses -3 and -1 store the returned text in lastBadHtml; other
                                // statuses store nothing.
                                switch (status) {
                                    case -3:
                                    case -1:
                                        // remember bad html so we know when we can try again
                                        lastBadHtml = badHtml;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // Runs when the task delivers; a null info still opens the dialog, with empty
                    // artist, album and year.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingItem = null;
                            trackTitle = item.title;
                            if (info != null) {
                                trackArtist = info.artist;
                                trackAlbum = info.album;
                                trackYear = info.year;
                            }
                            else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset paths are taken relative to the playlist folder when one is set:
                    // folder sounds and uri a.mp3 give sounds/a.mp3.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run () {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingItem = null;
                                        trackInfoTask = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are fetched by uri.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is removed after this call returns and
                // an error toast is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run () {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio307565.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressPending and
     * replayed from onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * progressPending is always cleared so an old request is not replayed later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Copies the service position into the seek bar and time label and reposts itself every 1000
     * ms while the service is playing; a position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Callers pass one listener for both buttons and tell them apart by the which argument;
     * cancelling the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    // requests loading of the saved playlist
    private void loadPlaylist(long maxAge) {
        // maxAge travels as the MAX_AGE_MILLISECS extra; the outcome reaches
        // PlaylistManagerReceiver as a manager broadcast.
        Intent playlistIntent = new Intent(
                "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.action.LOAD", null, this,
                Audio307565_PlaylistManager.class);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307565_playlist.json");
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(playlistIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * and starts the spinner.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio307565_PlaylistManager.class);
        // The playlist carrying only settings is set as the manager's current playlist before
        // startService, so it is in place when the manager handles the intent; the resource ids in
        // the extras name the arrays to expand from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio307565/playlist_790458_617121_307565";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio307565_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307565_track_files);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307565_track_titles);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307565_track_descriptions);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307565_track_types);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
        "Audio307565_playlist.json");
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * The playlist goes through the manager's static slot rather than the intent; only the file
     * name is sent.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.ellelor.mlbbnewheroringtones.Audio307565.PlaylistManager.action.SAVE", null,
                this, Audio307565_PlaylistManager.class);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307565_playlist.json");
        Audio307565_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track and play
     * position when the service already holds an equivalent list.
     */
    private void loadIntoService(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist simply gets the new one.
                if (serviceList != null) {
                    Playlist.prepare();
                    // matches is tested against the playlist field, isSameAs against newPlaylist;
                    // when the service plays some other playlist, the method returns without
                    // touching it.
                    if (!serviceList.matches(playlist)) {
                        // leave the service alone while it plays another playlist
                        if (!serviceList.isSameAs(newPlaylist)) {
                            return;
                        }
                        // The service list's current index is trusted only if it still points at
                        // the service's current item.
                        int currentIndex = serviceList.getCurrentIndex();
                        // Otherwise the current item is searched in the new list by item, then by
                        // uri. For example, if the service plays b.mp3 and the new list is a, b,
                        // c, index 1 is used.
                        if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) ||
                                !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                int playlistIndex = newPlaylist.indexOf(currentItem);
                                if (playlistIndex == -1) {
                                    playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                                currentIndex = playlistIndex;
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An item that cannot be found leaves -1, which is not applied.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }

                    // The play position is copied so playback resumes where the service left off.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 1;
            }
        }
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the main handler so
     * it runs on the main thread whoever the caller is.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Identity comparison with StreamMetadata.empty() marks the no-metadata case,
                    // in which only the item title is shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // For example, title Radio and stream name Live FM give Radio, two
                            // line separators, then Live FM.
                            trackTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero online field selects the online string.
                        String onlineStr = metadata.status != 0 ? getString(
                                R.string.metadata_status_online) : getString(
                                R.string.metadata_status_offline);

                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each formatted through its own string
                        // resource.
                        trackShoutcast = new StringBuilder()
                                .append(onlineStr).append(lineSep)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)).append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)).append(lineSep)
                                .append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)).append(lineSep)
                                .append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate)).toString();
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-item records with
     * files on disk and with the playback state, returning whether anything changed so
     * onPostExecute can redraw.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Dereferenced without a null check in doInBackground, so it must be set before execute.
         */
        Audio307565 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // With no playlist or no cache service the pass reports no change.
            if (owner.playlist != null && owner.cacheService != null) {
                // Both flags are read once per pass from CachePreferences.
                boolean cachingEnabled = CachePreferences.isStorageAvailable();
                boolean queueingEnabled = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // determine whether to just update the status or download/delete
                    boolean isPlayingPlaylist = owner.playlist.isSameAs(
                            owner.audioService.getPlaylist());

                    // When this playlist is not the service's, an empty item is used so no row
                    // matches as current.
                    AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // check the files one by one
                    int count = owner.playlist.size();
                    // isCancelled is checked before each item so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items that already have a cache record are checked or changed
                            // here.
                            if (owner.cacheService.containsItem(uri)) {
                                // check marked saved, but missing files
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A record marked saved whose file is no longer on disk is reset
                                // to unsaved.
                                if (cacheItem.saved) {
                                    boolean downloaded
                                            = cachingEnabled && owner.cacheService != null &&
                                            uri != null && uri.length() > 0
                                            && (new File(owner.cacheService.getFilePath(uri))
                                            .exists());
                                    if (!downloaded) {
                                        owner.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded when queueing is on, except live
                                // streams and non-downloadable items.
                                if (queueingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // check queue and download files if necessary
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.downloadItem(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // mark as stopped when it is no longer the playing item
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        // A PLAYING or STREAMING record is set to STOPPED once its
                                        // item is no longer the service's current track.
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING, PLAYING
                            // or PAUSED; a service that is neither playing nor paused leaves it as
                            // is.
                            if (isPlayingPlaylist) {
                                if (isCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // just check for files that were saved but have been deleted
                    int count = owner.playlist.size();
                    // Without a bound audio service only the missing-file check runs.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.containsItem(uri)) {
                                // check marked saved, but missing files
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean downloaded
                                            = cachingEnabled && owner.cacheService != null &&
                                            uri != null && uri.length() > 0
                                            && (new File(owner.cacheService.getFilePath(uri))
                                            .exists());
                                    if (!downloaded) {
                                        owner.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task's result is ignored; a changed result redraws every row.
            if (!isCancelled()) {
                if (changed) {
                    // if status changed, refresh the list view
                    if (owner.recyclerView != null) {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Creates the adapter on first use and retargets it afterwards, then scrolls to the row saved
     * by saveListIndex.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio307565));
            }
            else {
                final AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
            // The index is read from the activity's own preferences, default 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // start playback if necessary
            if (autoPlayPending && playlist != null && audioService != null) {
                // Autoplay starts track 0 only while the service is buffering, or paused on
                // another playlist; either way the flag is cleared so it fires once.
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist equals
     * this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    isPlaying = true;
                }
            }
        }
        return isPlaying;
    }

    /**
     * The mode goes to the service and the playlist so playback honours it at once, and to a
     * shared preferences file that getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // set the mode in the service or playlist so its ready for playback
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save in preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the next getRepeatMode call already sees the new value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // The toast shows only when a message is given; menu callers pass null.
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Preferences win, with OFF as the default when nothing is stored; valueOf throws if a stored
     * name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }

        // The playlist, then the service, then OFF are used when no mode came from preferences.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * As written the result is SEQUENTIAL, which expandPlaylist and the playlist receivers copy
     * into the playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row in the activity's own preferences, apart from the repeat
     * mode file.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, when no row is fully visible, is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * The local current index is set first so the adapter and the service see the chosen row; the
     * play intent then starts it by index.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            // set current index to the one the user selected
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter; with no adapter or no item nothing is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is dropped so the next title update looks it up afresh.
            titleView = null;
            // When not yet bound, the play intent doubles as the bind intent, and the connection
            // arrives later.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Treated as present when the TelephonyManager is unavailable; only PHONE_TYPE_NONE gives
     * false, which hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * From API 23 the WRITE_SETTINGS grant is per app and checked with Settings.System.canWrite;
     * before that it is taken as granted.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Parks the request, asks for confirmation, and on the positive button opens the system screen
     * for this package; negative or cancel clears the pending request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * On return from the settings screen, the parked request resumes only if access was granted
     * and both pending values are set; otherwise both are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // set ringtone request from user granting settings permission
            case REQUEST_WRITE_SETTINGS:
                // The result code is not used; canWriteSettings is checked again instead.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setItemAsSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and a ringtone is not being set without telephony; each failure shows its
     * own toast.
     */
    private void setItemAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // On success the item, the playlist folder and the type go to
                            // SetRingtoneService, whose result comes back as a RINGTONE_SET or
                            // ERROR broadcast.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then either asks for storage permission or runs it at once. When
     * permission is asked, the type is the request code so onRequestPermissionsResult can resume
     * it; the pending values are cleared only after an immediate run or a refusal.
     */
    private void setItemAsSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog asks again with pendingType as the request code, and
                // declining clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio307565.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type 1, 2 or 3 maps to the ringtone, notification or alarm type; any other value
            // does nothing.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // clear pending operation
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * Builds the share text for one item: a missing title falls back to the uri with no details.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            result = item.title;
            if (result == null || result.length() <= 0) {
                result = "";
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in parentheses, comma separated, skipping empty ones. For example,
                // title Intro, artist A and album B give Intro (A, B), then a space and the uri if
                // shareable.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one stays empty.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri always gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Always returns soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }
}
