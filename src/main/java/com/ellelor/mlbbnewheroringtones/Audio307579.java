/*
 * Presents a list of audio tracks, plays them through a bound playback service, and lets the user
 * set a track as ringtone, notification or alarm sound, share it, or view its details. The
 * playlist is built directly from resource arrays, or loaded and expanded by a playlist manager
 * service that answers with broadcasts. onStart binds the playback service and registers the
 * broadcast receivers, and onStop undoes both and saves an expandable playlist. The playlist field
 * is shared with the service: whichever side's copy matches the other is adopted, so both refer to
 * the same current track. A ringtone request is carried across the write-settings screen, the
 * storage permission dialog and the permission result in pendingRequestCode and pendingItemIndex.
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
import android.content.res.AssetFileDescriptor;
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
 * Serves as click listener for the transport buttons, row tap listener and row context menu
 * builder for the adapter it creates in refreshList.
 */
public class Audio307579 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {


    /**
     * List shown in the recycler view; replaced by the service's equivalent instance on connect,
     * or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Same file name goes with every load, save and expand request, so the manager reads back what
     * this screen saved.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio307579_playlist.json";
    /**
     * Handed to the cache service in switchCache as soon as it connects.
     */
    private static final String CACHE_FILE_NAME = "Audio307579_cache.dat";

    /**
     * -1 means not yet looked up; onCreate fills it, and the share fallback uses it to pick the
     * app name.
     */
    int themeIndex = -1;

    /**
     * trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast and trackDescription hold the
     * text shown by info dialog 2; they are saved in onSaveInstanceState so a recreated dialog
     * shows the same content.
     */
    String trackTitle;
    String trackAlbum;

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; consulted in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View dialogView;
    /**
     * Vertical scroll offset of the info dialog; reset to 0 for a new track and reapplied through
     * a posted scrollTo after the dialog is filled.
     */
    int scrollY;
    String trackArtist;
    @SuppressWarnings("FieldCanBeLocal")
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; saved as
     * "GettingTrackInfo" so a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    @SuppressWarnings("FieldCanBeLocal")
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed with code -1 or -3; volatile because
     * the failure callback writes it. isNewBadHtml compares against it so that stream is not
     * fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expansion by the manager; chooses between loading
     * and expanding or building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected starts track 0 once and then clears it; onCreate
     * resets it to false.
     */
    private boolean needsReload;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy and
     * onUserLeaveHint do not stop playback during a configuration change.
     */
    private boolean configChanging;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex hold a
     * ringtone request across dialogs and the permission round trip; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when refreshAvailable; null means no spinner can be shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * applies it.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item survives in onCreateOptionsMenu; saved across recreation.
     */
    private boolean refreshAvailable;
    /**
     * True while info dialog 2 is on screen; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Last error text put into the track title view; restored from the saved state in onCreate.
     */
    private String statusText;
    /**
     * Cached lookup of the track title view; playTrack and onStop drop it so the next
     * setStatusText searches the current layout again.
     */
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * Playback service taken from the binder in playerConnection; most playback actions do nothing
     * while it is null.
     */
    private AudioService audioService;
    /**
     * Background pass over the playlist that brings the cache service's per-track records in line
     * with files on disk and with what the playback service is doing. Its activity field must be
     * set before execute, since doInBackground reads everything through it. The result is a
     * Boolean telling onPostExecute whether any record changed.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio307579 activity;

        CacheCheckTask() {

        }

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            // i walks the playlist; z becomes true once any cache record is changed.
            int i = 0;
            boolean z = false;
            // Needs both the playlist and the bound cache service; otherwise the pass does nothing
            // and reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                if (!(activity.playlist == null || activity.cacheService != null)) {
                }
            } else {
                // Both preferences are read once per pass, so a change made during the loop only
                // takes effect on the next run.
                boolean keepCached = CachePreferences.isStorageAvailable();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                // With the playback service bound, stale play states are corrected too; without it
                // only the saved flags are checked.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as current
                    // so no row below matches it.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops at the next item once the task is cancelled, leaving the rest
                    // unchecked.
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            CacheItem cacheItem;
                            // Only tracks the cache service already knows have their saved flag
                            // and state examined here.
                            if (activity.cacheService.containsItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // A saved entry is kept only while its cached file is still there
                                if (cacheItem.saved && !(keepCached && activity.cacheFileExists(url))) {
                                    activity.cacheService.setSaved(url, false);
                                    z = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued track restarts its download only when auto-download is
                                // on, the item is downloadable and it is not a live stream;
                                // download is started without autoplay.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !item.isSameAs(currentItem))) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    z = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other service
                            // state its record is left as it was.
                            if (isSamePlaylist && item.isSameAs(currentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        z = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        z = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    z = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the playback service, a saved record is cleared only when storage is
                    // unavailable or its file has gone.
                    int size = activity.playlist.size();
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).saved && !(keepCached && activity.cacheFileExists(url))) {
                                activity.cacheService.setSaved(url, false);
                                z = true;
                            }
                        }
                        i++;
                    }
                }
            }
            // Boxed so onPostExecute can unwrap it from the untyped AsyncTask result.
            return new Boolean(z);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A cancelled pass redraws nothing, even if it changed records before stopping.
            if (isCancelled()) {
                return;
            }
            boolean booleanValue = ((Boolean) obj).booleanValue();
            // One full redraw covers every record changed in the pass.
            if (booleanValue && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Registered in onStart and unregistered in onStop; the null check there stops a second
     * registration.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by cacheConnection; CacheCheckTask and several context menu actions need it and fall
     * back to intents when it is null.
     */
    private AudioCacheService cacheService;
    private CacheLoader cacheObserver;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new repeat-mode message replaces the one still on screen.
     */
    private Toast toast = null;

    private int sentinelA = -536870913;
    private int sentinelB = -536870913;
    /**
     * serviceBound becomes true on connect; bindRequested is set as soon as bindService is called.
     * onStop unbinds when either is set, and onStart and playTrack skip binding while a bind is in
     * place.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled decide which entries the
     * row context menu offers and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label; flips on each tick of blinkTimer.
     */
    private boolean blinkVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Created with the activity, so it runs posted work on the thread that built the activity;
     * background callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen in onCreate; onPause compares it with the current one.
     */
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null check below covers a
            // reference that no longer resolves.
            Audio307579.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio307579.this.serviceBound = true;
            if (Audio307579.this.playlist != null && Audio307579.this.audioService != null) {
                Playlist servicePlaylist = Audio307579.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist equal to this one, its
                // instance is adopted so current index and playback state match; if it holds none
                // or an empty one, this playlist is handed over. A different non-empty playlist in
                // the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio307579.this.playlist.isSameAs(servicePlaylist)) {
                        Audio307579.this.playlist = servicePlaylist;
                        Audio307579.this.audioService.playerType = 1;
                        Audio307579.this.audioService.setAutoPlay(false);
                        // The adapter is switched to the adopted instance so rows show the
                        // service's current track.
                        AudioListAdapter adapter = (AudioListAdapter) Audio307579.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio307579.this.audioService.setPlaylist(Audio307579.this.playlist);
                    Audio307579.this.audioService.playerType = 1;
                    Audio307579.this.audioService.setAutoPlay(false);
                }
                // A reload that was waiting for the service starts the first track now that the
                // service is available.
                if (Audio307579.this.needsReload) {
                    Audio307579.this.playTrack(0);
                    Audio307579.this.needsReload = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio307579.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio307579.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio307579.this.cacheBound = true;
            // Points the cache service at this screen's cache file right after binding.
            Audio307579.this.cacheService.switchCache(CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio307579.this.cacheBound = false;
            Audio307579.this.cacheObserver = null;
        }
    };
    // Toggles the current time label on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio307579.this.currentTimeView != null) {
                // Visibility is set from the flag before it flips, so successive ticks alternate
                // VISIBLE (0) and INVISIBLE (4).
                if (Audio307579.this.blinkVisible) {
                    Audio307579.this.currentTimeView.setVisibility(0);
                } else {
                    Audio307579.this.currentTimeView.setVisibility(4);
                }
                Audio307579.this.blinkVisible = !Audio307579.this.blinkVisible;
            }
        }
    });
    /**
     * Pulls the position from the service, shows it on the seek bar and label, and queues itself
     * again after 1000 ms while the service is playing; once playback stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio307579.this.audioService != null) {
                if (Audio307579.this.seekBar != null) {
                    int i = Audio307579.this.audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the label shows 0:00
                    // instead of a formatted time.
                    if (i != -1) {
                        Audio307579.this.seekBar.setProgress(i);
                        Audio307579.this.showCurrentTime(TimeFormatter.format(i));
                    } else {
                        Audio307579.this.seekBar.setProgress(i);
                        Audio307579.this.showCurrentTime("0:00");
                    }
                    if (Audio307579.this.audioService.isPlaying()) {
                        // Scheduled on the seek bar, so the next tick runs on that view's thread.
                        Audio307579.this.seekBar.postDelayed(Audio307579.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item, e.g. title "Song", artist "A", no album, year "2000"
     * gives "Song (A, 2000)", and a remote item adds a space and its URI. With no title the URI
     * alone is used. The text is wrapped in the listening_to string; an empty result comes back as
     * "" so callers can substitute their own.
     */
    private final String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                int hasArtist = (artist != null && artist.length() > 0) ? 1 : 0;
                int hasAlbum = (album == null || album.length() <= 0) ? 0 : 1;
                int hasYear = (year == null || year.length() <= 0) ? 0 : 1;
                // Parentheses appear only when at least one of artist, album or year is present; a
                // bare title stays as it is.
                if (!(hasArtist == 0 && hasAlbum == 0 && hasYear == 0)) {
                    String text = title + " (";
                    // Fields are added in the order artist, album, year, joined by ", ", skipping
                    // missing ones; e.g. album "B" and year "1999" alone give "Song (B, 1999)".
                    if (hasArtist != 0) {
                        text = text + artist;
                        if (hasAlbum != 0) {
                            text = text + ", " + album;
                        }
                        if (hasYear != 0) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum != 0) {
                        text = text + album;
                        if (hasYear != 0) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear != 0) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                // Remote items get their URI appended so the shared text points at the source.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                str = title;
            } else if (!(audioItem.uri == null || audioItem.uri.length() <= 0 || audioItem.uri == null || audioItem.uri.length() <= 0)) {
                str = audioItem.uri;
            }
        }
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * Records the request, then either runs it now when storage permission is held or asks for the
     * permission, first showing a rationale dialog when the system advises one. The permission
     * answer arrives in onRequestPermissionsResult with the same request code, which reads the
     * recorded item index.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // -1 is the positive button: the system request goes out with the
                            // recorded code. Negative (-2) or anything else drops the pending
                            // request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio307579.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case -2:
                            default:
                                Audio307579.this.pendingRequestCode = -1;
                                Audio307579.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio307579.this.pendingRequestCode = -1;
                        Audio307579.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types: 1 to 1, 2 to 2, and 3 to 4, the alarm type in
            // getRingtoneTypeName.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
                    break;
            }
            // Cleared after the direct path so a later permission answer finds nothing pending.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing j as the maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.action.LOAD", null, this, Audio307579_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Called from the metadata callback; clears the fetch state at once and posts the dialog work
     * to the handler so the progress dialog is removed and dialog 2 shown there.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio307579.this.removeDialog(3);
                    // Empty metadata leaves only the item title; otherwise the stream's song title
                    // follows after a blank line and a status block with listener counts and
                    // bitrate is built.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio307579.this.trackTitle = audioItem.title;
                        Audio307579.this.trackShoutcast = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            Audio307579.this.trackTitle = audioItem.title + property + property + streamMetadata.getSongTitle();
                        } else {
                            Audio307579.this.trackTitle = audioItem.title;
                        }
                        // A non-zero status is shown as online, zero as offline; each statistic
                        // goes on its own line.
                        Audio307579.this.trackShoutcast = (streamMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + property + getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + property + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + property + getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + property + getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                    }
                    // Artist, album and year are cleared so dialog 2 hides those sections for
                    // streams.
                    Audio307579.this.trackArtist = "";
                    Audio307579.this.trackAlbum = "";
                    Audio307579.this.trackYear = "";
                    Audio307579.this.trackDescription = audioItem.description;
                    Audio307579.this.scrollY = 0;
                    Audio307579.this.showingTrackInfo = true;
                    Audio307579.this.showDialog(2);
                    Audio307579.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" so
     * getRepeatMode reads it back, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // read.
                edit.commit();
            }
        }
        // A null or empty message shows nothing; the options menu path passes null.
        if (str != null && str.length() > 0 && str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only with the cache service bound, a non-empty URL and a file at the cache service's
     * path for it.
     */
    private boolean cacheFileExists(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * True for a non-null URI other than the last one that failed; null gives false.
     */
    private boolean isNewBadHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * Explains the need for the write-settings grant; OK opens the system screen for this package
     * with request code 50, and onActivityResult continues the request from there. Negative or
     * cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                    default:
                        Audio307579.this.pendingRequestCode = -1;
                        Audio307579.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                        Audio307579.this.startActivityForResult(intent, 50);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio307579.this.pendingRequestCode = -1;
                Audio307579.this.pendingItemIndex = -1;
            }
        });
    }

    // Carries the service's current track over to the reloaded playlist
    private void syncPlaylist(Playlist newPlaylist) {
        int index;
        // Does nothing without a bound service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the one this screen held, the new
                // list is handed over only if it is the same playlist as the service's; otherwise
                // the method returns and the service keeps its own.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if it is valid in the new list and holds
                    // the same item; otherwise the item is searched for, then its URI. E.g.
                    // service on index 3, and the new list has that track at 5, gives index 5.
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(newPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
                        if (index == -1 && currentItem != null) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = currentIndex;
                    }
                    // When neither search finds the track (-1), the new list's current index is
                    // left unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the new list show the same playing or paused
                // track.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Stores the text so it survives recreation, then shows it if the track title view exists in
     * the layout.
     */
    private void setStatusText(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Marks index i as current, then, if the adapter has an item there and the service is bound,
     * hands the playlist to the service and starts its play action with the track index. Needs
     * recyclerView to be set; with no service only the current index moves.
     */
    private void playTrack(int i) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(i);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", i);
            startService(intent);
            // The title view may be replaced during playback, so it is looked up again on the next
            // status update.
            this.trackTitleView = null;
            // Binding only happens when not yet bound; bindRequested tells onStop there is a
            // binding to release.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks each precondition in turn and shows a toast naming the first that fails: mounted
     * external storage, a playlist, a valid index, a non-live item, and for type 1 a true
     * isNotCellPhone. Then SetRingtoneService is started with the item, the playlist folder and
     * the type; its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        AudioItem audioItem;
        // "mounted" is Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
                } else if (!isNotCellPhone() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
        }
    }

    /**
     * Maps types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * Produces "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Gives the manager a playlist skeleton carrying the id, modes and owner class, then asks it
     * to expand the track resource arrays and save the result to the playlist file. The spinner
     * stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307579_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built in place by onCreate.
        builder.playlistId = "Audio307579/playlist_790458_617121_307579";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio307579_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307579_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307579_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307579_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307579_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * scrolls to the position saved by saveListIndex (0 if none). A pending reload then starts
     * track 0.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio307579));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            if (this.needsReload && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as stopped OR (paused AND another playlist): a stopped service always gets
                // the first track, a paused one only when it is not paused on this list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                this.needsReload = false;
            }
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF; an unknown stored name makes valueOf throw
     * IllegalArgumentException. The playlist and service fallbacks apply only if the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", 0);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Result is SEQUENTIAL, since the variable starts with that non-null value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Stores the first fully visible row under "listIndex"; -1, when no row is fully visible or
     * the list is empty, is stored as 0.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the label up lazily and skips the update when the layout has none.
     */
    private void showCurrentTime(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * True only when the service is bound and holding a playlist equal to this screen's; gates the
     * service receiver and the prev and next buttons.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the WRITE_SETTINGS grant must be checked; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available or its phone type is anything but 0
     * (TelephonyManager.PHONE_TYPE_NONE).
     */
    private boolean isNotCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows the spinner as the refresh item's action view; if the menu is not built yet,
     * refreshPending makes onCreateOptionsMenu show it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshPending = false;
            return;
        }
        this.refreshPending = true;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshPending = false;
    }

    /**
     * The playlist is passed to the manager through its static holder before the SAVE intent,
     * which itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.action.SAVE", null, this, Audio307579_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio307579_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i >= 0) {
            playTrack(i);
            // Return values of the analytics getters are discarded.
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group id picks the action and item id carries the list position, which onContextItemSelected
     * decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Invalid positions give
     * an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry depends on isNotCellPhone as well as on the flag.
            if (this.ringtoneEnabled && isNotCellPhone()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307579_activity_title);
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

    /**
     * Code 50 is the return from the write-settings screen: with the grant now held and a request
     * pending, the storage check continues; without it the request is dropped. Every result is
     * then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
                        ensureStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                        break;
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 with no playlist, as player type 1.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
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
                // When the service plays this playlist it steps tracks itself; otherwise only the
                // list's current index moves and rows redraw, without starting playback.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Item id -1 carries no list position and goes to the superclass. Groups 1 to 3 start a
     * ringtone request, going through the write-settings screen first when the grant is missing.
     * Download, cancel, play, pause, stop, reset and delete groups act through the bound cache or
     * playback service, some falling back to intents for AudioCacheService. Handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        // Share builds the same text as the options menu share for this row, and
                        // fails with a toast when the item or playlist is missing.
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        } else {
                            String buildNowPlayingText = buildNowPlayingText(item);
                            if (buildNowPlayingText.length() == 0) {
                                // buildNowPlayingText returns "" when the item has neither
                                // title nor URL, so the theme name is shared instead.
                                buildNowPlayingText = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        boolean isLive = selectedItem.type.isLiveStream();
                        // Stored before showDialog(3) so onPrepareDialog knows which item to fetch
                        // details for; the live-stream flag is read but not passed on.
                        this.pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    // Downloads are offered only for downloadable, non-live items; group 11 sets
                    // autoplay, group 12 does not.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(selectedItem.uri, false, true);
                        } else {
                            // Without a bound cache service, the same download is requested by
                            // starting AudioCacheService with the URI and autoplay flag.
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.uri);
                        break;
                    }
                }
                break;
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // service's playlist.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Resetting the current track also rewinds the service; any other row only has
                    // its stored cache progress set to 0. Rows redraw when anything changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (this.cacheService != null) {
                            // Without a bound cache service the delete goes to AudioCacheService
                            // as a DELETE intent.
                            this.cacheService.deleteItem(selectedItem.uri);
                            break;
                        } else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and menu state from a saved bundle, then obtains a
     * playlist: when the manager is idle, an expandable list is loaded through it and a plain list
     * is built from the resource arrays at once; when the manager is busy, its pending broadcast
     * delivers the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean z = false;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio307579_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once per instance.
        if (this.themeIndex == -1) {
            this.themeIndex = ResourceHelper.getThemeColor(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // z is true when the saved state had the info dialog open or a details fetch running.
            z = this.pendingItem != null || this.showingTrackInfo;
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.scrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.needsReload = false;
        // A load or expand started by an earlier instance is left to finish; its broadcast will
        // reach this instance's receiver.
        if (!Audio307579_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307579_track_types, R.array.Audio307579_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // Max age is 0 when the info dialog or its fetch is being restored, otherwise
                // 86400000 ms, one day.
                loadPlaylist(this.showingTrackInfo || z ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio307579/playlist_790458_617121_307579";
                Playlist.PlaylistExpander withTracks = builder.addTracks(this, R.array.Audio307579_track_files, R.array.Audio307579_track_titles, R.array.Audio307579_track_descriptions, R.array.Audio307579_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandability flags are recomputed, since there is no bundle to
            // restore them from.
            if (bundle == null) {
                this.refreshAvailable = Playlist.isExpandable(this, R.array.Audio307579_track_types, R.array.Audio307579_track_files);
                this.playlistExpandable = this.refreshAvailable;
            }
            if (Audio307579_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume here.
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Baseline rotation for the check in onPause.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Id 2 builds the info dialog around a freshly inflated view kept in dialogView; id 3 builds
     * an indeterminate progress dialog whose cancel stops the fetch. Content for both is supplied
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog create;
        switch (i) {
            case 2:
                this.dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                create = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(this.dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio307579.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio307579.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                create = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a fetch task exists; the progress dialog is
                        // then removed so it is rebuilt next time.
                        if (Audio307579.this.trackInfoTask != null) {
                            Audio307579.this.trackInfoTask.cancel(true);
                            Audio307579.this.trackInfoTask = null;
                            Audio307579.this.pendingItem = null;
                            Audio307579.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                create = super.onCreateDialog(i);
                break;
        }
        return create;
    }

    /**
     * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh item
     * is kept only when refreshAvailable, and a spinner requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Playback is stopped unless this destroy is part of a configuration change; the fetch task is
     * cancelled and the service reference dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * z marks items handled here; unhandled ids go to the superclass. Refresh saves the scroll
     * position before expanding, so refreshList can restore it when the new list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                z = true;
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply only with a playlist and show no toast.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    z = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    z = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    z = true;
                    break;
                }
                break;
            case R.id.share:
                String str = "";
                // With the service inactive the share text comes from the playlist's current item;
                // otherwise from the service's now-playing text, skipping the no_track
                // placeholder, plus the URI of a remote current item.
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        str = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (!(nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track)))) {
                        str = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                }
                // Nothing to share falls back to "listening to" the app name.
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                z = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOnMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
        }
        if (z) {
            z = true;
        } else {
            z = super.onOptionsItemSelected(menuItem);
        }
        return z;
    }

    /**
     * Playing audio is stopped when the rotation equals the one seen in onCreate; a different
     * rotation lets playback continue. The list position is saved and configChanging cleared.
     */
    @Override
    protected void onPause() {
        Display defaultDisplay;
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying() && (defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay()) != null) {
            int rotation = defaultDisplay.getRotation();
            if (this.lastRotation == rotation) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        saveListIndex();
        this.configChanging = false;
    }

    /**
     * Dialog 2 fills each section (artist, album, year, stream status, description) or hides its
     * heading, divider and text (8 is GONE, 0 VISIBLE) when the value is empty. Dialog 3 starts
     * the fetch for pendingItem, or removes itself with a toast when there is none.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        switch (i) {
            case 2:
                if (this.showingTrackInfo && this.dialogView != null) {
                    final ScrollView scrollView = (ScrollView) this.dialogView.findViewById(R.id.scrollview);
                    TextView titleText = (TextView) this.dialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text.
                        if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(this.trackTitle);
                        }
                    }
                    View artistHeading = this.dialogView.findViewById(R.id.artist_heading);
                    View artistLine = this.dialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.dialogView.findViewById(R.id.artist_text);
                    if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(8);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(8);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(8);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(0);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(0);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackArtist);
                            artistText.setVisibility(0);
                        }
                    }
                    View albumHeading = this.dialogView.findViewById(R.id.album_heading);
                    View albumLine = this.dialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.dialogView.findViewById(R.id.album_text);
                    if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(8);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(8);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(8);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(0);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(0);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackAlbum);
                            albumText.setVisibility(0);
                        }
                    }
                    View yearHeading = this.dialogView.findViewById(R.id.year_heading);
                    View yearLine = this.dialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.dialogView.findViewById(R.id.year_text);
                    if (this.trackYear == null || this.trackYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(8);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(8);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(8);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(0);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(0);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackYear);
                            yearText.setVisibility(0);
                        }
                    }
                    View shoutcastHeading = this.dialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.dialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.dialogView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(8);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(8);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(8);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(0);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(0);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackShoutcast);
                            shoutcastText.setVisibility(0);
                        }
                    }
                    View descriptionHeading = this.dialogView.findViewById(R.id.description_heading);
                    View descriptionLine = this.dialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.dialogView.findViewById(R.id.description_text);
                    if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(8);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(0);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text is laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio307579.this.scrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                if (this.pendingItem != null) {
                    final AudioItem audioItem = this.pendingItem;
                    // Non-live items read tags with an asset or remote task; live streams fetch
                    // stream metadata, unless this URI failed before, in which case the dialog
                    // opens with empty metadata.
                    if (!audioItem.type.isLiveStream()) {
                        this.pendingItem = audioItem;
                        // Runs when the task finishes: drops the progress dialog and opens dialog
                        // 2 with the tags, or with empty artist, album and year when none were
                        // read.
                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);
                                pendingItem = null;
                                trackTitle = audioItem.title;
                                if (trackInfo != null) {
                                    trackArtist = trackInfo.artist;
                                    trackAlbum = trackInfo.album;
                                    trackYear = trackInfo.year;
                                } else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }
                                trackShoutcast = "";
                                trackDescription = audioItem.description;
                                scrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                            this.trackInfoTask = assetTrackInfoTask;
                            try {
                                String str = audioItem.uri;
                                // Assets live under the playlist folder when one is set, e.g.
                                // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                                if (!(this.playlist == null || this.playlist.folder == null || "".equals(this.playlist.folder))) {
                                    str = this.playlist.folder + "/" + str;
                                }
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(str)});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            pendingItem = null;
                                            trackInfoTask = null;
                                            trackTitle = audioItem.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = audioItem.description;
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                    return;
                                }
                                return;
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
                            this.trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                    } else if (isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {
                            @Override
                            public final void onMetadataLoaded(StreamMetadata streamMetadata) {
                                Audio307579.this.showTrackInfo(audioItem, streamMetadata);
                            }

                            @Override
                            public final void onMetadataError(String str, int i) {
                                // Codes -1 and -3 record the URI as failed so the next request
                                // skips the fetch; other codes are ignored.
                                switch (i) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = str;
                                        return;
                                    default:
                                        return;
                                }
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio307579.this, R.string.unable_to_get_track_info, 1).show();
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Checks the repeat submenu entry for the current mode, with OFF as the default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentModeItem = subMenu.findItem(i);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted answer runs the ringtone request for the recorded item, with code 3 meaning type
     * 4; a denial or empty result does nothing. Pending state is cleared for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable lists, re-reads the manager's status: after an expansion the list is expanded
     * again, and after a save it is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307579_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Called on a configuration change before the activity is torn down, so the flag is set in
     * time for onDestroy.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back; the info dialog's scroll offset is read from the live view
     * so the restored dialog opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.dialogView != null) {
            View findViewById = this.dialogView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.scrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to SoundboardService as player type 1 unless a bind is already in place, then
     * registers the playback, ringtone and playlist-manager receivers, each only once while its
     * field is null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds, unregisters every receiver and drops cached views so onStart begins
     * afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio307579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
        // -1 leaves the stored text colour unchanged.
        if (textColor != -1) {
            this.toolbarColor = textColor;
        }
    }

    /**
     * Leaving the screen by user action stops playback unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist: state
     * changes redraw rows, position changes move the seek bar and label, and errors with a message
     * show it as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio307579.this.isPlaylistActive()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int playerTypeExtra = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Audio307579.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio307579.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        Audio307579.this.seekBar.setProgress(seekPosition);
                        Audio307579.this.showCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else {
                    if (!"com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                Audio307579.this.setStatusText(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles manager broadcasts. A loaded or expanded list replaces the current one, takes repeat
     * and shuffle from getRepeatMode and getShuffleMode, is synced with the service and shown; a
     * loaded list is also saved. PLAYLIST_NOT_LOADED falls back to expanding the resource arrays,
     * and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean pushExpanded = true;
            boolean pushLoaded = true;
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the new list is pushed to the service
                // only when the service is bound and holds no playlist or one equal to the old
                // list.
                if (Audio307579.this.audioService == null || !(Audio307579.this.audioService.getPlaylist() == null || Audio307579.this.audioService.getPlaylist().isSameAs(Audio307579.this.playlist))) {
                    pushLoaded = false;
                }
                Playlist.RepeatMode repeatMode = Audio307579.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307579.this.getShuffleMode();
                Playlist loadedPlaylist = Audio307579_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio307579.this.playlist = loadedPlaylist;
                    Audio307579.this.playlist.repeatMode = repeatMode;
                    Audio307579.this.playlist.shuffleMode = shuffleMode;
                    Audio307579.this.syncPlaylist(Audio307579.this.playlist);
                    Audio307579.this.refreshList();
                    Audio307579.this.savePlaylist();
                    if (pushLoaded) {
                        Audio307579.this.audioService.setPlaylist(Audio307579.this.playlist);
                        Audio307579.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio307579.this.expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio307579.this.audioService == null || !(Audio307579.this.audioService.getPlaylist() == null || Audio307579.this.audioService.getPlaylist().isSameAs(Audio307579.this.playlist))) {
                    pushExpanded = false;
                }
                Playlist.RepeatMode repeatMode = Audio307579.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307579.this.getShuffleMode();
                Playlist loadedPlaylist = Audio307579_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio307579.this.playlist = loadedPlaylist;
                    Audio307579.this.playlist.repeatMode = repeatMode;
                    Audio307579.this.playlist.shuffleMode = shuffleMode;
                    Audio307579.this.syncPlaylist(Audio307579.this.playlist);
                    Audio307579.this.refreshList();
                    if (pushExpanded) {
                        Audio307579.this.audioService.setPlaylist(Audio307579.this.playlist);
                        Audio307579.this.audioService.playerType = 1;
                    }
                }
                // Hidden even when the manager returned no playlist, so the spinner does not stay
                // up.
                Audio307579.this.hideRefreshProgress();
            } else if (!"com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ellelor.mlbbnewheroringtones.Audio307579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio307579.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }


    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
