/*
 * Shows a list of sound tracks and controls their playback through a bound soundboard service,
 * which receives play, pause, stop, previous and next requests as intents. The list is built in
 * one of two ways. It is either built directly from resource arrays, or, when it is expandable,
 * loaded from or expanded into a cached JSON file by a separate playlist manager service. That
 * manager's broadcasts replace the activity's playlist, which is then passed on to the audio
 * service. A long press on a row opens a context menu whose group ids choose ringtone,
 * notification, alarm, share, track info, download and cache actions. The sound-setting actions
 * first get write-settings and storage permissions, and carry the request across those
 * asynchronous steps in pendingRequestType and pendingRequestIndex. Receivers and the service
 * binding are set up in onStart and removed in onStop, and playback stops when the user leaves the
 * screen unless only the display rotation changed.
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
 * A playable list of audio tracks.
 */
@SuppressWarnings("UnnecessaryInterfaceModifier")
public class Audio307586
    extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // AndromoActivity
    private   static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    // Analytics
    private static boolean firstRun = true;

    // Identifiers for the source of the content we display
    int sourceId = -1;

    // Permission requests
    private static final int REQUEST_SET_RINGTONE_STORAGE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_STORAGE = 2;
    private static final int REQUEST_SET_ALARM_SOUND_STORAGE = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the storage codes 1
     * to 3, which serve as permission request codes, switch labels in onRequestPermissionsResult
     * and sound-type selectors all at once.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Which sound type (1 to 3) and which track index a permission flow belongs to, with -1 in
     * both meaning nothing is pending. They are stored before any dialog or request is shown,
     * because the results arrive later in callbacks that have only these fields to find the track.
     * Every exit path sets them back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * The audio cache state has changed
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @SuppressWarnings("RedundantRequired")
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    // Inflated views and dialogs
    // Track info dialog view
    private View trackInfoView;

    // Track info dialog values
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog (id 2). They are filled before showDialog(2) and written out
     * in onSaveInstanceState, so the dialog can be rebuilt after the activity is recreated. A null
     * or empty value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Status of get track info task, what item we're getting it for and the last bad track info uri
    @SuppressWarnings("CanBeFinal")
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata fetch failed with error reason -1 or -3. It is
     * volatile so a value written by the fetch callback is seen wherever it is read next. It is
     * saved in the instance state under its own key.
     */
    volatile String lastBadHtml;

    // Status of show track info dialog
    @SuppressWarnings("CanBeFinal")
    boolean showingTrackInfo;

    /**
     * Task for finding out information about the audio cache state.
     */
    @SuppressWarnings("CanBeFinal")
    final class CacheStateTask
            extends AsyncTask {
        /**
         * Activity whose playlist, cacheService, audioService and recyclerView the task reads. It
         * must be set before execute, because doInBackground dereferences it with no null check.
         */
        Audio307586 activity;

        @SuppressWarnings({"RedundantCast", "EmptyMethod"})
        @Override
        protected final void onCancelled() {
        }

        /**
         * Brings every playlist item's cache entry into line with what the audio service is doing,
         * and returns true when any entry changed so that onPostExecute redraws the list. It runs
         * off the UI thread and stops early between items once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doNotify;

            // Without a playlist or a bound cache service there is nothing to bring into line, so
            // the result is false and nothing is redrawn.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The cleanup and prefetch preferences are read once per run, so a preference
                // change during a run takes effect on the next run.
                boolean doCleanup    = CachePreferences.isStorageAvailable();
                boolean doPrefetch   = CachePreferences.isAutoDownloadEnabled();

                if(activity.audioService!=null) {
                    // The service's current item is used only when the service holds this same
                    // playlist. Otherwise AudioItem.none() is used, so no row counts as current
                    // and the "current item" block below never runs.
                    boolean          isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem     = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int     playlistLength = activity.playlist.size();
                    doNotify = false;
                    // isCancelled is checked on every pass, so the cancel(true) in onStop ends the
                    // loop between items rather than after the whole list.
                    for(int i=0; (i<playlistLength) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrent = item.isSameAs(currentItem);

                            // SAVING
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved flag is cleared unless cleanup is on and the cached file
                                // is still on disk. With cleanup off it is always cleared. With
                                // cleanup on it is cleared only when the file is missing.
                                if (cacheItem.saved
                                        && !(doCleanup && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    doNotify = true;
                                }

                                // DOWNLOADING
                                CacheItem.CacheState st = cacheItem.state;
                                // QUEUED entries are downloaded only when prefetch is on, and only
                                // for downloadable items that are not streams. The third argument
                                // is false, matching the AUTOPLAY=false intent that context menu
                                // group 12 sends.
                                if ((doPrefetch) && (st == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else
                                if ((st == CacheItem.CacheState.PLAYING) || (st == CacheItem.CacheState.STREAMING)) {
                                    if ((!isSamePlaylist) || (!isCurrent)) {
                                        // No longer playing on this track...
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        doNotify = true;
                                    }
                                }
                            }
                            // The current row then takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused. If the service is
                            // neither playing nor paused, the entry keeps whatever state it had.
                            if ((isSamePlaylist) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // We are streaming this item
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        doNotify = true;
                                    } else {
                                        // We are playing this item
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        doNotify = true;
                                    }
                                } else
                                if (activity.audioService.isPaused()) {
                                    // We have paused on this item
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    doNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the saved flags are brought into line,
                    // using the same cleanup rule as above. Playback states are left untouched
                    // because there is nothing to compare them with.
                    int     playlistLength = activity.playlist.size();

                    // SAVING
                    doNotify = false;
                    for(int i=0; (i<playlistLength) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getItem(uri).saved
                                    && !(doCleanup && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                doNotify = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                doNotify = false;
            }

            return (Boolean) (doNotify);
        }

        /**
         * Runs on the UI thread. A full notifyDataSetChanged is used because any number of rows
         * may have changed. Nothing is redrawn if the task was cancelled or found no change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean doNotify = (Boolean) result;
            if (!isCancelled()) {
                if (doNotify) {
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
    /**
     * Handle to the cache-state task, so onStop can cancel it and drop the reference.
     */
    private CacheStateTask cacheStateTask;

    // Toolbar
    private MenuItem refreshItem;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet.
     * onCreateOptionsMenu calls showRefreshAction once refreshItem is found.
     */
    private boolean  refreshInProgress;

    // True if playlist is, or was at last save, expandable
    private boolean  playlistExpandable;

    // Set on start that we start playing at end of expansion
    private boolean  needsExpand;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while the
     * activity is being recreated for a configuration change. onDestroy and onUserLeaveHint check
     * it so that playback keeps going during that time.
     */
    private boolean  exiting;

    // Audio cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheHolder;

    // Create the ServiceConnection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Cast the IBinder and get AudioService instance
            ServiceBinder binderBridge   = (ServiceBinder) binder;
            // The binder carries a reference to the service instance. audioService is tested for
            // null below before it is used.
            audioService = (AudioService) binderBridge.serviceRef.get();
            serviceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this activity's list with
                    // request type 1 and autoplay off. So binding alone never starts playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Prefer playlist from service if it is the same
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            // Tell the adapter about the service's playlist
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // If we flagged that we need to expand, do it now
                    if (needsExpand) {
                        playTrack(0);
                        needsExpand = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service loads this activity's own cache file. After that, containsItem
     * and getItem calls from the cache-state task and the menu see the stored entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Cast the IBinder and get AudioCacheService instance
            ServiceBinder binderBridge   = (ServiceBinder) binder;
            cacheService = (AudioCacheService) binderBridge.serviceRef.get();
            cacheBound   = true;
            cacheService.switchCache("Audio307586_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound   = false;
            cacheHolder  = null;
        }
    };

    /**
     * Audio service and the options shown for its tracks
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Switches for the context menu entries and the share action. Each menu switch is checked both
     * when the menu is built and again when an entry is chosen.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    @SuppressWarnings("CanBeFinal")
    public class AudioServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("RedundantRequired")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this activity's playlist. That way,
            // playback of another list does not move this seek bar, change the time label or
            // redraw these rows.
            String action = intent.getAction();
            if(isSelfPlaying()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                    // A state change can change the indicator of any row, so the whole list is
                    // redrawn.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0. The same value drives the seek bar
                        // and the formatted time label.
                        int seekPos = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        showCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    // The service's error text replaces the title line and is also kept in
                    // statusText, so onSaveInstanceState can restore it after recreation.
                    String errMsg = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        showStatusText(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Listens for the results of setting a ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @SuppressWarnings("RedundantRequired")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Listen for the loading/expansion of the playlist
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("RedundantRequired")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results. LOADED and EXPANDED both take the manager's playlist,
            // put back the stored repeat and shuffle modes, and pass it to the service and the
            // adapter. NOT_LOADED starts an expansion, and an expansion error only stops the
            // refresh progress.
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is to take the new list
                // only when it has none, or when its list isSameAs the one shown now. A service
                // playing some other list is left as it is.
                boolean wantsPlay = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
                        wantsPlay = true;
                    }
                }

                // Get parameters before replacing with the service values
                Playlist.RepeatMode useRepeat = currentRepeatMode();
                Playlist.ShuffleMode useShuffle = currentShuffleMode();

                // The manager hands its result over through a static holder. A null result means
                // there is nothing to show, and the broadcast changes nothing.
                Playlist temporaryPlaylist = Audio307586_PlaylistManager.getCurrentPlaylist();
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = useRepeat;
                    playlist.shuffleMode = useShuffle;

                    // syncServicePlaylist keeps the service's current index and position when its
                    // list still matches the new one, so a loaded list does not restart the track
                    // that is playing.
                    syncServicePlaylist(playlist);

                    // If this was asynchronous, tell the adapter about the playlist
                    refreshAdapter();

                    // If we expanded, save
                    savePlaylist();

                    if (wantsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The cache held no usable playlist, so expandPlaylist builds a fresh one from the
                // resource arrays and starts the refresh progress.
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wantsPlay = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
                        wantsPlay = true;
                    }
                }

                // Get parameters before replacing with the service values
                Playlist.RepeatMode useRepeat = currentRepeatMode();
                Playlist.ShuffleMode useShuffle = currentShuffleMode();

                Playlist temporaryPlaylist = Audio307586_PlaylistManager.getCurrentPlaylist();
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = useRepeat;
                    playlist.shuffleMode = useShuffle;

                    syncServicePlaylist(playlist);

                    // If this was asynchronous, tell the adapter about the playlist
                    refreshAdapter();

                    if (wantsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Expansion has finished, so the refresh progress stops whether or not a playlist
                // came back.
                hideRefreshAction();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING needs handling here, and it stops the
                    // refresh progress.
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
     * Stored playlist object
     */
    private Playlist playlist;

    /**
     * Text views
     */
    private TextView titleView;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Layout manager used both to save the first fully visible row and to scroll back to it in
     * refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * SeekBar position
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility the blinker gives the time label on its next run. It flips on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Player type, loaded from preferences
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for repeat mode messages
    private Toast toast = null;

    // Toolbar color
    private int toolbarColor = -536870913;
    private int defaultToolbarColor = -536870913;
    private int toolbarSwatch;

    /**
     * True when the playlist is expandable. The refresh menu item is then kept, and otherwise
     * onCreateOptionsMenu removes it. It is saved and restored with the instance state.
     */
    private boolean refreshNeeded;

    // Handler and time
    private final Handler handler = new Handler();

    /**
     * Each run shows or hides the time label in turn, so repeated runs make it blink. It does
     * nothing while currentTimeView is null.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
     * Progress updating task
     */
    private Runnable progressUpdater = new Runnable() {
        // Copies the service's playback position to the seek bar and the time label, then
        // reschedules itself. It does nothing while either the service or the seek bar is null.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 is still passed to the bar, but the label shows 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        showCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        showCurrentTime("0:00");
                    }

                    // Reschedules itself every 1000 ms only while playing. It stops on its own
                    // when playback pauses or stops, and must be posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };


    /**
     * Build the "listening to" text for an item.
     * @param  item  the item
     * @return the text to share
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor uri, gives an empty string.
        String nowPlaying = "";

        if (item != null) {
            String title   = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean     hasArtistValue  = ((artist != null) && (artist.length() > 0));
                boolean     hasAlbumValue   = ((album != null) && (album.length() > 0));
                boolean     hasYearValue    = ((year != null) && (year.length() > 0));
                // The title is followed by whichever of artist, album and year are present, in
                // parentheses and joined by a comma and space. Title T with artist A and year Y
                // gives "T (A, Y)". With only album Al it gives "T (Al)". With none of them it
                // gives just "T".
                if ((hasArtistValue) ||
                    (hasAlbumValue) ||
                    (hasYearValue)
                    ) {
                    nowPlaying = nowPlaying + title + " (";
                    if (hasArtistValue) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbumValue) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYearValue) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else {
                        if (hasAlbumValue) {
                            nowPlaying = nowPlaying + album;
                            if (hasYearValue) {
                                nowPlaying = nowPlaying + ", " + year;
                            }
                        } else {
                            if (hasYearValue) {
                                nowPlaying = nowPlaying + year;
                            }
                        }
                    }
                    nowPlaying = nowPlaying + ")";

                } else {
                    nowPlaying = title;
                }

                // Items that show their uri get it appended after one space, for example "T (A)
                // <uri>". A space is added only if some text came before the uri.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += ' ';
                    }
                    nowPlaying += item.uri;
                }

            } else {
                // Without a title, the uri alone is used if it is non-empty. Otherwise the text
                // stays empty.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // A non-empty text becomes the argument of the listening_to format string, and that
        // result is what is shared. An empty text is returned as an empty string.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private void ensureStoragePermission(int whichType, int atIndex) {

        // The type and index are stored first, because the request can finish later in
        // onRequestPermissionsResult, which reads them back to find the track.
        pendingRequestType = whichType;
        pendingRequestIndex = atIndex;

        // Without WRITE_EXTERNAL_STORAGE the permission is requested, after a rationale dialog
        // when the platform asks for one. The sound type (1 to 3) is used as the request code so
        // the result can be routed to the right sound type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("RedundantRequired")
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored pendingRequestType serves as the request
                                        // code. It still holds the value given to this method,
                                        // because the dialog is the only thing that ran in
                                        // between.
                                        ActivityCompat.requestPermissions(Audio307586.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Declining or dismissing drops the pending request, so a
                                        // later result cannot act on it.
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichType);
            }
        } else {
            // We already have the permission, so just do what we need to do
            switch (whichType) {
                // With the permission already held, the sound is set at once for the chosen type.
                // Any other type value does nothing.
                case REQUEST_SET_RINGTONE_STORAGE:
                    setAsSound(atIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND_STORAGE:
                    setAsSound(atIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND_STORAGE:
                    setAsSound(atIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback follows this path, so the pending request is cleared here.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    private void loadPlaylistFromCache(long maxAgeMilliseconds) {
        // Asks the playlist manager service to load this activity's cached JSON playlist, with
        // maxAgeMilliseconds passed as an extra. onCreate passes 0 while track info is being
        // restored and 86400000 (24 hours) otherwise. The results are handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.action.LOAD",
                null,
                this,
                Audio307586_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307586_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fill the track info dialog values for a stream from its metadata
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Treats null and the StreamMetadata.empty() instance alike, comparing by reference.
        // Either way, the title is just the item title and the server section is empty, which
        // hides it in the dialog.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the station title after a blank line, made of two
            // line separators.
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // Server section: online or offline from status, where any non-zero value counts as
            // online, then current and unique listeners, peak, maximum and bitrate. Each part is
            // on its own line, using the system line separator.
            trackShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Streams have no artist, album or year, so these are emptied and onPrepareDialog hides
        // those sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Show the track info dialog for a stream
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch state is cleared first, so the progress dialog's cancel listener finds no task
        // to cancel once the result is here.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created together with the activity, so the dialog calls below run on
            // the thread that owns the activity's dialogs, whichever thread the metadata arrived
            // on.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed rather than only dismissed, so it is
                    // created again the next time it is shown.
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Return true if the uri is not the last one that gave bad metadata
     */
    private boolean isNewBadHtml(String uri) {
        // True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to skip
        // refetching a stream that just failed and to show empty metadata instead.
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Return true if the cached file for the uri exists
     */
    private boolean isCachedFilePresent(String uri) {
        // The checks short-circuit, so getFilePath is called only with a bound cache service and a
        // non-empty uri.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Ask the user to allow writing system settings
     */
    private void requestWriteSettings(int whichType, int atIndex) {
        // Stores the request, then, on confirmation, opens the system screen where this package
        // can be allowed to write settings. onActivityResult picks the stored request up again
        // under REQUEST_WRITE_SETTINGS.
        pendingRequestType = whichType;
        pendingRequestIndex = atIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: uri opens the settings screen directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Hand the playlist to the audio service, carrying over the current index and position
     * when the service is still playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                // When the service's list isEqualTo the activity's current list, the index is left
                // as it is and only the position is copied. Otherwise a service list that is not
                // even isSameAs the new one causes an early return, and nothing is passed to the
                // service.
                if (!currentServicePlaylist.matches(playlist)) {
                    // Playlists that don't match at all are left alone
                    if (!currentServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // list, first as an item and then by uri, and the result is -1 when it is not
                    // found.
                    int correctedIndex = currentServicePlaylist.getCurrentIndex();
                    if ((correctedIndex == -1) ||
                            (!newPlaylist.isValidIndex(correctedIndex)) ||
                            (!AudioItem.areSame(newPlaylist.getItem(correctedIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            correctedIndex = newPlaylist.indexOf(currentItem);
                            if (correctedIndex == -1) {
                                correctedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            correctedIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index unchanged
                    // instead of failing.
                    if (newPlaylist.isValidIndex(correctedIndex)) {
                        newPlaylist.setCurrentIndex(correctedIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or a matching one. In those cases the new
            // list is always passed over with request type 1.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Build the context menu for a track.
     */
    @SuppressWarnings({"RedundantRequired", "RedundantCast"})
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry stores its action as the group id and the track index as the item id.
        // onContextItemSelected switches on the group and reads the index back with getItemId. An
        // invalid index builds an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem menuItem = playlist.getItem(index);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio. setAsSound repeats
            // the same check for the ringtone type.
            if ((showRingtoneItem) && (isPhoneCapable())) {
                menu.add(1, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, index, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, index, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307586_activity_title);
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
        // On return from the write-settings screen, the stored request continues to the storage
        // check only if writing is now allowed and both pending values are set. Otherwise the
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                    ensureStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle player control clicks
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play passes the activity's list to the service and asks it to play that list's
            // current index, or 0 without a list, with player type 1.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set audio source type
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    // Send the play to the service
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the list's own index moves and the rows are redrawn, so the next play
                // starts from the new row.
                if (isSelfPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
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
            } else
            if (id == R.id.next) {
                if (isSelfPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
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
            } else
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode    = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode    = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else
            if (id == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF. Each step
                // is saved and announced with a toast by setRepeatMode.
                Playlist.RepeatMode mode    = currentRepeatMode();
                switch(mode) {
                    case OFF:
                        mode    = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode    = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode    = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the track index set in onCreateTrackMenu. An id of -1 is passed to the
        // superclass instead.
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound.
                // Write-settings access is checked first and storage permission second, so the
                // flow can pass through the settings screen and then a permission dialog before
                // setAsSound runs.
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_RINGTONE_STORAGE, itemIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE_STORAGE, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND_STORAGE, itemIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND_STORAGE, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_ALARM_SOUND_STORAGE, itemIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND_STORAGE, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (showShareItem) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String notificationText = buildNowPlayingText(audioItem);

                                if ((notificationText != null) && (notificationText.length() == 0)) {
                                    notificationText = getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, sourceId));
                                }
                                // A plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text. Nothing is started if the item or playlist was
                                // missing.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, notificationText);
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
                    handled = true;
                    break;
                // Group 6 shows the progress dialog. onPrepareDialog then reads pendingItem and
                // starts the right fetch for a stream, an asset or a remote file.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both start the chosen track through playTrack.
                case 14:
                    playTrack(itemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(itemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Group 11 downloads the item with the third argument true. Without a bound cache
                // service, the same request is sent as a DOWNLOAD intent with AUTOPLAY true.
                // Streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Group 12 is the same download with autoplay off, through the service or the
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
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
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service and has no intent fallback, so it does
                // nothing while the service is unbound.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Group 18 resets the track's saved progress to 0. When the service holds this
                // list and the track is playable, it also resets playback with autoplay off. Rows
                // are redrawn only when something was reset.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistChanged = false;

                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                }
                                playlistChanged = true;
                            } else
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                playlistChanged = true;
                            }
                            if (playlistChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Group 17 sends stop only when the service holds this list and the track is
                // playable. The track index itself is not passed to the service.
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);

                            }
                        }
                    }
                    handled = true;
                    break;
                case 16:
                    // Group 16 sends pause under the same conditions as stop.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                                 playlist.isCurrentIndex(itemIndex);

                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);

                        }
                    }
                    handled = true;
                    break;
                // Group 19 deletes the cached file, either through the bound cache service or with
                // a DELETE intent to it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Unknown groups go to the superclass, which decides the return value.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio307586_activity_title);

        recyclerView    = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the recycler's own size, so RecyclerView can skip measuring itself
        // again when the data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // HANDLE STATE
        if (sourceId == -1) {
            // Resolved only once for each instance.
            sourceId = ResourceHelper.getThemeColor(this);
        }

        boolean haveTrackInfo = false;

        // Restores the dialog texts, the last failed stream uri, the pending fetch, the status
        // text and the refresh flags written in onSaveInstanceState. The keys must match those
        // used there.
        if (savedState != null) {
            // Restore value of members from saved state
            showingTrackInfo    = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml         = savedState.getString("LastBad7Html");
            pendingItem         = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time sets haveTrackInfo, which makes the load below use
            // an age limit of 0.
            haveTrackInfo       = (pendingItem != null);

            // Track info dialog values
            trackTitle          = savedState.getString("TrackInfoTitle");
            trackAlbum          = savedState.getString("TrackInfoAlbum");
            trackArtist         = savedState.getString("TrackInfoArtist");
            trackYear           = savedState.getString("TrackInfoYear");
            trackShoutcast      = savedState.getString("TrackInfoShoutcast");
            trackDescription    = savedState.getString("TrackInfoDescription");
            trackInfoScrollY    = savedState.getInt("TrackInfoScrollY", 0);
            statusText          = savedState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            refreshInProgress   = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded       = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable  = savedState.getBoolean("PlaylistIsExpandable");
        }

        needsExpand = false;

        // If the manager is not already busy, an expandable list is loaded from its cache file,
        // and the result arrives by broadcast. A list that is not expandable is built at once from
        // the resource arrays and shown.
        if (!Audio307586_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio307586_track_types, R.array.Audio307586_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Age limit of 0 while track info is shown or being fetched, and 86400000 ms (24
                // hours) otherwise.
                loadPlaylistFromCache(showingTrackInfo || haveTrackInfo ? 0 : 86400000L);
            } else {
                String playlistFolder  = "Audio307586/playlist_790458_617121_307586";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = playlistFolder;
                expander = expander.addTracks(this,
                        R.array.Audio307586_track_files, R.array.Audio307586_track_titles, R.array.Audio307586_track_descriptions, R.array.Audio307586_track_types);
                expander.source         = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode    = currentShuffleMode();
                expander.repeatMode     = currentRepeatMode();
                expander.ownerClassName      = getClass().getName();
                // The built list is shown straight away, because no broadcast will follow for this
                // path.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // If we haven't initialized the expandable flag, do so
            if (savedState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio307586_track_types, R.array.Audio307586_track_files);
            }

            // If we needed to start the progress indicator, do it now
            if (Audio307586_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        // Initially save the "rotation" setting
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept so that onPause can tell a rotation apart from leaving
        // the screen.
        if (display != null) {
            rotation = display.getRotation();
        }

    }

    /**
     * -1 until onCreate reads the display. onPause compares the current rotation against it.
     */
    private int rotation = -1;

    @SuppressWarnings("RedundantRequired")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            // Dialog 2 is the track info dialog built around the inflated audio_track_info view.
            // Closing or cancelling it clears showingTrackInfo, so it is not brought back after
            // recreation.
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it interrupts the running
            // fetch and removes the dialog. onPrepareDialog starts the fetch each time it is
            // shown.
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. If progress was asked for before the
        // menu existed, it is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshAction();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Playback stops when the activity is finally destroyed, but not while it is being
        // recreated for a configuration change.
        if ((audioService != null) && (!exiting)) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Cancel track info task (if running)
        if (trackInfoTask != null) {
            // Any running fetch is cancelled with interruption and the pending item dropped, so no
            // fetch outlives this instance's state.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem        = null;

        audioService = null;
    }

    @SuppressWarnings("RedundantRequired")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // The repeat menu entries set the mode without a toast, because the message is null.
            // They count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, because expansion replaces the list and
                // refreshAdapter then scrolls back to the saved row.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String notificationText = "";
                // Share text uses the service's title, unless it equals the no_track text, plus
                // the uri for items that show it. With no service track, it falls back to the
                // current item of the activity's list.
                if ((audioService != null) && (audioService.isActive())) {
                    String trackTitle     = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        notificationText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (notificationText.length() > 0) {
                                notificationText += ' ';
                            }
                            notificationText += currentItem.uri;
                        }
                    }
                } else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    notificationText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if ((notificationText != null) && (notificationText.length() == 0)) {
                    notificationText = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, notificationText);
                // Launch the "Share" intent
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop playing audio
        if ((audioService != null) && (audioService.isPlaying())) {
            // Playback stops unless the display rotation differs from the one saved at creation,
            // so a rotation keeps the sound playing. For example, created at ROTATION_0 and paused
            // at ROTATION_90 means no stop is sent.
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int _rotation = display.getRotation();
                // Keep playing only when the screen orientation has changed
                if (rotation == _rotation) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }

        // Remember where we are
        saveScrollPosition();

        // Cleared on every pause, so the flag only covers a retain that comes after this pause.
        exiting = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section is filled from the stored texts. A null or empty value hides the
                // heading, divider and text with GONE so the layout closes up, and an empty title
                // is replaced by track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv;
                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                                tv.setText(trackTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View headingView   =   trackInfoView.findViewById(R.id.artist_heading);
                        View lineView   =   trackInfoView.findViewById(R.id.artist_line);

                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        headingView   =   trackInfoView.findViewById(R.id.album_heading);
                        lineView   =   trackInfoView.findViewById(R.id.album_line);

                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        headingView   =   trackInfoView.findViewById(R.id.year_heading);
                        lineView   =   trackInfoView.findViewById(R.id.year_line);

                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        headingView   =   trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView   =   trackInfoView.findViewById(R.id.shoutcast_line);

                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        headingView   =   trackInfoView.findViewById(R.id.description_heading);
                        lineView   =   trackInfoView.findViewById(R.id.description_line);

                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after the new text is laid
                                // out, and the restored offset applies to the full content.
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
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;

            case 3:
                    // Dialog 3 starts a fetch for pendingItem each time it is prepared. With no
                    // pending item, the dialog is removed and an error toast is shown.
                    if (pendingItem != null) {
                        final AudioItem item = pendingItem;
                        // Streams get server metadata unless this uri was the last to fail. In
                        // that case the info dialog opens at once with empty metadata.
                        if (item.type.isLiveStream()) {
                            if (isNewBadHtml(item.uri)) {
                                pendingItem = item;
                                MetadataFetchTask task
                                        = new MetadataFetchTask(
                                        new MetadataFetchTask.MetadataCallback() {
                                            @Override
                                            public final void onMetadataLoaded(StreamMetadata metadata) {
                                                showTrackInfo(item, metadata);
                                            }

                                            @Override
                                            public final void onMetadataError(String badHtml, int errorReason) {
                                                // Error reasons -3 and -1 record the uri in
                                                // lastBadHtml, so the next request for it skips the
                                                // fetch. Other errors leave retries possible.
                                                switch (errorReason) {
                                                    case -3:
                                                    case -1:
                                                        lastBadHtml = badHtml;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        });
                                trackInfoTask = task;
                                task.execute(new String[]{item.uri});
                            } else {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        } else {
                            pendingItem = item;

                            // One callback serves both file tasks. It takes artist, album and year
                            // from the result, or empty strings for null, closes the progress
                            // dialog and opens dialog 2.
                            TrackInfoCallback callback = new TrackInfoCallback() {
                                    @Override
                                    public final void onTrackInfo(TrackInfo info) {
                                        removeDialog(3);
                                        pendingItem = null;
                                        trackTitle = item.title;
                                        if (info != null) {
                                            trackArtist = info.artist;
                                            trackAlbum  = info.album;
                                            trackYear   = info.year;
                                        } else {
                                            trackArtist = "";
                                            trackAlbum  = "";
                                            trackYear   = "";
                                        }
                                        trackShoutcast      = "";
                                        trackDescription    = item.description;
                                        trackInfoScrollY    = 0;
                                        showingTrackInfo    = true;
                                        trackInfoTask = null;
                                        showDialog(2);
                                    }
                                };

                            // Asset tracks are opened from the app's assets, with the playlist
                            // folder put in front when it is set. For example, uri a.mp3 with
                            // folder F opens F/a.mp3.
                            if (item.isAsset()) {
                                AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                                trackInfoTask = task;
                                try {
                                    String assetName = item.uri;
                                    String assetFolder = (playlist != null) ? playlist.folder : null;
                                    if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                        assetName = assetFolder + "/" + assetName;
                                    }
                                    AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                    task.execute(new AssetFileDescriptor[]{descriptor});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                pendingItem = null;
                                                trackInfoTask = null;
                                                trackTitle = item.title;
                                                trackArtist = "";
                                                trackAlbum = "";
                                                trackYear = "";
                                                trackShoutcast = "";
                                                trackDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            } else {

                                // Tracks that are neither assets nor streams are read from their
                                // uri by the remote task.
                                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                                trackInfoTask = task;
                                task.execute(new String[]{item.uri});
                            }
                        }
                    } else {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio307586.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                break;
            default:
                break;
        }
    }

    // Check the current repeat mode in the menu
    @SuppressWarnings("RedundantRequired")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Starts from the off entry, then checks the repeat submenu entry that matches the saved
        // mode.
        int id = R.id.repeat_mode_off;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item!=null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu!=null) {
                // Set current mode
                Playlist.RepeatMode mode    = currentRepeatMode();
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem id_item = submenu.findItem(id);
                if (id_item != null) {
                    id_item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("RedundantRequired")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the sound types sent from ensureStoragePermission, and the track
            // comes from pendingRequestIndex. An empty result array means the request was
            // cancelled, and then nothing is set.
            case REQUEST_SET_RINGTONE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, whether or not the permission was granted.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the manager's saved status is read again. EXPANDED
        // starts a new expansion, SAVED reloads the cache with a 24-hour limit, and other states
        // do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status
                    = Audio307586_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L); /* 1 day */
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the instance is kept across a configuration change. The flag tells onDestroy
        // and onUserLeaveHint to leave playback running.
        exiting = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The keys written here must match those read in onCreate.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is not written, and onCreate reads its default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    /**
     * Bind to audio service and register receivers
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind while the first connection is still pending. onStop
        // clears both flags after unbinding.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                // Binding with BIND_AUTO_CREATE creates the service if needed. Player type 1 is
                // the same value every play request here uses.
                Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START",
                        null,
                        this,
                        SoundboardService.class);
                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE",
                        1);

                bindService(
                        serviceIntent,
                        audioConnection,
                        BIND_AUTO_CREATE);
            }
        }

        // Register broadcast receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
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

        // Register broadcast receiver (setting ringtone)
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register broadcast receiver (loading playlist)
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Unbind from audio service
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio307586_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled so it stops reading and changing the list once the activity
        // is stopped.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind from service
        if (serviceBound || serviceStarting) {
            // Unbinding also resets serviceStarting, so the next onStart binds again.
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

        // titleView is looked up again by showStatusText. With seekBar null, the progress updater
        // and the position broadcast leave the bar alone.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColorIndex) {
        // A value of -1 means no swatch and keeps the previous one.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop playing audio
        if ((audioService != null) && !exiting && (audioService.isPlaying())) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    // Set the content view
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set repeat mode
     * @param mode    repeat mode
     * @param message the message to display in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The mode goes to the service, then the list, then preferences. currentRepeatMode reads
        // it back from the same preferences file and key.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Persist
        SharedPreferences prefs = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored under the enum's name, which currentRepeatMode parses back with valueOf.
                // commit writes it synchronously.
                prefsEditor.putString("REPEAT_MODE", mode.name());

                // Save the changes
                prefsEditor.commit();
            }
        }

        // Display toast message
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // One Toast is reused, so quick taps replace its text instead of queuing several
                // toasts.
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

    // Permissions
    private void showPermissionDialog(String message,
         DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    /**
     * Return true if the audio service is playing the current source
     */
    private boolean isSelfPlaying() {
        // True only when the service holds a playlist that isSameAs this one. It does not check
        // that anything is actually playing.
        return ((audioService!=null) && (playlist!=null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Start the audio service for the specified file index
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The list's index is set before the service receives the list, so both agree on which
            // track is current.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before refreshAdapter has attached
        // one, or without a bound service.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                // If the service is not bound yet, the play intent is also used to bind.
                // onServiceConnected then brings the playlists into line.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Set the current source as a ringtone/notification sound/alarm
     */
    private void setAsSound(int index, int type) {
        // Needs mounted external storage. Streams are refused for every type, and the ringtone
        // type is refused on devices without a phone radio. Otherwise SetRingtoneService is
        // started with the item, its playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist currentPlaylist = playlist;

            if (currentPlaylist != null) {
                AudioItem currentItem = (currentPlaylist.isValidIndex(index)) ? currentPlaylist.getItem(index) : null;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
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
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Only the three RingtoneManager types used here have names. Any other value throws
        // IllegalArgumentException.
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

        // Lower-cases the fixed activity type and adds a suffix, giving "soundboard_event".
        String     eventName = "Soundboard";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Start expanding of playlist
     */
    private void expandPlaylist() {
        // The expander is given no resource arrays here. They travel as resource ids in the
        // intent, along with the file name and the request to save after expanding. The expanded
        // list comes back through the manager's holder with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio307586_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio307586/playlist_790458_617121_307586";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio307586_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio307586_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio307586_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307586_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio307586_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307586_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress now, or marks it pending until the menu exists.
        showRefreshAction();
    }

    /**
     * Refresh the adapter
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as click and menu listener. Later
            // calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Audio307586.this, Audio307586.this,
                    Audio307586.this, playlist, R.layout.audio_list_row_audio307586));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to the saved position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending start plays track 0 only when the service is stopped, or paused on another
            // list. The flag is cleared once both the list and the service are there.
            if (needsExpand) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isIdentical = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!isIdentical))) {
                        playTrack(0);
                    }
                    needsExpand = false;
                }
            }
        }
    }

    /**
     * Return the current repeat mode according to preferences
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // Reads the name stored by setRepeatMode, with OFF when nothing is stored. Enum.valueOf
        // throws IllegalArgumentException for a stored name that is not a RepeatMode.
        Playlist.RepeatMode mode = null;
        SharedPreferences   prefs = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode  = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Return the current shuffle mode
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Starts from SEQUENTIAL, and that is the value returned.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode    = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save the scroll position
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for an empty list or when no row
            // is fully shown, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Show the current playback time
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            // The view is looked up once and then reused, and looked up again only while it is
            // null.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android 6.0 (M) writing system settings needs no runtime grant, so true is
        // returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean isPhoneCapable() {
        // Counts as a phone when the telephony service is unavailable. Otherwise any phone type
        // other than NONE counts.
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (manager != null) {
            isPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * Show the "refresh" icon
     */
    private void showRefreshAction() {
        // When the menu item exists it is updated at once and the pending flag cleared. Otherwise
        // refreshInProgress leaves the update to onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Hide the "refresh" icon
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // The pending flag is cleared as well, so a menu created later does not show progress
        // again.
        refreshInProgress = false;
    }

    /**
     * Save playlist to cache
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.action.SAVE", null, this, Audio307586_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307586_playlist.json");
        // The list is placed in the manager's static holder just before the SAVE intent is sent,
        // so the service has it when it handles the request.
        Audio307586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show a status message (instead of track info)
     */
    private String statusText;
    private void showStatusText(String s) {
        // Kept in statusText so onSaveInstanceState can restore the message after recreation, even
        // while the title view is missing.
        statusText = s;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }


}
