/*
 * Presents a soundboard of audio tracks in a RecyclerView and lets each track be played, shared,
 * inspected, downloaded to the cache or set as ringtone, notification or alarm sound. Playback
 * goes through a bound SoundboardService that is driven by Intents whose action strings it
 * supplies, and cache actions go through AudioCacheService. The playlist is either built at once
 * from four resource arrays or, when expandable, loaded, expanded and saved by the
 * Audio307592_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop undoes each of these, so the two must stay paired. Track-info dialogs are filled by
 * background tasks and survive recreation through the saved instance state, and setting a ringtone
 * passes a write-settings check and then a storage-permission check before SetRingtoneService is
 * started.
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
 * Serves as its own click, item-click and context-menu listener, which is why updateList passes
 * this activity three times to the AudioListAdapter constructor. State that must outlive a
 * rotation is written in onSaveInstanceState under the *_KEY constants and read back in onCreate,
 * while the repeat mode and the list scroll position are kept in SharedPreferences instead.
 */
public class Audio307592 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {


    /**
     * Handles the playlist manager's broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED both swap
     * in the manager's static playlist while keeping the current repeat and shuffle modes; only
     * LOADED writes the list back with savePlaylist, and only EXPANDED stops the refresh spinner.
     * PLAYLIST_NOT_LOADED falls back to expanding from the resource arrays, and ERROR only reacts
     * to the ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should follow the new list is decided before playlist is
                // replaced below, because isSameAs compares against the list that is still shown.
                // It is true when the service holds no playlist at all or holds the same one as
                // this screen; a service playing some other list is left alone.
                boolean updatePlaylistService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        updatePlaylistService = true;
                    }
                }

                // The modes are read before the swap and copied onto the new list, so a loaded or
                // expanded playlist inherits the modes currently in effect rather than whatever
                // values it carried when it was stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio307592_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist can return before it hands the list to the service, so
                    // the flag computed above drives a second, unconditional setPlaylist further
                    // down; updateList then rebinds the adapter and restores the saved scroll
                    // position.
                    updateServicePlaylist(playlist);
                    updateList();

                    // Writes the freshly loaded list back through the manager's SAVE action, which
                    // also sets the manager's static playlist reference to this instance.
                    savePlaylist();

                    if (updatePlaylistService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no stored playlist could be loaded, the list is
                // rebuilt by expanding the resource arrays; expandPlaylist also starts the refresh
                // spinner, which the EXPANDED branch below stops.
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updatePlaylistService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        updatePlaylistService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio307592_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    updateList();

                    if (updatePlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner is stopped even when the manager returns a null playlist, so an
                // expansion that yields nothing still leaves the refresh item usable.
                stopRefreshSpinner();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any name the enum lacks, so the sender and this
                // receiver must share the same enum. A missing extra leaves status null and
                // nothing happens.
                String statusValue = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusValue != null) {
                    status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshSpinner();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri flags with the file system and with what the audio
     * service is doing, on a background thread, and returns true when any flag was touched so
     * onPostExecute can redraw the list. host must be assigned before execute, since
     * doInBackground dereferences it without a check. The activity keeps the task in syncTask,
     * which onStop cancels.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio307592 host;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean playlistChanged = false;
            if (host.playlist != null && host.cacheService != null) {
                // When storage is not available keepDownloaded is false, so every item marked
                // saved loses that mark below even if its file still exists on disk.
                boolean keepDownloaded = CachePreferences.isStorageAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // When the service plays a different playlist, nowPlayingItem is
                    // AudioItem.empty(), so isPlayingUri is false for each track and every PLAYING
                    // or STREAMING mark in this list is reset to STOPPED.
                    boolean isPlayingThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isPlayingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = host.playlist.size();
                    for (int trackIndex = 0; trackIndex < numItems; trackIndex++) {
                        // Cancellation is polled once per track, so onStop's cancel(true) ends the
                        // loop within one iteration rather than after the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = host.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingUri = audioItem.isSameAs(nowPlayingItem);
                            if (host.cacheService.containsItem(uri)) {
                                CacheItem item = host.cacheService.getItem(uri);

                                // A saved mark survives only when storage is usable and the cached
                                // file exists; for example a saved item whose file was deleted
                                // gets setSaved(uri, false) and the list is flagged for a redraw.
                                if (item.saved && !(keepDownloaded && host.isCacheFileAvailable(uri))) {
                                    playlistChanged = true;
                                    host.cacheService.setSaved(uri, false);
                                }
                                CacheItem.CacheState state = item.state;

                                // Queued items are downloaded only when auto-download is on, and
                                // never when the item is not downloadable or is a live stream;
                                // both trailing downloadItem flags are false here, unlike the
                                // context-menu download actions.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is stale unless the service is
                                    // playing this very track of this very playlist; stale marks
                                    // become STOPPED.
                                    if (!isPlayingThisPlaylist || !isPlayingUri) {
                                        playlistChanged = true;
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // After stale marks are cleared, the now-playing track is re-marked
                            // from the service's live state: STREAMING or PLAYING while playing,
                            // PAUSED while paused. A stopped service leaves the cached state as it
                            // is. playlistChanged is set even when the new state equals the old
                            // one.
                            if (isPlayingThisPlaylist && isPlayingUri) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        playlistChanged = true;
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        playlistChanged = true;
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (host.audioService.isPaused()) {
                                    playlistChanged = true;
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the saved marks can be checked;
                    // playback marks are left untouched until a later sync with the service
                    // present.
                    int numItems = host.playlist.size();
                    for (int trackIndex = 0; trackIndex < numItems; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = host.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (host.cacheService.containsItem(uri)) {
                                CacheItem item = host.cacheService.getItem(uri);
                                if (item.saved && !(keepDownloaded && host.isCacheFileAvailable(uri))) {
                                    playlistChanged = true;
                                    host.cacheService.setSaved(uri, false);
                                }
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; a cancelled task skips the redraw, and a
         * false result means no flag changed, so the adapter is not notified.
         */
        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            if (!isCancelled()) {
                if (playlistChanged) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service's playlist is the one this screen
     * shows, so broadcasts about another list never move this seek bar or change this status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingThisPlaylist();
            if (isCurrentPlaylist) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                    // recyclerView is dereferenced without a check; the receiver is registered in
                    // onStart, after onCreate has assigned it. Any state change rebinds every row
                    // against the new service state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    // When seekBar is null the position update is dropped entirely, including the
                    // time text next to it.
                    if (seekBar != null) {
                        int milliSecs = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(milliSecs);
                        setCurrentTimeText(formatTime(milliSecs));
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    // Only a non-null message replaces the status text; setStatusText also stores
                    // it in statusText so the message is saved and restored across recreation.
                    String msg = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setStatusText(msg);
                    }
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
     * Registered in onStart for the RINGTONE_SET and ERROR outcomes of SetRingtoneService and
     * unregistered in onStop.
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
     * These three values serve as the request codes passed to ActivityCompat.requestPermissions
     * and as the parked ringtone kind in pendingRingtoneType; onRequestPermissionsResult and
     * setWithStoragePermission map them back to RingtoneManager types, so they must stay distinct
     * from each other and from other request codes the superclass handles.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle:
     * DIALOG_GET_TRACK_INFO is the spinner shown while details load, DIALOG_TRACK_INFO the dialog
     * with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; renaming one side without
     * the other silently loses that value after a rotation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh-menu state: whether the spinner should start once the menu
     * exists, whether the refresh item is kept, and whether the playlist comes from the manager.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";


    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the string
     * "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * recreated for a configuration change, and reset in onPause. While true, onDestroy and
     * onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    private static boolean sAutoShow = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    private String statusText;

    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item, refreshMenuItem is
     * that item or null, and progressWhenReady remembers a spinner request made before the menu
     * existed.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    /**
     * True while the track-info dialog is up; its OK button and cancel clear it, and it is saved
     * so a rotation rebuilds the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by this screen. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's in PlaylistManagerReceiver, which is why comparisons
     * with the service's list use isSameAs and not ==.
     */
    private Playlist playlist;

    /**
     * -1 until onCreate fills it from ResourceHelper.getThemeColor; it is passed to
     * ResourceHelper.getAppName when a share text falls back to the app name.
     */
    int shareIconRes = -1;

    /**
     * A ringtone request parked while a permission dialog or the settings screen is open; -1 in
     * both means nothing is pending. Each way out of the permission flow, granted, denied or
     * cancelled, resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences in onStart; the service itself is given player type 1
     * everywhere in this class, whatever this field holds.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, which lets
     * onStart skip a second registration and onStop skip an unregister that would throw.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reused by setRepeatMode so rapid repeat changes replace the text of one toast instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Views looked up lazily by setStatusText and setCurrentTimeText; onStop and playTrackAt clear
     * trackTitleView so the next call finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Contents of the track-info dialog, set by the info callbacks or setTrackInfo before
     * showDialog and read in onPrepareDialog, where an empty or null string hides that section.
     * All of them, with the scroll offset, are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * When true, track 0 is played as soon as the service connects or the list is updated, and the
     * flag is then cleared; onCreate starts it as false.
     */
    private boolean autoPlayPending;

    private int stateMaskW = -536870913;
    private int stateMaskX = -536870913;

    /**
     * audioBound tracks a live connection, while serviceStarted records that bindService was
     * called; together they keep onStart from binding twice and let onStop unbind even before the
     * connection callback has arrived.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean serviceStarted = false;

    /**
     * Feature switches: the four menu flags decide which context-menu entries exist and also guard
     * the matching actions in onContextItemSelected, while shareActionEnabled decides whether the
     * options menu keeps its share button.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each tick of blinker to decide whether the current-time view is shown or hidden
     * next.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

    AudioItem pendingItem;
    /**
     * May be written by the metadata task's error callback and is read on the main thread by
     * hasNewBadHtml; volatile makes the latest write visible without locking. It is also saved in
     * the instance state.
     */
    volatile String lastBadHtml;
    private CacheSyncTask syncTask;

    /**
     * Rotation captured in onCreate; onPause compares it with the current rotation to tell a
     * rotation change from the user leaving the screen.
     */
    private int displayRotation = -1;

    private CacheLoader cacheStateHolder;

    /**
     * The info task in flight, if any. The progress dialog's cancel, onDestroy and the result
     * callbacks clear it; cancelling uses cancel(true), which may interrupt the task's thread.
     */
    TrackInfoTask activeTask;


    /**
     * On connect, adopts the service's playlist when it is the same list, keeping the service's
     * current index and state, or hands this screen's list over when the service holds none or an
     * empty one. A different non-empty playlist in the service is left as it is.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service is reached through the binder's serviceRef; audioService is checked for
            // null before any use below.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist newPl = audioService.getPlaylist();

                if (newPl != null && newPl.size() != 0) {
                    if (playlist.isSameAs(newPl)) {
                        // Taking the service's instance means later index changes made here and in
                        // the service apply to one shared object; the adapter is switched to it as
                        // well so the rows show the service's current track.
                        playlist = newPl;

                        audioService.playerType = 1;

                        // Auto-play is switched off each time a playlist is adopted or handed over
                        // in this callback, so binding alone is not meant to start sound; playback
                        // is requested through playTrackAt or the play button.
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    audioService.setAutoPlay(false);
                }
                // A play request recorded before the connection existed is carried out now by
                // starting track 0, then cleared so it runs only once.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * On connect, switchCache selects the file Audio307592_cache.dat before the sync task or the
     * context menu look anything up through cacheService. Disconnecting clears cacheBound and
     * cacheStateHolder but leaves the cacheService reference in place.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio307592_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStateHolder = null;
        }

    };

    /**
     * Each tick flips the current-time view between visible and invisible; blinkVisible holds the
     * visibility to apply on the next tick, and nothing happens while the view has not been looked
     * up.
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

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms on the seek bar while the service is playing; once playback stops, one last run updates
     * the views and does not repost. A position of -1 shows 0:00, and the widget clamps
     * setProgress(-1) to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Back from the write-settings screen: if the grant now exists and a request is parked, the
     * flow continues with the storage-permission step; if not, the parked request is dropped. The
     * superclass still sees every result, including this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setWithStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this screen's playlist to the service and starts
     * at the playlist's current index, or 0 without a playlist. Prev and next go to the service
     * when it plays this list; otherwise they only move the local current index and redraw, with a
     * toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    // Commands travel as service Intents built from the action strings the service
                    // supplies, so the service's command handling, not this activity, performs the
                    // change; the index and player type ride along as extras.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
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
                    Intent biIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(biIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent biIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(biIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent biIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(biIntent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent biIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(biIntent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle mode is computed but never applied.
                Playlist.ShuffleMode shuffleMode;
                String toastMessage;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a tap while
                // ONE_TRACK is stored saves ALL_TRACKS in preferences, applies it to the service
                // and playlist, and shows the repeating-all toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * The menu group encodes the action and the item id encodes the list row, as built in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass. Every
     * handled group returns true, even when a feature flag, a null playlist or a missing service
     * made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = false;
        int position = item.getItemId();
        if (position != -1) {
            int menuId = item.getGroupId();
            switch (menuId) {
                case 1:
                    // Setting any system sound needs WRITE_SETTINGS first; without it the request
                    // is parked and the system settings screen is offered, and onActivityResult
                    // resumes the flow from there.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    retVal = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    retVal = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    retVal = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Shares plain text through an ACTION_SEND intent; startActivity is
                        // reached only when an item was found and a text built, otherwise a toast
                        // explains the failure.
                        AudioItem audioItem = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = formatTrackLabel(audioItem);
                                // formatTrackLabel returns an empty string for an empty label, and
                                // this fallback then shares the app name instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, shareIconRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    retVal = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean islive = audioItem.type.isLiveStream();
                            // The item is parked in pendingItem before showDialog because
                            // onPrepareDialog for DIALOG_GET_TRACK_INFO reads it to choose and
                            // start the matching info task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    retVal = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Groups 11 and 12 differ only in the last downloadItem flag and in the
                        // AUTOPLAY extra sent when the cache service is not connected: 11 passes
                        // true, 12 false. Without a connection the request still runs, sent by
                        // startService to the cache service.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    retVal = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    retVal = true;
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancelling needs a connected cache service; without one this group
                            // does nothing and still reports the item as handled.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    retVal = true;
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    retVal = true;
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    retVal = true;
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; any other row is ignored. Auto-play is turned off
                    // first so the command does not roll on to another track.
                    if (audioService != null && playlist != null ) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent biIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(biIntent);
                        }
                    }
                    retVal = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null ) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent biIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(biIntent);
                        }
                    }
                    retVal = true;
                    break;
                case 18:
                    boolean handled = false;
                    if (audioService != null && playlist != null ) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        // For the current track the service position is reset along with the
                        // cached progress; for any other row only the cached progress is zeroed,
                        // which needs the cache service. The list is redrawn only when something
                        // was actually reset.
                        if (playing && playlist.isCurrentIndex(position)) {

                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else {

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    retVal = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    retVal = true;
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * The RecyclerView and its layout manager must exist before updateList runs further down, and
     * the saved bundle is read before the playlist is loaded because retrieveTrackInfo changes the
     * age limit passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307592_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareIconRes == -1) {
            shareIconRes = ResourceHelper.getThemeColor(this);
        }

        boolean retrieveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // retrieveTrackInfo is true when an info lookup was in progress at save time, shown by
            // a restored pendingItem, or when the info dialog was showing.
            retrieveTrackInfo = (pendingItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        autoPlayPending = false;

        // While the manager is still loading for an earlier instance, no new load is started. The
        // refresh flags are recomputed only on a fresh start, since a restored bundle already
        // holds them, and the spinner resumes if an expansion is under way.
        if (Audio307592_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio307592_track_types, R.array.Audio307592_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio307592_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307592_track_types, R.array.Audio307592_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;

                // A plain start passes a limit of 86,400,000 ms, one day, to the stored playlist;
                // when track info was showing or being fetched at save time, 0 is passed instead.
                boolean onCreateOrOnReattach = (!showingTrackInfo && !retrieveTrackInfo);
                long maxAgeInMillisecs = onCreateOrOnReattach ? 86400000L : 0L;
                loadPlaylist(maxAgeInMillisecs);
            } else {

                // A playlist that is not expandable is built synchronously from the file, title,
                // description and type arrays, so it is shown at once without the manager service.
                // Its id string is the same one expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio307592/playlist_790458_617121_307592";
                builder = builder.addTracks(this, R.array.Audio307592_track_files, R.array.Audio307592_track_titles, R.array.Audio307592_track_descriptions, R.array.Audio307592_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        // The rotation at creation time is kept for onPause, which uses it to tell a rotation from
        // leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so the info layout is
     * inflated once into trackInfoView and refilled in onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO :
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling the spinner also cancels the running task and removes the
                        // dialog so the next request builds a fresh one; with no active task the
                        // dialog simply closes.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO :
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancel clear showingTrackInfo, so a later rotation does
                // not rebuild a dialog the user already closed.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default :
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when refreshNeeded; a spinner request made before the menu
     * existed, recorded in progressWhenReady, is applied now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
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

        MenuItem item = null;

        if (refreshNeeded) {
            item = menu.findItem(R.id.refresh);
            refreshMenuItem = item;
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    /**
     * Playback is stopped only when the activity is really ending, not when retainingInstance
     * shows a configuration change; any running info task is cancelled and dropped, and the
     * service reference is cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * The share text prefers what the service is playing: its now-playing title, unless empty or
     * equal to the no-track string, plus a space and the uri when the item is remote. For example
     * a title T and remote uri U give the listening-to text for T, a space, then U. An inactive
     * service falls back to the playlist's current item, then to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String shareText = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = formatTrackLabel(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, shareIconRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            retVal = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so updateList can restore it when the
            // expanded list arrives.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            retVal = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retVal = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retVal = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retVal = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle selection is not applied; the item falls through to the superclass.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retVal = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            retVal = true;
        }

        // Any item id left unhandled above reaches the superclass.
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * When the screen pauses while the service plays and the rotation equals the one captured in
     * onCreate, playback is stopped; when the rotation differs, sound keeps playing through the
     * recreation. The list position is saved either way.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListIndex();

        // Cleared so an onDestroy after an ordinary pause counts as final unless
        // onRetainCustomNonConfigurationInstance sets the flag again.
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs just before each display; for DIALOG_GET_TRACK_INFO this is also
     * where the lookup task is chosen and started, so showing that dialog is what triggers the
     * work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO :
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section, artist, album, year, stream metadata and description,
                    // shows its heading, rule and text only when its string is non-empty;
                    // otherwise all three are GONE so no empty heading remains.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View ruler = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    ruler = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    ruler = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    ruler = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the ScrollView has been laid
                            // out with the new text; trackInfoScrollY is 0 for a new dialog and
                            // the saved offset after a rotation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks the source of details by item type: live streams fetch stream metadata unless
            // their uri equals lastBadHtml, in which case empty metadata is shown at once; other
            // items read tags through an asset or remote info task.
            case DIALOG_GET_TRACK_INFO :
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {

                                @Override
                                public void onMetadataLoaded(StreamMetadata data) {
                                    showTrackInfo(item, data);
                                }

                                @Override
                                public void onMetadataError(String content, int httpResponseCode) {
                                    // Error codes -3 and -1 record the returned content in
                                    // lastBadHtml, which hasNewBadHtml compares with item uris and
                                    // which is saved across recreation; other codes leave it
                                    // unchanged.
                                    switch (httpResponseCode) {
                                        case -3 :
                                        case -1 :
                                            lastBadHtml = content;
                                            break;
                                        default :
                                            break;
                                    }
                                }
                            });
                            activeTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                    } else {
                        pendingItem = item;
                        // Runs when an info task finishes: removes the spinner, fills the dialog
                        // fields from the result, using empty strings when the result is null, and
                        // shows DIALOG_TRACK_INFO. The stream section is always blank for these
                        // non-stream tracks.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {

                                removeDialog(DIALOG_GET_TRACK_INFO);
                                pendingItem = null;

                                trackInfoTitle = item.title;
                                if (result != null) {
                                    trackInfoArtist = result.artist;
                                    trackInfoAlbum = result.album;
                                    trackInfoYear = result.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                activeTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened relative to the playlist folder when one is set; for
                        // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3", while an
                        // empty folder leaves the uri as is.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            activeTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                activeTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            pendingItem = null;
                                            activeTask = null;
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
                            activeTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed on a later main-thread pass
                    // and a toast reports the failure; posting keeps the removal out of the
                    // dialog's own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio307592.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored repeat mode; OFF, or any mode
     * without its own entry, checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int itemId = R.id.repeat_mode_off;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK :
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        itemId = R.id.repeat_mode_all;
                        break;
                    default :
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the parked ringtone request when the storage permission was granted; an empty
     * grantResults, as for an interrupted request, counts as denied. The parked values are cleared
     * on every path, including request codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED runs the expansion again, SAVED reloads with the one-day age
     * limit, and any other status does nothing. The ad is refreshed only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio307592_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only when the activity is being recreated for a configuration change, so the flag tells
     * onDestroy and onUserLeaveHint to keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when set, so onCreate reads null for it otherwise. The scroll
     * offset is taken from the live dialog view; if the dialog is not showing no offset is written
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the soundboard service at most once per start; serviceStarted blocks a second bind if
     * onStart runs again before the connection callback. Each receiver is registered only if its
     * field is null, matching the unregister calls in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and the
            // PLAYER_TYPE extra travel with the bind intent.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * and undoes each bind and registration made in onStart. Unbinding is keyed on serviceStarted
     * as well as audioBound because bindService was already called even if the connection has not
     * reported in, and unbindService throws for a connection that was never bound.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio307592_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioBound || serviceStarted) {
            unbindService(audioConnection);
            audioBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Also clears progressWhenReady, so a spinner request pending at stop is not replayed when
        // the menu is rebuilt.
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 means none was found, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Runs when the user leaves by Home or by switching apps; playback is stopped unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307592_activity_title);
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored; any other
     * position plays that row.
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
     * Builds the long-press menu with the group id as the action and the row position as the item
     * id, which onContextItemSelected decodes. Invalid positions get no entries, and the ringtone
     * entry also needs a device whose phone type is not PHONE_TYPE_NONE.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhone()) {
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

    // Builds the share text "listening to <title (artist, album, year) [uri]>".
    private String formatTrackLabel(AudioItem item) {
        // Details are appended in parentheses in the order artist, album, year, skipping empty
        // parts; for example title T, artist A, no album and year Y give "T (A, Y)", and a title
        // with none of the three stays bare. A remote item then gets a space and its uri.
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of setting a system sound: with the storage permission held it calls
     * setItemAsType at once and clears the parked request; otherwise it asks for the permission,
     * first showing a rationale dialog when the platform asks for one. The request code doubles as
     * the ringtone kind so onRequestPermissionsResult can resume with pendingItemIndex.
     */
    private void setWithStoragePermission(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio307592.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown code does nothing, but the parked request is still cleared.
            switch (requestCode) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setItemAsType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setItemAsType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setItemAsType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio307592_playlist.json with the given age
     * limit; the outcome arrives later as a broadcast to PlaylistManagerReceiver, LOADED,
     * NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.action.LOAD", null,
                this, Audio307592_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307592_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The instance returned by StreamMetadata.empty() counts as no data. With real metadata the
     * title gains the current song after a blank line, so station S playing song X gives S, two
     * line separators, then X; an empty song title leaves just S. Artist, album and year are
     * always cleared for streams.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status is shown as online and zero as offline, followed by one line each
            // for current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the active task and parked item at once, then posts the dialog switch to the handler
     * so it runs on the main thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist when present and stores it under
     * REPEAT_MODE in the shared SoundBoardActivity preferences, where getRepeatMode looks first;
     * commit writes synchronously. A null or empty message, as the options-menu entries pass,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing by back or outside touch goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a connected cache service or with a null or empty uri; otherwise true only
     * when the path the cache service reports for the uri exists on disk.
     */
    private boolean isCacheFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false, so no
     * metadata fetch is started for it.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int milliSecs) {
        return TimeFormatter.format(milliSecs);
    }

    /**
     * First step of setting a system sound on API 23 and later: parks the request, then on OK
     * opens the system write-settings screen for this package with WRITE_SETTINGS_REQUEST_CODE,
     * and onActivityResult resumes. Negative, cancel or any other button clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping the current track selected if it is still present.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service holds no playlist the
        // new one is simply handed over; otherwise the checks below decide whether the current
        // track is carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) playlist)) {
                    // A playlist in the service that is not the same list returns early, leaving
                    // the service and its playlist untouched.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when the new list has the same item at that position;
                    // otherwise the current item is looked up by item and then by uri. For example
                    // a track that moved from index 2 to 4 is found again at 4; if it is not found
                    // the new list keeps its own index.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so the swapped list reports the
                // same playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text in statusText first, so it is saved with the instance state even when the
     * view cannot be found yet.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index even when no service is known, then, if the adapter has an
     * item at that position and the service is known, hands the list over and sends a play Intent
     * carrying the index. When not bound it binds again, reusing the play intent, and marks
     * serviceStarted so onStop unbinds.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so setStatusText looks the view up again on its next call.
            trackTitleView = null;
            if (!audioBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last checks before SetRingtoneService does the work: external storage must be mounted, a
     * playlist present, the index valid, the item not a live stream, and a ringtone needs a phone.
     * Each failure shows a toast, and ringtoneType must be one of the three RingtoneManager types
     * or getRingtoneTypeName throws while building it.
     */
    private void setItemAsType(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's static playlist with a builder-made playlist carrying the shared id,
     * source and current modes, with no tracks added here, then asks the manager service to fill
     * it from the four resource arrays and save it to Audio307592_playlist.json. The spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio307592_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio307592/playlist_790458_617121_307592";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio307592_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307592_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307592_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307592_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307592_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307592_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
     * the position stored by saveListIndex, 0 when none was stored.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio307592));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-play fires when the service is stopped, or when it is paused on another
            // playlist; && binds tighter than ||, so a stopped service plays track 0 whichever
            // list it holds. The flag is cleared either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored preference wins and defaults to OFF; a stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Stores the first fully visible row under listIndex in this activity's private preferences;
     * -1, meaning no row is fully visible as with an empty list, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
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
     * True only when the service is bound and holds a playlist isSameAs this one; prev and next,
     * the playback receiver and the context-menu checks use the same test to decide whether the
     * service or only the local list is affected.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes; from API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a telephony service is treated as a phone; only PHONE_TYPE_NONE counts as
     * not a phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item's view with a progress layout; if the menu is not built yet, the
     * request is remembered in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307592.PlaylistManager.action.SAVE", null,
                this, Audio307592_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307592_playlist.json");
        Audio307592_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
}
