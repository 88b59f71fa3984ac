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
 * Main sound board player
 */
public class Audio307568 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Holds the track rows; its adapter is an AudioListAdapter created on the first refreshAdapter
     * call and cast back to that type in several handlers, so setting any other adapter type would
     * make those casts throw.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playback
    private AudioService audioService;
    /**
     * The playlist this screen shows. It can be replaced by a playlist manager broadcast, or by
     * the service's own instance when both have the same identity, so code keeping an older
     * reference may be looking at a list that is no longer shown.
     */
    private Playlist playlist;
    /**
     * Read by onServiceConnected and refreshAdapter, which start the first track when it is set
     * and then clear it; onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last error or status line written into the track title view; it is saved and restored across
     * recreation so the message reappears on the new views.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Resource id handed to ResourceHelper.getAppName for the fallback share text; -1 means not
     * yet resolved, and onCreate fills it from ResourceHelper.getThemeColor.
     */
    int defaultSourceId = -1;
    /**
     * Context-menu group of a set-sound request waiting on a permission or settings screen: 1
     * ringtone, 2 notification, 3 alarm, -1 none. The same number is used as the permission
     * request code, which is how onRequestPermissionsResult maps the answer back to a sound type.
     */
    private int pendingGroup = -1;
    /**
     * Playlist position of the track for that pending request, -1 when none; both pending fields
     * are set and cleared together when a request starts, finishes or is declined.
     */
    private int pendingId = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One toast reused for repeat-mode messages, so quick repeated taps replace its text instead
     * of queueing a row of separate toasts.
     */
    private Toast toast = null;
    private int unsetMarkerA = 0xDFFFFFFF;
    private int unsetMarkerB = 0xDFFFFFFF;

    // Service and cache management
    private AudioCacheService cacheService;
    private CacheLoader playlistLoader;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache entries with playback; onStop cancels it so it stops
     * touching the activity's playlist and services after the screen stops.
     */
    private CacheRefreshTask cacheTask;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called; onStart checks both so it never binds twice while a connection is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * True when the track arrays describe a playlist that needs expanding by the manager; it
     * decides whether onCreate builds the list inline or loads it, and whether onRestart and
     * onStop reload and save it.
     */
    private boolean playlistExpandable;

    /**
     * These flags decide which context-menu entries are added and whether their groups are acted
     * on; onCreateItemContextMenu and onContextItemSelected both check them, so clearing one hides
     * the entry and ignores its group.
     */
    private boolean showContextRingtone = true;
    private boolean showContextNotification = true;
    private boolean showContextAlarm = true;
    private boolean showContextShare = true;
    /**
     * Chooses between showing the share action permanently in the toolbar and removing it from the
     * options menu entirely.
     */
    private boolean showShareAction = true;
    private static boolean defaultFlag = true;
    /**
     * Refresh action from the options menu, kept only while needRefresh is set; it is null until
     * the menu is built, which is why showRefreshAction falls back to progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can show it once the item is there; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Each run flips the current-time label between visible and invisible, applying the old
     * blinkVisible before toggling it; since the flag starts false, the first run hides the label
     * and the next shows it. Nothing changes, and the flag is not flipped, while the label is
     * null.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from async
     * callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation apart from the user leaving the screen.
     */
    private int lastRotation = -1;

    // Track info view and dialog
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private View infoView;
    /**
     * True while the info dialog should be on screen; onPrepareDialog fills the dialog only when
     * it is set, and both ways of dismissing the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; saved as a parcelable so a recreated activity knows a
     * fetch was in progress and picks the shorter cache age in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled with interruption by the progress dialog's cancel listener and
     * by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the error page text a stream metadata fetch returned; isNewErrorHtml returns false
     * when a stream URI equals this value, which skips the fetch. volatile so a write made from
     * another thread is seen by the UI thread.
     */
    volatile String lastErrorHtml;

    // Check whether parent activities exist
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Set while the activity is being kept through a configuration change so onDestroy and
     * onUserLeaveHint do not stop playback; onPause clears it again.
     */
    private boolean retainedConfig; // Activity was retained during screen orientation/layout change

    /**
     * Handles playback broadcasts, but only while the service holds a playlist with the same
     * identity as this screen's, so broadcasts about another screen's list are ignored. A state
     * change repaints every row, a position change moves the seek bar and time label, and an error
     * shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int type = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                    // Refresh the RecyclerView
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The same position value drives both the seek bar progress and the
                        // formatted time label; the label is looked up lazily because the field
                        // may still be null at this point.
                        int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }

                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to update
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results from Audio307568_PlaylistManager. A loaded or expanded playlist is taken
     * from the manager's static slot, given the current repeat and shuffle modes, synced into the
     * service and shown; a load that found nothing triggers an expansion, and an expansion error
     * only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the new playlist synced with the current state.
                boolean autoplay = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false);
                // Modes are read before the swap so the loaded list keeps the user's current
                // choices rather than whatever was stored with it.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio307568_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Only the load path saves again; an expansion request already carries
                    // SAVE_AFTER_EXPANDING true.
                    savePlaylist();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Keep the new playlist synced with the current state.
                boolean autoplay = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false);
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio307568_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stops the refresh spinner that expandPlaylist started, whether or not a playlist
                // was available.
                hideRefreshAction();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeStr = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusCodeStr != null) {
                    // valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus name; a missing extra leaves status null and nothing happens.
                    status = PlaylistStatus.valueOf(statusCodeStr);
                }
                if (status != null) {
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
     * Binding callbacks for the playback service. On connect the service instance is taken from
     * the binder's reference and the playlists are reconciled: an empty service adopts this
     * screen's list, a service already holding a list with the same identity lends its instance to
     * this screen so both share index and state, and a service on any other list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef, and the result is cast to
            // AudioService; audioService is checked for null before it is used below.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Attach the current playlist to the service
            if (playlist != null && audioService != null) {
                // Only take over the service's playlist if it has the same ID.
                Playlist serviceList = audioService.getPlaylist();
                // Example: opening the screen with nothing playing finds a null or empty service
                // list, so the service takes this list with autoplay off and nothing starts by
                // itself.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Taking the service's instance instead of pushing ours keeps its current
                    // index and playback state, and pointing the adapter at the same object lets
                    // the rows show what is actually playing.
                    playlist = serviceList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A play request deferred until the binding finished starts the first track now
                // and is then cleared.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; on connect the service is switched to this screen's
     * own cache file name before any cache call is made through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            cacheService.switchCache("Audio307568_cache.dat");
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing, giving one update per second. A pause or stop ends the
     * loop, so it must be posted again to resume updates.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the seek bar still receives that value
                    // and the label is reset to 0:00 rather than formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar uses that view's handler, so the callback
                        // runs on the UI thread where the views may be updated.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Walks the playlist on a background thread and reconciles each track's cache entry: saved
     * flags whose file is gone are cleared, queued downloads start when auto-download is on,
     * entries still shown as playing or streaming but no longer current are stopped, and the
     * service's current track gets its live state. The activity field must be set before execute,
     * and the returned flag tells onPostExecute whether to repaint once.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio307568 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // A saved flag survives only when isStorageAvailable is true and the cached file
                // exists. Example: with storage unavailable, every saved entry is cleared even if
                // its file is present, because the negated condition is then true.
                boolean autoDelete = CachePreferences.isStorageAvailable();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different list, current is an empty item, so
                    // isSameAs compares each track here with that instead of with a track of
                    // another list.
                    AudioItem current = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    AudioItem track;
                    for (int i = 0; i < itemCount; i++) {
                        // Checking cancellation on each track lets onStop's cancel(true) end a
                        // long walk early.
                        if (isCancelled()) {
                            break;
                        }
                        track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(current);

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            // Clears the saved flag when the file cannot be confirmed; example:
                            // saved true, storage available, file missing gives true and not true,
                            // so setSaved(uri, false) runs and a repaint is requested.
                            if (item.saved && !(autoDelete && activity.hasCachedFile(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                needsUpdate = true;
                            }

                            // Start queued downloads, stop entries that are no longer current
                            CacheItem.CacheState state = item.state;
                            // Only QUEUED entries start, and only for downloadable, non-live
                            // tracks; the call uses the same arguments as the context-menu
                            // download whose fallback intent sends AUTOPLAY false.
                            if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(track.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Example: track 3 was streaming and the user then tapped track 5;
                                // track 3 is no longer current, so its cache state becomes STOPPED
                                // and the list is marked for repaint.
                                if (!isSameList || !isCurrent) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }

                        // Runs whether or not the track had a cache entry. Streaming or local
                        // playback chooses STREAMING or PLAYING, a paused service gives PAUSED,
                        // and a stopped service leaves the state untouched.
                        if (isSameList && isCurrent) {
                            // Propagate the current playback state to the cache service.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    needsUpdate = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    needsUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player there is no current track to compare, so only the
                    // saved flags are checked against the files.
                    int itemCount = activity.playlist.size();
                    AudioItem track;
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        if (activity.cacheService.containsItem(uri)
                                && activity.cacheService.getItem(uri).saved
                                && !(autoDelete && activity.hasCachedFile(uri))) {
                            activity.cacheService.setSaved(uri, false);
                            needsUpdate = true;
                        }
                    }
                }
            }

            // Returned boxed because this raw AsyncTask passes its result as Object to
            // onPostExecute.
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean needsUpdate = (Boolean) result;
            // No repaint once the task is cancelled, since the activity may already be stopped.
            if (isCancelled()) {
                return;
            }

            if (needsUpdate && activity.recyclerView != null) {
                // The adapter picks up the cache changes made by this task.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio307568_activity_title);
	}

    /**
     * Reports the parent as reachable only when themeChecker finds the material parent theme for
     * this activity.
     */
    @Override
    protected boolean isParentReachable() {
        // Check for parent themes
        if (!themeChecker.isReachable(this, "material")) {
            return false;
        }
        return true;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Leaving the app through Home or a similar user action stops current playback, unless the
     * activity is being kept for a configuration change. The stop is sent as a start-service
     * intent with the service's stop action, the same route the stop button uses.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && (!retainedConfig && audioService.isPlaying())) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorLightText) {
        // -1 means the swatch had no colour, in which case the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Sets up the list, restores saved UI state, then obtains the playlist in one of three ways:
     * while a manager job is already running only flags and spinner are restored and the result
     * arrives by broadcast; for expandable arrays a saved copy is requested from the manager;
     * otherwise the list is built here from the resource arrays and shown at once.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307568_activity_title);

        boolean getInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on content, which lets RecyclerView skip relayout of itself
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultSourceId is an instance field starting at -1, so this lookup runs on each
        // creation of the activity.
        if (defaultSourceId == -1) {
            defaultSourceId = ResourceHelper.getThemeColor(this);
        }

        // Restore state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key must match the one written in onSaveInstanceState; a mismatched key
            // restores null, false or 0 instead of the saved value.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either an unfinished fetch or an open info dialog counts as needing info, which
            // selects the zero maximum age for the playlist load below.
            getInfo = pendingItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved message back into the title view restores what the user saw before
            // recreation.
            if (statusText != null) {
                showStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // Skipped while the manager reports it is loading for this screen; the loaded list then
        // arrives through PlaylistManagerReceiver.
        if (!Audio307568_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307568_track_types, R.array.Audio307568_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh launch has neither flag, so maxAgeMillis is 86400000 ms, one
                // day; restoring an open info dialog or a running fetch passes 0 instead.
                long maxAgeMillis = !showingTrackInfo && !getInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same playlist id, source, modes and owner class that expandPlaylist gives
                // its list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio307568/playlist_790458_617121_307568";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio307568_track_files,
                        R.array.Audio307568_track_titles,
                        R.array.Audio307568_track_descriptions,
                        R.array.Audio307568_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = currentRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability and the refresh flag; after recreation
            // the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307568_track_types, R.array.Audio307568_track_files);
                needRefresh = playlistExpandable;
            }
            // If it's expanding, show the progress indicator
            if (Audio307568_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, which is the
        // stream the sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
	}

    /**
     * Stops playback when the activity is really going away rather than being recreated, cancels a
     * pending info fetch with interruption, and drops the service reference so later callbacks see
     * no service.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();

        if (audioService != null && (!retainedConfig && audioService.isPlaying())) {
            // Stop player when the activity is closing (unless retained for a configuration change)
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // Cancel any pending async tasks
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
	}

    
    /**
     * Playback stops on pause unless the display rotation differs from the one recorded in
     * onCreate, which is taken as a configuration change. Example: created at ROTATION_0 and
     * paused at ROTATION_90 keeps playing; paused at ROTATION_0 sends stop. A null display sends
     * nothing.
     */
    @Override
	protected void onPause() {
		super.onPause();

        // Stop playback unless the pause was caused by a rotation
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        //Store which item is at the top of the list
        saveListIndex();

        // Cleared after each pause, so the retained flag only lasts from
        // onRetainCustomNonConfigurationInstance to the next pause.
        retainedConfig = false;
	}


    /**
     * Stores the first fully visible row in the activity's private preferences under listIndex for
     * refreshAdapter; NO_POSITION, for example on an empty list, is stored as 0. commit writes
     * synchronously on the calling thread.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the repeat submenu entry matching the stored repeat mode; OFF and any unlisted value
     * keep the default repeat_mode_off entry.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        int resId = R.id.repeat_mode_off;
        MenuItem subject = menu.findItem(R.id.repeat_mode);
        if (subject != null) {
            SubMenu submenu = subject.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                
                subject = submenu.findItem(resId);
                if (subject != null) {
                    subject.setChecked(true);
                }
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}

    // Display the up navigation and additional overflow menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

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

        // The refresh item is kept only for expandable playlists; a spinner that was requested
        // before the menu existed is applied here now that the item is available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles toolbar actions; items that do nothing here leave result false so the base class
     * gets a chance to handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            
            case R.id.refresh:
                // The list position is saved before expanding so refreshAdapter can scroll back to
                // it when the expanded list arrives.
                saveListIndex();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Repeat items need a playlist; without one result stays false and the item goes to
            // the base class.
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

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Share text prefers the service's now-playing text and, for remote tracks, its URI,
            // so a shuffled track is described by what is playing rather than by its list
            // position. When nothing is active it describes the playlist's current item, and if
            // everything is empty it names the app instead.
            case R.id.share:
                // Default share message
                String text = "";

                // Use current track item if possible, in case it was shuffled
                // and does not reside at its original selection position
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's no_track text is skipped so the share never claims the user is
                    // listening to no track.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // Example: a remote current item with now-playing text Intro gives the
                        // listening_to text for Intro, then a space, then the item's URI.
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTrackLabel(currentItem);
                    }
                }

                if (text.length() == 0) {
                    // Not playing a track, so just use default message
                    String sourceName = ResourceHelper.getAppName(this, defaultSourceId);
                    text = getString(R.string.listening_to, sourceName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;

            default:
                result = false;
                break;
        }

        // Handled items return true without the base class; everything else is offered to it.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts at the list's current
     * index, or 0 without a list. Previous and next drive the service only while it is on this
     * list; otherwise they just move this list's current index and repaint, so the next play
     * starts from there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is set before the play intent so the service resolves the
                    // TRACK_INDEX extra against this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    eventName();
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
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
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

    /**
     * Context-menu items carry the action in their group id and the playlist position in their
     * item id, as built by onCreateItemContextMenu; an item id of -1 is not a track entry and goes
     * to the base class. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 handle
     * downloads, playback and cache state.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
            return result;
        }

        int action = item.getGroupId();
        AudioItem selectedItem = null;
        switch (action) {
            case 1:
                if (showContextRingtone) {
                    // System sounds need the write-settings grant first; without it the user is
                    // asked to grant it, and onActivityResult continues with requestWriteAndSet
                    // when it comes back.
                    if (canWriteSettings()) {
                        requestWriteAndSet(1, position);
                    } else {
                        requestSettingsWriteAndSet(1, position);
                    }
                }
                break;

            case 2:
                if (showContextNotification) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(2, position);
                    } else {
                        requestSettingsWriteAndSet(2, position);
                    }
                }
                break;

            case 3:
                if (showContextAlarm) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(3, position);
                    } else {
                        requestSettingsWriteAndSet(3, position);
                    }
                }
                break;

            case 4:
                if (showContextShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // buildTrackLabel already wraps the label in the listening_to text; it
                            // is empty only when the item has neither a title nor a URI.
                            String text = buildTrackLabel(selectedItem);

                            if (text.length() == 0) {
                                // Not playing a track, so just use default message
                                String sourceName = ResourceHelper.getAppName(this, defaultSourceId);
                                text = getString(R.string.listening_to, sourceName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                break;

            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingItem to start the info fetch.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are ignored. A bound cache
                    // service downloads directly; otherwise an explicit DOWNLOAD intent starts the
                    // cache service with the URI and AUTOPLAY true.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(selectedItem.uri, false, true);
                        } else {
                            // Service is not bound, so start it
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    // Same as the previous group but with autoplay off in both the direct call and
                    // the fallback intent.
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(selectedItem.uri, false, false);
                        } else {
                            // Service is not bound, so start it
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Cancelling needs a bound cache service; without one the request has no
                        // effect.
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
                // Both play groups start the chosen position through playTrackAt.
                playTrackAt(position);

                eventName();
                getActivityTitleForAnalytics();

                break;

            case 15:
                playTrackAt(position);

                eventName();
                getActivityTitleForAnalytics();

                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the service is on this list and the chosen row
                    // is its current track; any other row is ignored.
                    if (isCurrentTrack && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsUpdate;

                    // Clearing progress on the current track also rewinds the service; for other
                    // tracks only the cache entry's stored progress is set to 0. Without a cache
                    // service the current track still rewinds and repaints, but other tracks are
                    // left unchanged with no repaint.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Playing item that is to be cleared
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        needsUpdate = true;
                    } else {
                        needsUpdate = false;
                    }

                    if (needsUpdate) {
                        // Repaint the adapter to reflect the updated cache status.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // Deletion goes to the bound cache service or, when none is bound,
                            // starts the service with a DELETE intent carrying the URI.
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            // Service is not bound, so start it
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
	}

    /**
     * Request code 50 is the return from the write-settings screen. When the grant now holds, the
     * pending set-sound request continues with the storage-permission step; otherwise it is
     * discarded. The result code is not used, since canWriteSettings reports the outcome directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingId != -1) {
                        requestWriteAndSet(pendingGroup, pendingId);
                    }
                } else {
                    pendingGroup = -1;
                    pendingId = -1;
                }
                break;

            default:
                // Do nothing
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the two managed dialogs: 2 is the track info dialog, whose view is kept in infoView
     * for onPrepareDialog to fill, and 3 is an indeterminate progress dialog shown while info is
     * fetched. Both ways of dismissing the info dialog clear showingTrackInfo so it is not
     * reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                        .setView(infoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next showDialog(3) builds a fresh one; when no task is running nothing is
                // cleared or removed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the info fields into the view;
     * for 3 it starts the fetch for pendingItem, which is why pendingItem must be set before
     * showDialog(3) is called.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set and the view exists, so
                // otherwise the dialog keeps its previous content.
                if (showingTrackInfo && infoView != null) {
                    // Update dynamic data
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (infoTitle != null && infoTitle.length() > 0) {
                            titleText.setText(infoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    // Each optional section follows one rule: heading, divider and text are shown
                    // with the value when it is non-empty, and all three are GONE otherwise so no
                    // blank heading remains.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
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

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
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

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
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

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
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

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the restored
                                // infoScrollY can be applied to a measured scroll view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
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
                break;

            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata; any other item reads its tags from the
                    // asset file or from the remote URI.
                    if (item.type.isLiveStream()) {
                        // Stream info is checked asynchronously
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;

                            MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {

                                @Override
                                public void onMetadataLoaded(StreamMetadata metaData) {
                                    showTrackInfo(item, metaData);
                                }

                                @Override
                                public void onMetadataError(String html, int result) {
                                    // Only the two status-page errors record the returned page;
                                    // other errors leave lastErrorHtml unchanged, and this
                                    // callback shows no dialog in either case.
                                    switch (result) {
                                        case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
                                        case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                            lastErrorHtml = html;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };

                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // A null info gives empty artist, album and year, so the dialog then shows
                        // only the item title and description.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                pendingItem = null;

                                // Update UI
                                infoTitle = item.title;
                                if (info != null) {
                                    infoArtist = info.artist;
                                    infoAlbum = info.album;
                                    infoYear = info.year;
                                } else {
                                    infoArtist = "";
                                    infoAlbum = "";
                                    infoYear = "";
                                }
                                infoShoutcast = "";
                                infoDescription = item.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;

                                infoTask = null;

                                showDialog(2);
                            }
                        };

                        // Asset tracks live under the playlist folder when one is set; example:
                        // folder sounds and uri a.mp3 open sounds/a.mp3, while a null or empty
                        // folder opens a.mp3.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String trackFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackFileName = folder + "/" + trackFileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            pendingItem = null;
                                            infoTask = null;

                                            infoTitle = item.title;
                                            infoArtist = "";
                                            infoAlbum = "";
                                            infoYear = "";
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio307568.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;

            default:
                // Do nothing
                break;
        }
    }

	/**
	 * Request codes are the context-menu groups 1 to 3 passed by requestWriteAndSet, so a grant
	 * for code 2 sets the pending track as notification sound. An empty result array means the
	 * request was cancelled. Pending state is cleared in every case, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtoneOrSound(pendingId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtoneOrSound(pendingId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtoneOrSound(pendingId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingGroup = -1;
		pendingId = -1;
	}

    /**
     * When coming back to an expandable playlist the ad is refreshed and the manager's stored
     * status decides the next step: EXPANDED expands again, SAVED reloads a copy up to one day
     * old, and any other status leaves the list unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio307568_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks the activity as kept through a configuration change, which onDestroy and
     * onUserLeaveHint check before stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live view only
     * while the info dialog is showing; otherwise no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View infoScroll = infoView.findViewById(R.id.scrollview);
            if (infoScroll != null) {
                infoScrollY = infoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}
	
    /**
     * Each start binds the playback service when no binding is active or pending and registers
     * each of the three receivers that is not registered yet; onStop undoes all of these, so the
     * two methods must stay balanced.
     */
    @Override
	protected void onStart() {
		super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the player service if needed
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 1 travel on the binding intent; BIND_AUTO_CREATE
            // creates the service when it is not already running.
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers if needed
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }
	
	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds the player and unregisters the receivers so no broadcast reaches a stopped activity.
	 * The spinner is hidden because this instance will no longer receive the expansion result.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        // Save the current playlist
        if (playlistExpandable) {
            if (!Audio307568_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also done while a bind is still pending, since bindService was already
        // called for this connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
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

        // Cleanup

        titleView = null;
        seekBar = null;

        hideRefreshAction();
	}

    /**
     * Creates the list adapter on first use or hands it the current playlist, then scrolls to the
     * saved listIndex, 0 when none. If a deferred play is pending and the service is bound, the
     * first track starts when the service is stopped, or when it is paused on a different list.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307568));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the last viewed position if there is one to return to
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int pos = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Restore playback if needed
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same list keeps its place, while one paused on
                // another list is switched to track 0 here.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, and only the
     * file name goes as an extra, so setLoadedPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.action.SAVE", null, this, Audio307568_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307568_playlist.json");
        Audio307568_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file with the given maximum age in milliseconds; results
     * arrive as broadcasts handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.action.LOAD", null, this, Audio307568_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307568_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Initiates a playlist expansion and sends it to the playlist manager service.
     */
    private void expandPlaylist() {
        // A playlist built without adding tracks, carrying this screen's id, modes and owner
        // class, is put into the manager's static slot, and the resource-array ids are sent so the
        // manager can fill it; SAVE_AFTER_EXPANDING asks it to write the result to the JSON file.
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307568_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio307568/playlist_790458_617121_307568";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio307568_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307568_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307568_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307568_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307568_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307568_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
        // onStop hides it.
        showRefreshAction();
    }

    /**
     * Each entry's group id is the action and its item id is the row position, which
     * onContextItemSelected decodes. The ringtone entry also requires telephony, and an invalid
     * position adds no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showContextRingtone && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showContextNotification) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showContextAlarm) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShare) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrackAt(position);

            // Track the play action
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the list's current index, then, if the adapter has an item at that position and a
     * service is held, gives the service this playlist and sends a play intent for that index. The
     * same intent is used to bind again when no binding is up.
     */
    private void playTrackAt(int position) {
        // Sync playlist with player
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            // Make sure the service is aware of the new playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);

                startService(intent);
                // Dropped so the next status text looks the title view up again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Final step of the set-sound flow. It refuses when external storage is not mounted, when the
     * item is missing or a live stream, or when a ringtone is asked for on a device without
     * telephony; otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type. Each refusal shows a toast naming the sound type.
     */
    private void setRingtoneOrSound(int pos, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot be set as a ringtone, notification or alarm
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without phone capabilities cannot set a ringtone.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio307568.this, SetRingtoneService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Labels the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Reads the repeat mode that setRepeatMode stored, OFF when nothing is stored; valueOf throws
     * if the stored text is not a RepeatMode name. The fallbacks below apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode currentShuffleMode() {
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

    /**
     * Applies the mode to the service and the playlist, stores it so currentRepeatMode returns it
     * next time, and shows message in the reused toast when non-empty; null means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Apply selected mode to the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Save chosen mode for later
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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

    private static String eventName() {
        return "Soundboard".toLowerCase() + "_event" ;
    }

    /**
     * Hands the newly loaded playlist to the service, keeping the current
     * position if the service is playing the same list.
     */
    private void syncPlaylist(Playlist playlist) {
        // When the service holds a list that does not match this.playlist but has the same
        // identity as the new one, the new list's current index is moved to the service's track:
        // first the service's index if it still holds that item, else the item's position, else
        // its URI. Example: the service is on index 4 but the reloaded list has the track at 6, so
        // 6 becomes current.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    int oldPos = serviceList.getCurrentIndex();
                    if (oldPos == -1 || !playlist.isValidIndex(oldPos) || !AudioItem.areSame(playlist.getItem(oldPos), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        oldPos = (current != null) ? playlist.indexOf(current) : -1;
                        if (oldPos == -1 && current != null) {
                            oldPos = playlist.indexOfUri(current.uri);
                        }
                    }

                    if (playlist.isValidIndex(oldPos)) {
                        playlist.setCurrentIndex(oldPos);
                    }
                }

                // Copied whenever the service has a list, so rows can show the live state even
                // when the indices were not moved.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Update the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * Builds the info dialog text for a stream. It is called from the metadata callback, so all
     * dialog and field changes are posted to the handler. With metadata the title gets the current
     * song after a blank line and a status section lists online state, listeners, peak, maximum
     * and bitrate on separate lines; without metadata only the item title is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        // Cleanup
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Update UI
                    final String NEW_LINE = System.getProperty("line.separator");
                    if (metaData == null || metaData == StreamMetadata.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        if (metaData.getSongTitle().length() > 0) {
                            infoTitle = item.title + NEW_LINE + NEW_LINE + metaData.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // A status of 0 is shown as offline and any other value as online.
                        infoShoutcast = (metaData.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + NEW_LINE
                                + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)
                                + NEW_LINE
                                + getString(R.string.metadata_peak_listeners, metaData.peakListeners)
                                + NEW_LINE
                                + getString(R.string.metadata_max_listeners, metaData.maxListeners)
                                + NEW_LINE
                                + getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the text so it survives recreation, then writes it into the title view, looked up
     * lazily and skipped when the layout has none.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog uses the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package with request code 50; declining or cancelling clears the pending request.
     */
    private void requestSettingsWriteAndSet(final int group, int id) {
        pendingGroup = group;
        pendingId = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingId = -1;
            }
        });
    }

    /**
     * Second step of the set-sound flow, needing WRITE_EXTERNAL_STORAGE. When granted, the sound
     * is set at once and pending state cleared. Otherwise the permission is requested with the
     * group as request code, after a rationale dialog when the system says one should be shown,
     * and the answer arrives in onRequestPermissionsResult.
     */
    private void requestWriteAndSet(final int group, int id) {
        pendingGroup = group;
        pendingId = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingGroup is read when the button is pressed, so it is the
                                // group stored at the start of this call unless a later request
                                // replaced it.
                                ActivityCompat.requestPermissions(Audio307568.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingId = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Permission has already been granted
            switch (group) {
                case 1:
                    setRingtoneOrSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingGroup = -1;
            pendingId = -1;
        }
    }

    /**
     * Example: title Intro, no artist, album Best and year Y give Intro (Best, Y); a remote item
     * then gets a space and its URI. Without a title the URI alone is used, and the non-empty
     * result is wrapped in the listening_to text.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Add any additional info if available
                if (hasArtist || hasAlbum || hasYear) {
                    text = trackName + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = trackName;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty one is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * True only when a cache service is bound, the URI is non-empty and the file at the service's
     * path for it exists.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False when the service or playlist is missing; otherwise decided by isSameAs against the
     * service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null URI counts as not new, so a stream without a URI never starts a metadata fetch.
     */
    private boolean isNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant settings writes at
     * install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Not necessary before API 23
            return true;
        }
    }

    /**
     * Telephony is assumed unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Replaces the refresh icon with a progress layout; when the menu is not built yet,
     * progressPending makes onCreateOptionsMenu show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the action view and any deferred spinner request, so a recreated menu does not show
     * the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }
}
