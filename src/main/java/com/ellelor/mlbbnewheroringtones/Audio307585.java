/*
 * Shows a soundboard of audio tracks as a RecyclerView list and drives playback through a bound
 * AudioService, while an AudioCacheService tracks download and play state for each track. The
 * playlist is built straight from resource arrays in onCreate, unless Playlist.isExpandable says
 * otherwise. In that case Audio307585_PlaylistManager loads or expands it, and its broadcasts
 * reach PlaylistManagerReceiver, which replaces the playlist and rebinds the list. Each row's
 * context menu uses its group id to pick the action and its item id to carry the row position; the
 * ringtone actions pass a write-settings check and a storage permission request before
 * SetRingtoneService is started. onStart binds the service and registers receivers, and onStop
 * undoes both.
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
 * Activity that ties the list, the playback service and the cache service together. It receives
 * its own row clicks and context menu requests through the PlaylistAdapter interfaces, and the
 * play, pause, stop, prev, next, shuffle and repeat buttons through onClick.
 */
public class Audio307585 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Key given to every playlist this activity builds, in onCreate and in expandPlaylist, so
     * playlists from both paths carry the same identity.
     */
    private static final String PLAYLIST_ID = "Audio307585/playlist_790458_617121_307585";

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * File the playlist manager loads from and saves to; it is passed with every LOAD, SAVE and
     * EXPAND request.
     */
    private static final String PLAYLIST_FILENAME = "Audio307585_playlist.json";
    /**
     * Passed to the cache service through switchCache when it connects, so download and saved
     * state for these tracks is kept in a file of this activity's own.
     */
    private static final String CACHE_FILENAME = "Audio307585_cache.dat";

    /**
     * SharedPreferences file holding the repeat mode, read by getRepeatMode and written by
     * setRepeatMode.
     */
    private static final String PREFS_FILENAME = "com.ellelor.mlbbnewheroringtones.SoundBoardActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids for showDialog. Both dialogs are built in onCreateDialog and filled or
     * started in onPrepareDialog: the first shows the collected details, the second is the spinner
     * shown while they are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These request codes equal the context menu group ids 1, 2 and 3, so a group id is passed
     * straight on as the request code. setRingtoneWithPermission and onRequestPermissionsResult
     * map the same three numbers to ringtone, notification and alarm.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;

    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;

    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set by audioConnection once bound and cleared in onDestroy; nearly every playback path
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog. It is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text and scroll offset shown in the track info dialog. onSaveInstanceState saves them and
     * onCreate restores them, so an open dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while the fetch dialog is up and is
     * saved in the bundle, so a recreated activity knows a fetch was in progress.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URL by isNewErrorHtml. It is volatile, so a write made on another
     * thread is visible to later readers.
     */
    volatile String lastErrorHtml;

    /**
     * playlistIsExpandable selects the manager-driven playlist path. needsPlaylistRefresh asks the
     * next service connection or bind to start track 0. retainingInstance is true from
     * onRetainCustomNonConfigurationInstance until the next onPause, and while it is set onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean playlistIsExpandable;
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu. It is null until the menu is inflated, and also when the
     * menu was built without a refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a showRefreshAction request made before refreshMenuItem
     * existed. needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheLoader pendingLoader;

    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * setStatusText looks this view up lazily. playTrackAt and onStop clear it, so the next status
     * update goes through findViewById again.
     */
    private TextView trackTitleView;

    private int toolbarColor;

    /**
     * Last status message, saved in the bundle and shown again by onCreate.
     */
    private String statusText;

    /**
     * -1 means the index has not been resolved yet. onCreate fills it from ResourceHelper, and the
     * share actions use it to look up the app name.
     */
    int appIndex = -1;

    /**
     * A ringtone request waiting on a permission or on the write-settings screen: the request code
     * (1, 2 or 3) and the playlist position. -1 in both fields means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtonePosition = -1;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int defaultPosition = -536870913;
    private int defaultDuration = -536870913;

    /**
     * serviceBound follows the ServiceConnection callbacks. serviceStarted stops onStart and
     * playTrackAt from binding a second time before the connection arrives. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Each flag gates both adding the matching context menu entry and acting on it when it is
     * selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share item is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Visibility that blinkRunner applies on its next run; it is flipped on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it binds to the main thread's looper and posted runnables run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate. onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int lastRotation = -1;

    /**
     * True only when the service is connected and plays a playlist with the same content as this
     * one. The receivers and the prev and next buttons use it to ignore state that belongs to
     * another playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the event name by lowercasing the category and adding a suffix, so "Soundboard" gives
     * "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        String eventCategory = "Soundboard";
        return eventCategory.toLowerCase() + "_event";
    }

    // The following helpers do nothing and always return false.
    private static boolean updateSeekBar() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean syncCache() {
        return false;
    }

    private static boolean updatePlaylistIndicators() {
        return false;
    }

    /**
     * True when the cache service is connected, the URL is non-empty and a file exists at the path
     * the cache service gives for that URL. CacheSyncTask uses it to clear saved flags whose files
     * are gone.
     */
    private boolean hasCachedFile(final String url) {
        return audioCacheService != null
                && url != null
                && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * On connection the two playlists are reconciled. An empty service playlist takes this one. A
     * service playlist with the same content replaces this one, so both sides share one instance
     * and its current index. A playlist with different content is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing queued yet, so it is given this playlist with
                // play-on-ready turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(syncCache());
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service's instance is adopted so that the list shows its current track
                    // and later index changes are seen by both sides.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(syncCache());
                    syncCache();

                    // The adapter still points at the old instance and has to be switched as well.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                syncCache();

                // A pending refresh starts the first track now that the service exists, and the
                // flag is then cleared so this happens only once.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it is switched to this activity's cache file
     * before any cache state is read.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache(CACHE_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A loader tied to the lost service is dropped.
            pendingLoader = null;
            syncCache();
        }
    };

    /**
     * Each run flips the current time label between visible and invisible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, writing the position to the seek bar and the
     * time label. It reposts itself only while isPlaying is true, so the loop ends on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // -1 means the service reports no position. The bar is then given -1 and the
                    // label reads 0:00 instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    } else {
                        seekBar.setProgress(currentPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // The next tick runs 1000 ms later through the seek bar. If no repost
                        // happens here, the loop ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    updateSeekBar();
                }
            }
        }
    };

    /**
     * Restores dialog and menu state from the bundle, then chooses how to get the playlist. If the
     * manager is idle and the track arrays are expandable, it asks the manager to load the saved
     * playlist. If they are not expandable, it builds the playlist from the arrays and binds it at
     * once. If the manager is already busy, it only restores the menu flags and waits for the
     * manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307585_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = ResourceHelper.getThemeColor(this);
        }

        boolean showingDialog;

        if (savedInstanceState != null) {
            // These key names must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress and an open info dialog both count as a dialog, which changes
            // the max age passed to the load below.
            showingDialog = gettingTrackInfoItem != null || showingTrackInfo;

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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        needsPlaylistRefresh = false;
        // A load or expand already running in the manager is not started again; its broadcast will
        // deliver the playlist.
        boolean expanderActive = Audio307585_PlaylistManager.isLoadingOrExpanding(this);

        if (!expanderActive) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio307585_track_types, R.array.Audio307585_track_files);
            if (playlistIsExpandable) {
                // Expandable playlists get the refresh menu item.
                needRefreshAction = true;
                long expiryMillis;
                // With no dialog open, the load accepts a saved playlist up to 86400000 ms, one
                // day, old. With a dialog open, it passes a max age of 0 instead.
                if (!showingTrackInfo && !showingDialog) {
                    expiryMillis = 86400000L;
                } else {
                    expiryMillis = 0L;
                }

                loadPlaylistIfStale(expiryMillis);
            } else {
                // Non-expandable path: the playlist comes straight from the four resource arrays,
                // takes the saved repeat mode and is bound to the list now.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio307585_track_files,
                        R.array.Audio307585_track_titles,
                        R.array.Audio307585_track_descriptions,
                        R.array.Audio307585_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                bindPlaylistToList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the value from
            // the bundle is kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio307585_track_types, R.array.Audio307585_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Shows the refresh progress; showRefreshAction defers it until the menu exists.
            if (Audio307585_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentContainer);

        // Records the starting rotation for the comparison in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Applies a repeat mode to the service and to the playlist, then stores the mode's enum name
     * with commit(), which writes synchronously. A non-empty message is shown in the shared toast;
     * the options menu passes null, so a change made there shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 0);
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
     * Starts playback at a list position. It marks the position current in the playlist, gives the
     * playlist to the service with autoplay off and sends the start action with TRACK_INDEX.
     * Nothing is sent when the adapter has no item at that position or the service is not
     * connected. If the binding was lost, the same intent is used to bind again.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            final String action = audioService.getPlayAction();
            final Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
            startService(intent);

            // Makes setStatusText look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A row tap starts that track; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds one row's context menu. The group id selects the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share) and the item id is the row position, which onContextItemSelected reads
     * back. The ringtone entry appears only on devices with a phone radio. Nothing is added for an
     * invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice()) {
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
     * Inflates the options menu, pins or removes the share item, and keeps refresh only when
     * needRefreshAction is set. A refresh progress requested before the menu existed is applied
     * here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionVisible) {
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

    /**
     * Builds the share text for an item: the title, then the non-empty parts of artist, album and
     * year in parentheses, then the URL when hasUrl() is true, all passed through
     * R.string.listening_to. For title "T", artist "Ar" and album "Al" the label is "T (Ar, Al)"
     * followed by a space and the URL. An empty label, as for a null item, is returned as "".
     */
    private String describeTrack(final AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String trackTitle = item.title;
            // With no title the URL is used as the label, or an empty string if there is no URL,
            // and no parentheses are added.
            if (trackTitle == null || trackTitle.length() == 0) {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            } else {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean artistIsSet = itemArtist != null && itemArtist.length() > 0;
                boolean albumIsSet = itemAlbum != null && itemAlbum.length() > 0;
                boolean yearIsSet = itemYear != null && itemYear.length() > 0;
                // Commas go only between parts that are set: album and year alone give "T (Al,
                // Y)", and year alone gives "T (Y)".
                if (artistIsSet || albumIsSet || yearIsSet) {
                    String suffix = trackTitle + " (";
                    if (artistIsSet) {
                        suffix += itemArtist;
                        if (albumIsSet) {
                            String albumTag = itemAlbum;
                            suffix += ", " + albumTag;
                        }
                        if (yearIsSet) {
                            String yearTag = itemYear;
                            suffix += ", " + yearTag;
                        }
                    } else if (albumIsSet) {
                        String albumTag = itemAlbum;
                        suffix += albumTag;
                        if (yearIsSet) {
                            String yearTag = itemYear;
                            suffix += ", " + yearTag;
                        }
                    } else if (yearIsSet) {
                        String yearTag = itemYear;
                        suffix += yearTag;
                    }

                    trackTitle = suffix + ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    String itemUrl = item.uri;
                    trackTitle += itemUrl;
                }
            }

            trackLabel = trackTitle;
        }

        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * If the refresh item exists, it is updated now and the deferral flag is cleared. Otherwise
     * the flag is set so that onCreateOptionsMenu applies the update once the menu is inflated.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Counterpart of showRefreshAction. It always clears the deferral flag, so a later menu
     * inflation does not restart the progress.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Handles the toolbar and overflow actions. Items not handled here, including the shuffle
     * entries, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean actionPerformed = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionPerformed = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so bindPlaylistToList can return to it when
                // the expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                actionPerformed = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    // A null message keeps a change from the menu silent. The repeat indicator
                    // button passes toast text instead.
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);

                    actionPerformed = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);

                    actionPerformed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);

                    actionPerformed = true;
                }
                break;
            }

            case R.id.share: {
                String trackTitle = "";
                // The service's current track is preferred: its title, unless empty or equal to
                // the no_track text, followed by its URL. Otherwise the playlist's current item is
                // described, and if the text is still empty the app name is used.
                if (audioService != null && audioService.isActive()) {
                    String trackTitleString = audioService.getNowPlayingText();
                    if (trackTitleString != null
                            && trackTitleString.length() > 0
                            && !trackTitleString.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitleString);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    trackTitle = describeTrack(currentItem);
                }

                if (trackTitle.length() == 0) {
                    final String appName = ResourceHelper.getAppName(this, appIndex);
                    trackTitle = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                actionPerformed = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                actionPerformed = true;
                break;
            }
        }

        return actionPerformed
                ? true
                : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reads the row position from the item id and dispatches on the group id. For ringtone groups
     * 1 to 3 the write-settings check comes first. If it passes, setRingtoneWithPermission
     * continues; if not, the settings screen is requested and the flow resumes in
     * onActivityResult. Unknown groups, and items whose id is -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean actionPerformed;

        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    break;
                }
                // Shares the describeTrack text for the row, or shows a toast when the item or the
                // playlist is missing.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String trackLabel = describeTrack(item);
                                if (trackLabel.length() == 0) {
                                    final String appName = ResourceHelper.getAppName(this, appIndex);
                                    trackLabel = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and shows the fetch dialog; the fetch itself starts in
                // onPrepareDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();

                            gettingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live item with autoplay. It calls the cache
                // service directly when that service is connected and otherwise sends it a
                // DOWNLOAD intent. Group 12 does the same without autoplay.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            String itemUrl = item.uri;

                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(itemUrl, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", itemUrl);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            String itemUrl = item.uri;

                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(itemUrl, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", itemUrl);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Acts only when the cache service is connected.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start playback at the row.
                case 14: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, and stop in group 17, reach the service only when this row is the track
                // it plays from this playlist.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Resets the row's stored progress to 0, and also resets the service's current
                // track if this row is playing. The list is redrawn only when one of these changes
                // was made.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean actionUpdatedList;
                        boolean isSelected = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (isSelected) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            actionUpdatedList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            actionUpdatedList = true;
                        } else {
                            actionUpdatedList = false;
                        }

                        if (actionUpdatedList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file for the row, either directly or through a DELETE intent
                // to the cache service.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group counts as consumed, even when its checks skipped the action.
            actionPerformed = true;
        } else {
            actionPerformed = super.onContextItemSelected(menuItem);
        }

        return actionPerformed;
    }

    /**
     * Second step of the ringtone flow. It records the pending request, then either carries it out
     * at once if storage write permission is held, or asks for the permission, first showing an
     * explanation when the system says one is due. A request sent to the system returns through
     * onRequestPermissionsResult. Declining or cancelling the explanation dialog clears the
     * pending values.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtonePosition = position;

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio307585.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtonePosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the three RingtoneManager types. Pending state is
            // cleared once the work has been handed off.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSION: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_PERMISSION: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Localized name of a ringtone type, used in error toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Last step of the ringtone flow. It requires mounted external storage, a playlist and an item
     * at the position. Live streams, and ringtones on devices without a phone radio, are refused
     * with a toast. Otherwise SetRingtoneService is started with the item, the playlist folder and
     * the type. An out-of-range position leaves the item null and shows the selection error.
     */
    private void setRingtone(final int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fixed category "Soundboard", the same word getAnalyticsEventName lowercases.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        String category;
        category = "Soundboard";
        return category;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307585_activity_title);
    }

    /**
     * Resumes a ringtone request once storage permission is granted, using the position recorded
     * by setRingtoneWithPermission. An empty grantResults array, which the system delivers for an
     * interrupted request, is treated as a denial. Pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * From API 23 the app needs the user-granted write-settings permission, checked with
     * Settings.System.canWrite; earlier versions always return true.
     */
    private boolean canWriteSettings() {
        boolean oKToStart;
        if (Build.VERSION.SDK_INT >= 23) {
            oKToStart = Settings.System.canWrite(this);
        } else {
            oKToStart = true;
        }

        return oKToStart;
    }

    /**
     * A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE. A missing
     * TelephonyManager is also treated as a phone, so the ringtone entry stays.
     */
    private boolean isPhoneDevice() {
        boolean isPhone;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            isPhone = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. On OK that screen is started with REQUEST_WRITE_SETTINGS and the flow
     * continues in onActivityResult. On the cancel button or a dismissal, the pending request is
     * dropped.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtonePosition = position;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtonePosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers a dismissal that uses neither button.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener dialogListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, so that
     * bindPlaylistToList can scroll back to it. NO_POSITION, as for an empty list or one not yet
     * laid out, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the saved repeat mode name, defaulting to OFF when none is stored, and converts it
     * with valueOf, which throws IllegalArgumentException for a name that is not a RepeatMode
     * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 0);
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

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
     * Starts from SEQUENTIAL and returns it. Callers copy the result into every playlist they
     * build or load.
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
     * Shows the current playlist. The first call creates the adapter, passing this activity as
     * context, click listener and context menu listener; later calls swap the playlist into the
     * existing adapter. It then scrolls to the row saved by saveListIndex. If a refresh is pending
     * and the service is loading, or is paused on another playlist, it starts track 0.
     */
    private void bindPlaylistToList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio307585));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            if (needsPlaylistRefresh
                    && playlist != null
                    && audioService != null) {
                boolean isSelected =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSelected)) {
                    playTrackAt(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with what the service is doing. The activity field must be assigned before execute, because
     * doInBackground reads through it without a null check. The pass returns true when it wrote
     * any cache entry, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio307585 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean result;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {

                // Read once per pass, so every row is judged against the same storage and queue
                // state.
                boolean storageReady = CachePreferences.isStorageAvailable();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSelected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.placeholder() is compared
                    // against each row instead of the service's current item.
                    AudioItem item = isSelected
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int end = activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled on every row, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; (i < end) && !isCancelled(); i += 1) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String listItemUrl = listItem.uri;
                            boolean includeThisItem = listItem.isSameAs(item);

                            if (activity.audioCacheService.containsItem(listItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(listItemUrl);

                                // A saved flag is cleared when storage is not ready or the file is
                                // missing. For example, a deleted file with storage ready makes
                                // hasCachedFile false, so setSaved(url, false) runs and result
                                // becomes true.
                                if (cacheItem.saved && !(storageReady && activity.hasCachedFile(listItemUrl))) {
                                    activity.audioCacheService.setSaved(listItemUrl, false);
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // While downloads are queued, rows in the QUEUED state are sent to
                                // the downloader again. Rows marked PLAYING or STREAMING that are
                                // not the service's current track of this playlist are set to
                                // STOPPED.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isDownloadable()
                                            && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(listItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSelected || !includeThisItem)) {
                                    activity.audioCacheService.setStatus(listItemUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. These writes set result
                            // even when the state was already the same, so the list is redrawn on
                            // every pass during playback.
                            if (isSelected && includeThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(listItemUrl, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(listItemUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(listItemUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service connected, only stale saved flags are corrected.
                    int end = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < end) && !isCancelled(); i += 1) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String listItemUrl = listItem.uri;
                            if (activity.audioCacheService.containsItem(listItemUrl)
                                    && activity.audioCacheService.getItem(listItemUrl).saved
                                    && !(storageReady && activity.hasCachedFile(listItemUrl))) {
                                activity.audioCacheService.setSaved(listItemUrl, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                result = false;
            }

            // Boxed because the task is raw-typed; onPostExecute casts the result back to Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean storageChanged = (Boolean) result;
            if (!isCancelled() && storageChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playback service's broadcasts only while it plays this playlist. A state change
     * redraws the rows, a position change moves the seek bar and the time label, and an error
     * message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(newPosition));
                        }
                    } else {
                        updateSeekBar();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    updateNowPlayingText();
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the manager's results. On LOADED or EXPANDED the manager's current playlist
     * replaces this one, keeps the repeat and shuffle modes, is synced to the service and is bound
     * to the list; LOADED also saves it. NOT_LOADED starts an expansion from the resource arrays.
     * EXPANDED and an ERROR_EXPANDING status both end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, because it compares against the
                // old playlist. A service with no playlist counts as selected. isSelected can be
                // true only when audioService is non-null, which the later setPlaylist call relies
                // on.
                boolean isSelected = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSelected = servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist);
                }

                // Captured before the swap, so the loaded playlist keeps the user's modes.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio307585_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);
                    bindPlaylistToList();
                    savePlaylist();

                    if (isSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    updatePlaylistIndicators();
                    updateSeekBar();
                    syncCache();
                }

            } else if ("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSelected = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSelected = servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio307585_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);
                    bindPlaylistToList();
                    if (isSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    syncCache();
                }
                hideRefreshAction();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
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

    /**
     * Passes every broadcast it receives on to syncCache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            syncCache();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. It first gives the
     * manager an empty playlist that carries this activity's key, modes and owner. It then starts
     * the EXPAND action with the array ids, the file name and a request to save afterwards. The
     * refresh progress stays on until PlaylistManagerReceiver sees EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio307585_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio307585.this);
        builder.playlistId = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio307585_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307585_track_files);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307585_track_titles);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307585_track_descriptions);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307585_track_types);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Publishes the current playlist as the manager's static current playlist and asks the manager
     * to write it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.action.SAVE",
                null, this, Audio307585_PlaylistManager.class);

        saveIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio307585_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given max age in milliseconds. The reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(final long unsavedExpireMillis) {
        Intent loadIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.action.LOAD",
                null, this, Audio307585_PlaylistManager.class);

        loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", unsavedExpireMillis);

        startService(loadIntent);
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looking that
     * view up again if it was cleared.
     */
    private void setStatusText(final String newStatusText) {
        this.statusText = newStatusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the playback position consistent. If the
     * service holds a different instance with the same content, its current index is kept when it
     * still points at the service's current item. Otherwise that item is looked up in newPlaylist,
     * first by identity and then by URL; a service at index 3 whose item now sits at 5 moves
     * newPlaylist to 5. A service playlist with other content is left untouched, and the method
     * returns early.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares with the playlist field, which both callers have already set to
                // newPlaylist.
                boolean isSelectedPlaylist = servicePlaylist.matches(playlist);
                if (!isSelectedPlaylist) {
                    if (servicePlaylist.isSameAs(newPlaylist)) {
                        int currentIndex = servicePlaylist.getCurrentIndex();

                        if (currentIndex == -1
                                || !newPlaylist.isValidIndex(currentIndex)
                                || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = newPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index of -1, from no current item or no match, leaves newPlaylist's
                        // own current index unchanged.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Carries the service's saved index over to the new instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean shouldHandle;

        shouldHandle = false;

        return shouldHandle;
    }

    /**
     * Asks the shared ParentChecker, with the "material" tag, whether the parent can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs on return from the write-settings screen. If the permission is now held and a request
     * is pending, the ringtone flow resumes at the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingRingtonePosition != -1)) {
                        setRingtoneWithPermission(
                                pendingPermissionRequest,
                                pendingRingtonePosition
                        );
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtonePosition = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player buttons. Play, pause and stop are sent to the service as start, pause and
     * stop intents. Prev and next go to the service when it plays this playlist; otherwise they
     * only move this playlist's current index and redraw the rows. The repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 1;

                    final String startAction = audioService.getPlayAction();
                    Intent intent = new Intent(startAction, null, this, audioService.getClass());
                    // Playback resumes from the playlist's current index, or from 0 when there is
                    // no playlist.
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    String prevAction = audioService.getPreviousAction();
                    Intent intent = new Intent(prevAction, null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    String nextAction = audioService.getNextAction();
                    Intent intent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                switch (previousRepeatMode) {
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

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels a
     * running track info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            String stopAction = audioService.getStopAction();
            Intent intent = new Intent(stopAction, null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Stops playback only when the display rotation equals the one recorded in onCreate; a pause
     * with a changed rotation leaves it playing. Also saves the list scroll position and clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets again if a recreation
     * follows.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. The info dialog takes its text from the
     * trackInfo fields and hides the heading, divider and text of each empty section. The fetch
     * dialog starts fetching details for gettingTrackInfoItem: live streams use MetadataTask,
     * assets open a file descriptor for AssetTrackInfoTask, and other items use
     * RemoteTrackInfoTask. Each completed fetch removes the spinner and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Scrolling is posted so it runs after the dialog's views have been laid
                        // out.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL equal to lastErrorHtml skips the fetch, and the info is shown without
                    // metadata.
                    if (isNewErrorHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {
                            @Override
                            public final void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onMetadataError(String errorHtml, int errorCode) {
                                // For error codes -3 and -1 the error text is stored in
                                // lastErrorHtml; other codes leave it unchanged.
                                switch (errorCode) {
                                    case -3:
                                    case -1:
                                        lastErrorHtml = errorHtml;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo details) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            gettingTrackInfoItem = null;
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
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder "f" and
                            // file "a.mp3" give "f/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        gettingTrackInfoItem = null;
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
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the spinner is removed and a toast shown, again posted
                // outside onPrepareDialog.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio307585.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the saved mode; OFF, and any other value,
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedId = R.id.repeat_mode_off;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, returning to the activity refreshes the list. An EXPANDED manager
     * state starts a new expansion, and a SAVED state starts a reload that accepts files up to one
     * day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change. The flag keeps onDestroy and onUserLeaveHint from
     * stopping playback until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, menu and status state under the keys onCreate reads. The info dialog's scroll
     * offset is read from its live view, so the reopened dialog scrolls back to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastErrorHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard playback service unless it is already bound or a bind is under way,
     * then registers the three broadcast receivers. A receiver field is null only while that
     * receiver is unregistered, so repeated onStart calls register each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist that is not yet saved, cancels the cache pass, unbinds the
     * service and unregisters the receivers. It resets every flag and field that onStart checks,
     * so the next start binds and registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio307585_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceStarted is cleared only here, so a bind that has started but not yet
            // connected still blocks a second bind in onStart.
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 is ignored, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTintColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Leaving through home or another app stops playback, except during a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        int layoutResId;
        layoutResId = R.layout.audio_main;

        setContentView(layoutResId);
    }

    /**
     * Builds the two managed dialogs once; their content is set in onPrepareDialog. The info
     * dialog's view is kept in trackInfoView, and both its OK button and its cancel clear
     * showingTrackInfo. Cancelling the spinner cancels the running fetch and removes the dialog,
     * so it is built anew the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            final DialogInterface dialog,
                                            final int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Acts only while a task is running; a cancel after the task has
                                // finished does nothing here.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * True for a non-null URL that differs from lastErrorHtml.
     */
    private boolean isNewErrorHtml(final String url) {
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Takes the metadata result for a live stream. It clears the fetch state at once, then on the
     * handler's thread removes the spinner and fills the info fields. Real metadata puts its title
     * two line separators below the item title, so item "A" with stream title "B" gives "A", a
     * blank line, then "B", and adds a listener summary to the shoutcast section. Null, or
     * TrackMetadata.empty() compared by reference, leaves only the item title.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title;
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title
                                    + newLine + newLine
                                    + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        String onlineStatus;
                        // Any nonzero online value counts as online.
                        if (metadata.status != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        String shoutcast =
                                onlineStatus
                                        + newLine
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }
}
