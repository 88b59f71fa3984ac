/*
 * Shows a list of sound tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, download it, or view its track info.
 * The playlist is built at once from resource arrays, or, when those arrays need expanding, it is
 * loaded or expanded by a playlist manager service that answers with broadcasts.
 * PlaylistManagerReceiver then installs the list and hands it to the service through
 * syncServicePlaylist. Setting a sound first checks write-settings access, then storage
 * permission, with pendingRequestType and pendingRequestIndex carrying the chosen action across
 * dialogs and result callbacks. onStart binds the service and registers receivers, and onStop
 * undoes both; playback is stopped on leaving unless the activity is only being recreated.
 */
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

import java.io.File;
import java.io.IOException;

public class Audio307554 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set when the audio connection binds and cleared in onDestroy. Nearly every playback path
     * checks it for null first, so commands given before binding completes are dropped rather than
     * queued.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null, then unregistered and set back to null in onStop; the
     * null check keeps onStart from registering a second receiver when it runs again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved in the bundle while the dialog
     * shows, restored by a posted scrollTo once the description is laid out, and reset to 0
     * whenever a new track's info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog sections. A null or empty value hides that section's heading,
     * divider and text view in onPrepareDialog. Each of these is written to the instance bundle
     * and read back in onCreate, so the open dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog
     * to start the fetch, and cleared when the result arrives; it is saved across recreation so
     * onCreate knows a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when its callback delivers a result.
     */
    TrackInfoTask pendingTask;
    /**
     * URI whose stream status page last failed to load. The metadata error callback writes it, and
     * isNewBadHtml compares against it so a second request for the same URI shows the dialog
     * without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether onCreate loads through refreshPlaylist, whether the refresh menu item
     * appears, and whether onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While set, onDestroy
     * and onUserLeaveHint leave playback running because the activity is being recreated, not
     * left.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu has been built with the refresh item; showRefreshAction needs it
     * to put the progress view in place.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu item existed. onCreateOptionsMenu
     * replays it, and it is saved in the bundle under a separate key.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
     * playlists, and it is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. It is saved so the dialog content survives
     * recreation, and in onCreate it makes the playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It is built in onCreate or replaced by
     * PlaylistManagerReceiver, and the service connection may swap it for the service's own
     * instance when the service already holds the same list.
     */
    private Playlist playlist;
    private CacheLoader pendingTrackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Last error text shown in the title view; kept in the bundle and shown again in onCreate
     * after recreation.
     */
    private String statusText;
    /**
     * -1 means not yet set; onCreate replaces it with the theme colour, and it is passed to
     * ResourceHelper.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * Action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles as
     * the permission request code, and it is reset to -1 after the result arrives or when the user
     * backs out of a rationale dialog.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index for the pending action; -1 when nothing is pending. onActivityResult only
     * resumes when both this and pendingRequestType are not -1.
     */
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for repeat-mode messages, so quick repeated taps replace its text instead
     * of queueing a row of toasts.
     */
    private Toast toast = null;
    private int pendingStatusA = -536870913;
    private int pendingStatusB = -536870913;
    /**
     * Set by the audio connection callbacks. Together with serviceStarted it decides whether
     * onStart binds and whether onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection callback fires, so onStart and
     * playTrackAt do not issue a second bind while the first is pending. onStop unbinds if either
     * this or serviceBound is set.
     */
    private boolean serviceStarted = false;
    /**
     * Switches for the long-press menu actions. onCreateItemContextMenu adds only the enabled
     * ones, and onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity; fetch callbacks use it to post dialog
     * changes as separate messages rather than running them inside the callback.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Rotation recorded in onCreate. onPause compares it with the current rotation and stops
     * playback only when they match, so a pause caused by rotating the device keeps the sound
     * going.
     */
    private int displayRotation = -1;
    /**
     * Binding callbacks for the audio service; bound in onStart and playTrackAt, unbound in
     * onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Reads the service object out of the binder's serviceRef; the cast assumes the bound
            // service is an AudioService.
            Audio307554.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio307554.this.serviceBound = true;
            if (Audio307554.this.playlist != null && Audio307554.this.audioService != null) {
                Playlist servicePlaylist = Audio307554.this.audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's list, with
                // auto-play turned off so that binding alone starts no sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio307554.this.audioService.setPlaylist(Audio307554.this.playlist);
                    Audio307554.this.audioService.playerType = 1;
                    Audio307554.this.audioService.setAutoPlay(false);
                } else if (Audio307554.this.playlist.isSameAs(servicePlaylist)) {
                    Audio307554.this.playlist = servicePlaylist;
                    Audio307554.this.audioService.playerType = 1;
                    Audio307554.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio307554.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (Audio307554.this.needsPlaylistRefresh) {
                    Audio307554.this.playTrackAt(0);
                    Audio307554.this.needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Audio307554.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio307554.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio307554.this.cacheBound = true;
            Audio307554.this.cacheService.switchCache("Audio307554_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Audio307554.this.cacheBound = false;
            Audio307554.this.pendingTrackInfoLoader = null;
        }
    };
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            boolean z = false;
            if (Audio307554.this.currentTimeView != null) {
                if (Audio307554.this.titleBlinkOn) {
                    Audio307554.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio307554.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio307554 activity = Audio307554.this;
                if (!Audio307554.this.titleBlinkOn) {
                    z = true;
                }
                activity.titleBlinkOn = z;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio307554.this.audioService != null && Audio307554.this.seekBar != null) {
                int pos = Audio307554.this.audioService.getPosition();
                if (pos != -1) {
                    Audio307554.this.seekBar.setProgress(pos);
                    if (Audio307554.this.currentTimeView == null) {
                        Audio307554.this.currentTimeView = (TextView) Audio307554.this.findViewById(R.id.time_current);
                    }
                    if (Audio307554.this.currentTimeView != null) {
                        Audio307554.this.currentTimeView.setText(TimeFormatter.format(pos));
                    }
                } else {
                    Audio307554.this.seekBar.setProgress(pos);
                    if (Audio307554.this.currentTimeView == null) {
                        Audio307554.this.currentTimeView = (TextView) Audio307554.this.findViewById(R.id.time_current);
                    }
                    if (Audio307554.this.currentTimeView != null) {
                        Audio307554.this.currentTimeView.setText("0:00");
                    }
                }
                if (Audio307554.this.audioService.isPlaying()) {
                    Audio307554.this.seekBar.postDelayed(Audio307554.this.progressUpdater, 1000);
                }
            }
        }
    };

    final class CacheRefreshTask extends AsyncTask {
        Audio307554 activity;

        CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedSomeStatus;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheMP3s = CachePreferences.isStorageAvailable();
                boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changedSomeStatus = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.saved && !(cacheMP3s && this.activity.cachedFileExists(uri))) {
                                    this.activity.cacheService.setSaved(uri, false);
                                    changedSomeStatus = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !playing)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedSomeStatus = true;
                                }
                            }
                            if (samePlaylist && playing) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changedSomeStatus = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changedSomeStatus = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedSomeStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changedSomeStatus = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri) && this.activity.cacheService.getItem(uri).saved
                                    && !(cacheMP3s && this.activity.cachedFileExists(uri))) {
                                this.activity.cacheService.setSaved(uri, false);
                                changedSomeStatus = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.cacheService;
                }
                changedSomeStatus = false;
            }
            return Boolean.valueOf(changedSomeStatus);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to broadcasts from the audio service, but only while the service holds this
     * activity's playlist, so playback started from another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio307554.this.isPlayingPlaylist()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    // Any state change redraws every row so each row reflects the service's new
                    // state.
                    RecyclerView.Adapter adapter = Audio307554.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the seek bar and time label to the reported position; the label view
                    // is found on first use and then cached in currentTimeView.
                    if (Audio307554.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        Audio307554.this.seekBar.setProgress(pos);
                        if (Audio307554.this.currentTimeView == null) {
                            Audio307554.this.currentTimeView = (TextView) Audio307554.this.findViewById(R.id.time_current);
                        }
                        if (Audio307554.this.currentTimeView != null) {
                            Audio307554.this.currentTimeView.setText(TimeFormatter.format(pos));
                        }
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else {
                    if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    // An error broadcast with a message shows that message in the title view
                    // through setStatusText, which also keeps it for recreation.
                    if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                        String msg = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                        if (msg != null) {
                            Audio307554.this.setStatusText(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the list it produced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlistCopy;
            boolean updateService;
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service follows the new list only
                // when it has no list or holds one matching the current list, so a service playing
                // another list keeps it.
                if (Audio307554.this.audioService != null && (Audio307554.this.audioService.getPlaylist() == null || Audio307554.this.audioService.getPlaylist().isSameAs(Audio307554.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                // The repeat mode from preferences and the shuffle mode from loadShuffleMode are
                // written onto the loaded list, overriding whatever the list carried.
                Playlist.RepeatMode repeatMode = Audio307554.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307554.this.loadShuffleMode();
                playlistCopy = Audio307554_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    Audio307554.this.playlist = playlistCopy;
                    Audio307554.this.playlist.repeatMode = repeatMode;
                    Audio307554.this.playlist.shuffleMode = shuffleMode;
                    // Hand the list to the service, show it in the RecyclerView, then write it
                    // back through the manager.
                    Audio307554.this.syncServicePlaylist(Audio307554.this.playlist);
                    Audio307554.this.refreshList();
                    Audio307554.this.savePlaylist();
                    if (updateService) {
                        Audio307554.this.audioService.setPlaylist(Audio307554.this.playlist);
                        Audio307554.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the list is built by expansion, which answers later
                // with PLAYLIST_EXPANDED or ERROR.
                Audio307554.this.expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio307554.this.audioService != null && (Audio307554.this.audioService.getPlaylist() == null || Audio307554.this.audioService.getPlaylist().isSameAs(Audio307554.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio307554.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307554.this.loadShuffleMode();
                playlistCopy = Audio307554_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    Audio307554.this.playlist = playlistCopy;
                    Audio307554.this.playlist.repeatMode = repeatMode;
                    Audio307554.this.playlist.shuffleMode = shuffleMode;
                    // Unlike the loaded case no save is sent here, because expandPlaylist already
                    // asked the manager to save after expanding.
                    Audio307554.this.syncServicePlaylist(Audio307554.this.playlist);
                    Audio307554.this.refreshList();
                    if (updateService) {
                        Audio307554.this.audioService.setPlaylist(Audio307554.this.playlist);
                        Audio307554.this.audioService.playerType = 1;
                    }
                }
                // Expansion has finished, so the spinner on the refresh item stops.
                Audio307554.this.hideRefreshAction();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                    // Only an expansion error stops the spinner. PlaylistStatus.valueOf throws
                    // IllegalArgumentException if the status extra is not the name of a constant.
                    if (statusString != null && PlaylistStatus.valueOf(statusString) == PlaylistStatus.ERROR_EXPANDING) {
                        Audio307554.this.hideRefreshAction();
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
                if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Builds share text as "title (album, artist, year)", adding the URI for remote items, and
     * wraps it in the listening_to string. Example: title "Intro", artist "Band", no album or
     * year, local file gives "Intro (Band)" passed to listening_to. An empty result tells callers
     * to use the app name instead.
     */
    private String describeTrack(AudioItem item) {
        String mesg = "";
        // A null item yields an empty string.
        if (item == null) {
            return "";
        }
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        mesg = item.title;
        // Without a title only the URI is used, and album, artist, year and the remote-URI suffix
        // are all skipped; with neither, the message stays empty.
        if (mesg == null || mesg.length() <= 0) {
            mesg = item.uri;
            if (mesg == null || mesg.length() <= 0) {
                mesg = "";
            } else {
                mesg = item.uri;
            }
        } else {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (album == null || album.length() <= 0) {
                hasAlbum = false;
            } else {
                hasAlbum = true;
            }
            if (artist == null || artist.length() <= 0) {
                hasArtist = false;
            } else {
                hasArtist = true;
            }
            if (year == null || year.length() <= 0) {
                hasYear = false;
            } else {
                hasYear = true;
            }
            // Parts are joined with ", " inside one pair of parentheses in album, artist, year
            // order, and missing parts leave no empty slot. Example: album "Hits" and year "2000"
            // only give "Intro (Hits, 2000)".
            if (hasAlbum || hasArtist || hasYear) {
                mesg = mesg + " (";
                if (hasAlbum) {
                    mesg = mesg + album;
                    if (hasArtist) {
                        mesg = mesg + ", " + artist;
                    }
                    if (hasYear) {
                        mesg = mesg + ", " + year;
                    }
                } else if (hasArtist) {
                    mesg = mesg + artist;
                    if (hasYear) {
                        mesg = mesg + ", " + year;
                    }
                } else if (hasYear) {
                    mesg = mesg + year;
                }
                mesg = mesg + ")";
            }
            // Remote items get their URI after a space so the recipient also gets the source
            // address.
            if (item.isRemote()) {
                if (mesg.length() > 0) {
                    mesg = mesg + " ";
                }
                mesg = mesg + item.uri;
            }
        }
        // An empty message returns an empty string rather than a bare listening_to sentence.
        return mesg.length() > 0 ? getString(R.string.listening_to, mesg) : "";
    }

    /**
     * Runs the pending set-sound action once WRITE_EXTERNAL_STORAGE is granted, or asks for it.
     * Type and index are stored first so onRequestPermissionsResult can resume; requestType is
     * also the permission request code, so codes 1, 2 and 3 map back to ringtone, notification and
     * alarm.
     */
    private void requestStoragePermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = trackIndex;
        // Already granted: act now and clear the pending state, since no result callback will
        // come.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRequestIndex = -1;
            return;
        }
        // When Android says a rationale is due, explain first. Only the positive button goes on to
        // the system request; the negative button, any other button and cancelling all clear the
        // pending state.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio307554.this.pendingRequestType = -1;
                            Audio307554.this.pendingRequestIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored type, not a fixed code, is the request code so the result
                            // can be matched to the right sound type.
                            ActivityCompat.requestPermissions(Audio307554.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio307554.this.pendingRequestType);
                            return;
                        default:
                            Audio307554.this.pendingRequestType = -1;
                            Audio307554.this.pendingRequestIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio307554.this.pendingRequestType = -1;
                    Audio307554.this.pendingRequestIndex = -1;
                }
            });
        } else {
            // No rationale needed: ask directly; the answer arrives in onRequestPermissionsResult
            // with requestType as its code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
     * passes 0 when track info is shown or pending and 86400000 (24 hours) otherwise, and
     * onRestart passes 86400000.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.action.LOAD", null, this, Audio307554_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307554_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the info dialog for a stream from fetched metadata. It clears the pending fetch at
     * once, then on the handler removes progress dialog 3, fills the trackInfo fields and opens
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio307554.this.removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // No metadata, or the shared empty value, shows only the item title, and the
                    // emptied status text hides that section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        Audio307554.this.trackInfoTitle = item.title;
                        Audio307554.this.trackInfoShoutcast = "";
                    } else {
                        String icyStatus;
                        // A current song title goes below the item title after one blank line,
                        // using the platform line separator.
                        if (metadata.getSongTitle().length() > 0) {
                            Audio307554.this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            Audio307554.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online, zero as offline.
                        if (metadata.status != 0) {
                            icyStatus = Audio307554.this.getString(R.string.metadata_status_online);
                        } else {
                            icyStatus = Audio307554.this.getString(R.string.metadata_status_offline);
                        }
                        // Status block, one line each: online state, current and unique listeners,
                        // peak listeners, maximum listeners, bitrate.
                        Audio307554.this.trackInfoShoutcast = icyStatus + newline + Audio307554.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + newline + Audio307554.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline + Audio307554.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline + Audio307554.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    // Artist, album and year are cleared so their sections are hidden; only title,
                    // status block and description show for a stream.
                    Audio307554.this.trackInfoArtist = "";
                    Audio307554.this.trackInfoAlbum = "";
                    Audio307554.this.trackInfoYear = "";
                    Audio307554.this.trackInfoDescription = item.description;
                    Audio307554.this.trackInfoScrollY = 0;
                    Audio307554.this.showingTrackInfo = true;
                    Audio307554.this.showDialog(2);
                    Audio307554.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local list and stores it under REPEAT_MODE, which
     * loadRepeatMode reads back. A null or empty message shows no toast; the options menu passes
     * null and the repeat button passes a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // These preferences are named after the soundboard class rather than this activity, unlike
        // the list position, which uses getPreferences.
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0 && statusMessage != null && statusMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(statusMessage);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when the cache service is not bound or the URI is null or empty; otherwise checks
     * whether the file at the cache service's path for that URI exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the URI is non-null and differs from the last URI whose status page failed.
     * onPrepareDialog uses it to fetch metadata again only for a new URI; a repeat of the failed
     * one shows the dialog with empty metadata.
     */
    private boolean isNewBadHtml(String stringUrl) {
        if (stringUrl == null || stringUrl.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Asks the user to grant system-settings write access before a sound can be set. The action is
     * stored first; the positive button opens this app's MANAGE_WRITE_SETTINGS screen with request
     * code 50, and onActivityResult resumes through requestStoragePermission if access was given.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio307554.this.pendingRequestType = -1;
                        Audio307554.this.pendingRequestIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this package so the settings screen opens on this
                        // app's own switch.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                        Audio307554.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Audio307554.this.pendingRequestType = -1;
                        Audio307554.this.pendingRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio307554.this.pendingRequestType = -1;
                Audio307554.this.pendingRequestIndex = -1;
            }
        });
    }

    /** Hands the given playlist to the service, keeping the service's current track when it is the same list. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list nothing happens.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no list skips straight to receiving the new one.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list still matches the current local list, its index is left as
                // it is. Otherwise the playing track is located only when the service holds the
                // same list as newPlaylist; a service playing some other list is left untouched by
                // the early return.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if valid in the new list and pointing to
                    // the item the service is playing; otherwise the item is looked up by
                    // identity, then by URI. Example: service at index 4 playing X, new list has X
                    // at 2: index 4 fails the check and indexOf returns 2.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !newPlaylist.isValidIndex(playingIndex) || !AudioItem.areSame(newPlaylist.getItem(playingIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An item not found (-1) leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copies the service's playback state onto the new list before handing it over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text so it survives recreation. The title view is found on first use; onStop and
     * playTrackAt reset the cached view to null, so the next call looks it up again.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Plays the track at trackIndex: makes it current in the local list, hands the list to the
     * service, and sends a play intent carrying the index. Nothing is sent when the adapter has no
     * item at that position or the service is not yet bound, though the local index has already
     * moved.
     */
    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (playItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            // Playback is commanded through startService with the service's own play action, so
            // the service also runs as a started service and keeps running after unbind.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes setStatusText look it up again.
            this.titleView = null;
            // Binds if not yet bound; serviceStarted marks the request so a second bind is not
            // made and onStop knows to unbind.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends the track to SetRingtoneService with the playlist folder and the RingtoneManager type.
     * Checks run in order: external storage mounted, playlist present, index valid and item
     * non-null, not a live stream, and for ringtones a phone radio; each failure shows its own
     * long toast.
     */
    private void setTrackAsSound(int trackPosition, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackPosition)) {
                    item = this.playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. It first stores
     * an expander build with id, source, modes and owner but no tracks as the manager's current
     * list, then sends EXPAND with the ids of the files, titles, descriptions and types arrays,
     * the JSON filename and a save-after flag. The spinner starts now and stops on
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307554_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio307554/playlist_790458_617121_307554";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The current list is stored in the manager before the intent is sent, since the intent
        // carries only array ids and the filename.
        Audio307554_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", com.ellelor.mlbbnewheroringtones.R.array.Audio307554_track_files);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", com.ellelor.mlbbnewheroringtones.R.array.Audio307554_track_titles);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ellelor.mlbbnewheroringtones.R.array.Audio307554_track_descriptions);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ellelor.mlbbnewheroringtones.R.array.Audio307554_track_types);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307554_playlist.json");
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows this.playlist: creates the adapter on the first call, otherwise swaps the list into
     * the existing adapter, then scrolls to the position saved by saveListIndex.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio307554));
            } else {
                AudioListAdapter audioAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(this.playlist);
                }
            }
            // The listIndex key lives in this activity's own preferences; 0 is used when nothing
            // was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean playingPlaylist;
                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    playingPlaylist = true;
                } else {
                    playingPlaylist = false;
                }
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
                this.needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared soundboard preferences, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored text is not the name of a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex so refreshList can scroll back to it. -1,
     * meaning no row is fully visible, is stored as 0; for example a list scrolled halfway through
     * row 3 stores 4 if row 4 is fully shown.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a list that isSameAs this one. Receivers and the prev
     * and next buttons use it to choose between commanding the service and moving only the local
     * index.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before Android 6.0 apps need no runtime grant to write system settings, so this returns
     * true; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager is
     * treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * With the menu item present, puts the progress layout in its place and clears the deferred
     * flag; otherwise it sets refreshInProgress so onCreateOptionsMenu shows the spinner once the
     * item is found.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshInProgress = false;
            return;
        }
        this.refreshInProgress = true;
    }

    /**
     * Removes any progress view from the item and always clears the deferred flag, so a later menu
     * rebuild shows no spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Publishes this.playlist as the manager's current list before starting SAVE, since the intent
     * carries only the filename.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.action.SAVE", null, this, Audio307554_PlaylistManager.class);
        saveIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307554_playlist.json");
        Audio307554_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * A tapped row plays its track; negative positions, meaning no row, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu. Each entry's group id is the action code and its item id is the
     * row position, which onContextItemSelected reads back. Invalid positions get no entries at
     * all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and a phone radio; track info (group 6) is
            // always offered for a valid row.
            if (this.showRingtoneAction && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307554_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. If access is still missing the
        // pending action is dropped; if it was granted and an action is pending, the flow moves on
        // to the storage-permission step.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            } else if (!(this.pendingRequestType == -1 || this.pendingRequestIndex == -1)) {
                requestStoragePermission(this.pendingRequestType, this.pendingRequestIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the list to the service and plays the list's current index, or 0 when
                // there is no list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next command the service when it plays this list; otherwise only the
                // local current index moves and the rows redraw, with no sound started.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from the stored mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF, showing a toast for the new mode. Example: stored OFF, one
                // tap gives ONE_TRACK, a second gives ALL_TRACKS.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ellelor.mlbbnewheroringtones.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ellelor.mlbbnewheroringtones.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ellelor.mlbbnewheroringtones.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches on group id, which holds the action code set when the menu was built, with the
     * item id as the track position. An item id of -1 has no track position and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs write-settings access first; requestWriteSettings leads back
            // through onActivityResult to requestStoragePermission, which then calls
            // setTrackAsSound.
            case 1:
                if (this.showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackPosition);
                    } else {
                        requestWriteSettings(1, trackPosition);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackPosition);
                    } else {
                        requestWriteSettings(2, trackPosition);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackPosition);
                    } else {
                        requestWriteSettings(3, trackPosition);
                    }
                }
                return true;
            // Share builds text with describeTrack, falls back to the app name when that is empty,
            // and sends it with a plain-text ACTION_SEND intent; a missing list or item gives an
            // error toast and no intent.
            case 4:
                Intent intent = null;
                if (this.showShareAction) {
                    if (this.playlist != null) {
                        track = this.playlist.getItem(trackPosition);
                        if (track != null) {
                            String mesg = describeTrack(track);
                            if (mesg.length() == 0) {
                                mesg = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.defaultColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", mesg);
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
                return true;
            // Track info stores the track and opens progress dialog 3; onPrepareDialog then starts
            // the right fetch for it.
            case 6:
                if (this.playlist != null) {
                    track = this.playlist.getItem(trackPosition);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;
            // Actions 11 and 12 download through the bound cache service, or through a DOWNLOAD
            // intent to AudioCacheService when it is not bound; in the intent, 11 sets the
            // autoplay extra true and 12 false. Live streams and non-downloadable items are
            // skipped.
            case 11:
                if (this.playlist != null) {
                    track = this.playlist.getItem(trackPosition);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(track.uri, false, true);
                        } else {
                            Intent queueIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", track.uri);
                            queueIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                            startService(queueIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    track = this.playlist.getItem(trackPosition);
                    if (!(track == null || !track.isDownloadable() || track.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(track.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling a download only happens when the cache service is bound.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    track = this.playlist.getItem(trackPosition);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            // Actions 14 and 15 both just play the selected track.
            case 14:
                playTrackAt(trackPosition);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrackAt(trackPosition);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Actions 16 and 17 pause or stop only if the row is the current track of the list the
            // service is playing; other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null && isPlayingPlaylist() && this.playlist.isCurrentIndex(trackPosition)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && isPlayingPlaylist() && this.playlist.isCurrentIndex(trackPosition)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Action 18 rewinds. For the playing row it resets the service position and zeroes
            // cached progress; for any other row it zeroes cached progress only, which needs the
            // cache service. The rows redraw only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh;
                    if (isPlayingPlaylist() && this.playlist.isCurrentIndex(trackPosition)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackPosition), 0);
                        }
                        refresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackPosition), 0);
                        refresh = true;
                    } else {
                        refresh = false;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Action 19 deletes the cached copy, directly when the cache service is bound or
            // through a DELETE intent otherwise.
            case 19:
                if (this.playlist != null) {
                    track = this.playlist.getItem(trackPosition);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and status state, then gets the playlist by one of three
     * routes: a load already under way is left to finish and report by broadcast; expandable
     * arrays trigger a load request; anything else is built from the arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307554_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the colour as unset, so the theme colour is read only once.
        if (this.defaultColor == -1) {
            this.defaultColor = ResourceHelper.getThemeColor((Context) this);
        }
        boolean hasPendingTrackInfo = false;
        // Restores the fields written in onSaveInstanceState; a saved pendingItem means a
        // track-info fetch was cut off.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasPendingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.needsPlaylistRefresh = false;
        // A load that is already running is not restarted. Expandability is only worked out again
        // on a fresh start, since the bundle already holds it, and the spinner resumes if
        // expansion is under way.
        if (Audio307554_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307554_track_types, R.array.Audio307554_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio307554_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307554_track_types, R.array.Audio307554_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes a maximum age of 0 while track info is shown or pending, otherwise
                // 86400000 ms (24 hours).
                refreshPlaylist((this.showingTrackInfo || hasPendingTrackInfo) ? 0 : 86400000);
            } else {
                // Lists that need no expansion are built on this thread from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio307554/playlist_790458_617121_307554";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio307554_track_files, R.array.Audio307554_track_titles, R.array.Audio307554_track_descriptions, R.array.Audio307554_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation that onPause compares against.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view, filled in onPrepareDialog; dialog 3 is an indeterminate
        // progress dialog shown during a fetch. Closing dialog 2 with OK or cancel clears
        // showingTrackInfo so it is not restored after recreation.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setIcon(android.R.drawable.ic_dialog_info).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio307554.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio307554.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio307554.this.pendingTask != null) {
                            Audio307554.this.pendingTask.cancel(true);
                            Audio307554.this.pendingTask = null;
                            Audio307554.this.pendingItem = null;
                            Audio307554.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar or removed. The refresh item is kept only for
     * expandable lists, and a spinner asked for earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.ellelor.mlbbnewheroringtones.R.menu.soundboard_list_options_menu, menu);
        if (this.showShareMenuItem) {
            MenuItem item = menu.findItem(com.ellelor.mlbbnewheroringtones.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.ellelor.mlbbnewheroringtones.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ellelor.mlbbnewheroringtones.R.id.share);
        }
        // refreshMenuItem is set to null when the item is removed, so showRefreshAction falls back
        // to the deferred flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.ellelor.mlbbnewheroringtones.R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.ellelor.mlbbnewheroringtones.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels
     * any info fetch, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read as: a service is bound, the activity is not being kept for a configuration change,
        // and sound is playing.
        if (!(this.audioService == null || this.retainingInstance || !this.audioService.isPlaying())) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Each case sets handled; unhandled items go on to the superclass.
        switch (item.getItemId()) {
            case com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share: when the service is active, uses the now-playing text, unless it is the
            // no_track placeholder, plus the URI of a remote item; otherwise describeTrack of the
            // list's current item. Empty text falls back to the app name.
            case com.ellelor.mlbbnewheroringtones.R.id.share:
                String summary = "";
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        summary = describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String currentlyPlaying = this.audioService.getNowPlayingText();
                    if (currentlyPlaying != null && currentlyPlaying.length() > 0 && !currentlyPlaying.equals(getString(com.ellelor.mlbbnewheroringtones.R.string.no_track))) {
                        summary = getString(com.ellelor.mlbbnewheroringtones.R.string.listening_to, currentlyPlaying);
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (summary.length() > 0) {
                            summary = summary + " ";
                        }
                        summary = summary + playingItem.uri;
                    }
                }
                if (summary.length() == 0) {
                    summary = getString(com.ellelor.mlbbnewheroringtones.R.string.listening_to, ResourceHelper.getAppName(this, this.defaultColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", summary);
                startActivity(shareIntent);
                handled = true;
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOnMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            // Always shows the no_current_track toast.
            case com.ellelor.mlbbnewheroringtones.R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll position, then expands the list again; refreshList scrolls
            // back to that position when the new list arrives.
            case com.ellelor.mlbbnewheroringtones.R.id.refresh:
                saveListIndex();
                expandPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Stops playback when the activity pauses for any reason other than rotation, then saves the
     * list position and clears retainingInstance so a later teardown counts as leaving.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            // Equal rotation means the pause is not a rotation, so playback stops; after a
            // rotation the values differ and the sound continues.
            if (display != null && this.displayRotation == display.getRotation()) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        saveListIndex();
        this.retainingInstance = false;
    }

    /**
     * Runs before every showing of a managed dialog. For 2 it fills each section from the
     * trackInfo fields; for 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(com.ellelor.mlbbnewheroringtones.R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.artist_heading);
                View line = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.artist_line);
                TextView content = (TextView) this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.artist_text);
                // The artist, album, year, status and description blocks below repeat one pattern:
                // an empty value hides heading, divider and text, and a non-empty value shows all
                // three.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.album_heading);
                line = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.album_line);
                content = (TextView) this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.year_heading);
                line = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.year_line);
                content = (TextView) this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.shoutcast_line);
                content = (TextView) this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.description_heading);
                line = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.description_line);
                content = (TextView) this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoDescription);
                        content.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout has no content height to scroll into.
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Audio307554.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Files get tag info from AssetTrackInfoTask for assets or RemoteTrackInfoTask
            // otherwise; live streams get stream metadata unless their URI is the one that last
            // failed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    this.pendingItem = item;
                    TrackInfoCallback trackCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo result) {
                            Audio307554.this.removeDialog(3);
                            Audio307554.this.pendingItem = null;
                            Audio307554.this.trackInfoTitle = item.title;
                            if (result != null) {
                                Audio307554.this.trackInfoArtist = result.artist;
                                Audio307554.this.trackInfoAlbum = result.album;
                                Audio307554.this.trackInfoYear = result.year;
                            } else {
                                Audio307554.this.trackInfoArtist = "";
                                Audio307554.this.trackInfoAlbum = "";
                                Audio307554.this.trackInfoYear = "";
                            }
                            Audio307554.this.trackInfoShoutcast = "";
                            Audio307554.this.trackInfoDescription = item.description;
                            Audio307554.this.trackInfoScrollY = 0;
                            Audio307554.this.showingTrackInfo = true;
                            Audio307554.this.pendingTask = null;
                            Audio307554.this.showDialog(2);
                        }
                    };
                    // Asset tracks are opened from the app's assets and read by the asset task.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackCallback);
                        this.pendingTask = task;
                        try {
                            String assetPath;
                            String file = item.uri;
                            // The asset path is folder/file, or the bare file name when the
                            // playlist has no folder or an empty one. Example: folder "sounds",
                            // uri "a.mp3" gives "sounds/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder == null || "".equals(folder)) {
                                assetPath = file;
                            } else {
                                assetPath = folder + "/" + file;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            // Return here so the remote task below is not started as well.
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened the info dialog still opens, showing
                            // only title and description.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio307554.this.removeDialog(3);
                                        Audio307554.this.pendingItem = null;
                                        Audio307554.this.pendingTask = null;
                                        Audio307554.this.trackInfoTitle = item.title;
                                        Audio307554.this.trackInfoArtist = "";
                                        Audio307554.this.trackInfoAlbum = "";
                                        Audio307554.this.trackInfoYear = "";
                                        Audio307554.this.trackInfoShoutcast = "";
                                        Audio307554.this.trackInfoDescription = item.description;
                                        Audio307554.this.trackInfoScrollY = 0;
                                        Audio307554.this.showingTrackInfo = true;
                                        Audio307554.this.showDialog(2);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    // Non-asset files have their tags read from the URI.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackCallback);
                    this.pendingTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else if (isNewBadHtml(item.uri)) {
                    this.pendingItem = item;
                    MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {
                        @Override
                        public final void onMetadataLoaded(StreamMetadata result) {
                            Audio307554.this.showTrackInfo(item, result);
                        }

                        @Override
                        public final void onMetadataError(String url, int result) {
                            // A missing or unreadable status page records the URL, so the next
                            // request for it skips the fetch; other errors record nothing.
                            switch (result) {
                                case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
                                case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                    Audio307554.this.lastBadHtml = url;
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                    this.pendingTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                } else {
                    // A URL that failed last time opens the dialog at once without metadata.
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio307554.this.removeDialog(3);
                        Toast.makeText(Audio307554.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the stored mode; any mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.ellelor.mlbbnewheroringtones.R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        selectedItem = submenu.findItem(com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedItem = submenu.findItem(com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_all);
                        break;
                    default:
                        selectedItem = submenu.findItem(com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_off);
                        break;
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the pending request types; on a grant the stored index is set as ringtone,
     * notification or alarm sound. A denial does nothing visible, and the pending state is cleared
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * For expandable lists, an expanded status leads to a fresh expansion and a saved status to a
     * reload with a 24-hour maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio307554_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000);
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

    /**
     * Called when the activity is being recreated for a configuration change; the flag keeps
     * onDestroy and onUserLeaveHint from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate restores; keys must stay identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise no offset is
        // saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the soundboard service once, guarded by both flags, and registers the three receivers,
     * each only if not already registered; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action and a player type of 1 go to SoundboardService through bindService, and
        // the connection callback then reconciles the playlists.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent playIntent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
            playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered here and unregistered in onStop, so broadcasts are handled only
        // while the activity is started.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307554.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache refresh task,
     * unbinds, unregisters every receiver, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable lists are saved, since others are rebuilt from the arrays each time.
        if (this.playlistExpandable) {
            if (!Audio307554_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Both flags are cleared after unbinding so the next onStart binds again.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A colour of -1 is ignored and the previous colour kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Leaving through Home or a similar user action stops playback unless the activity is being
     * recreated for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (!(this.audioService == null || this.retainingInstance || !this.audioService.isPlaying())) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
