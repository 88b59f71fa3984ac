/*
 * Drives a soundboard screen. It shows one playlist in a RecyclerView, plays tracks through a
 * bound SoundboardService, and offers per-row actions: set as ringtone, notification or alarm
 * sound, share, show track info, and cache downloads. The playlist is either built inline from
 * resource arrays or loaded and expanded by Audio307569_PlaylistManager, which answers through
 * broadcasts handled by PlaylistManagerReceiver. Playback commands go out as startService intents
 * whose actions come from the bound service, and state returns through AudioServiceReceiver.
 * Setting a sound passes through a write-settings check, then the external-storage permission,
 * then SetRingtoneService. onStart binds and registers receivers, and onStop unbinds, unregisters
 * and saves an expandable playlist.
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

import com.ellelor.mlbbnewheroringtones.Playlist.AdvanceReason;
import com.ellelor.mlbbnewheroringtones.Playlist.PlaylistSource;
import com.ellelor.mlbbnewheroringtones.Playlist.RepeatMode;
import com.ellelor.mlbbnewheroringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and context-menu
 * listener of the AudioListAdapter that refreshList installs, so every user action arrives through
 * this class.
 */
public class Audio307569
    extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key whether up-navigation has somewhere to go.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Most playback paths test it
     * for null because a tap or broadcast can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop, so the null check in onStart registers
     * a fresh receiver on every start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection. When it is null, the download and delete context actions fall
     * back to startService intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info fields
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of dialog 2. A track info callback or showTrackInfo
     * fills them, they are saved across recreation, and a null or empty value hides its row in the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * start the fetch, and saved as a parcelable so a recreated activity can fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled when the waiting dialog is cancelled or the activity is
     * destroyed; null when no fetch is active.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last stream whose metadata fetch reported error -1 or -3. hasNewBadHtml compares
     * against it, so that stream is not fetched again and an empty info dialog is shown instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expansion by the playlist manager. It chooses between
     * loadPlaylist and an inline build in onCreate, and it gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList plays track 0 and clears the flag;
     * onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true just before a configuration-change destroy and reset in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean activityExiting;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu exists or when refresh is not
     * offered; showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * show the spinner once the item exists.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set in onCreate for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text shown in the track title view; saved in onSaveInstanceState and shown again in
     * onCreate.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate reads the theme colour; it is passed to ResourceHelper.getAppName
     * for share text.
     */
    int themeId = -1;
    /**
     * Together with the next field it describes a request waiting on a permission. This one holds
     * the context-menu group (1 ringtone, 2 notification, 3 alarm) and the next holds the list
     * position, despite its name. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so quick repeat taps replace the message instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    private int unsetPosition = -536870913;
    private int unsetIndex = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread; dialog changes after a fetch go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares the current rotation with it to tell
     * a rotation apart from leaving the screen.
     */
    private int lastRotation = -1;

    /**
     * On connect, this adopts the service's playlist when it is the same list and otherwise hands
     * the service this activity's playlist. It then plays track 0 if auto-play was requested.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the result is checked for null
            // before it is used below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSameAs decides identity. When it holds, the activity switches to the
                    // service's instance, so the adapter and the service share one current index
                    // and playback state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A missing or empty service playlist is replaced with the activity's own, so
                    // the service can act on the next play command.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // Auto-play waits for the connection because playTrack does nothing without
                // audioService.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When connected, points the cache service at this screen's own cache file, so cache records
     * stay separate per soundboard screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio307569_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost connection also drops the cache loader.
            cacheLoader = null;
        }
    };

    // Cache service stuff
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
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

    /**
     * Copies the service position into the seek bar and time label. It reschedules itself every
     * 1000 ms only while the service reports playing, so it stops by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none: the bar is given -1, which ProgressBar clamps
                    // to 0, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307569_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int bodyTextIndex) {
        // A swatch of -1 means none was picked, so the previous toolbar colour is kept.
        if (swatchIndex != -1) {
            this.toolbarColor = swatchIndex;
        }
    }

    private static String getEventName() {
        // Lower-cases the type name and appends "_event", which gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds the share text as "title (artist, album, year)" plus the URL if the item shows it.
     * For example, title "A", artist "B" and year "2" give "A (B, 2)". With no title, the URL
     * alone is used. A non-empty result is wrapped in the listening_to string; otherwise an empty
     * string is returned.
     */
    private String formatTrackLabel(final AudioItem item) {
        String trackName = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                trackName = name;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part joins only the fields that are present with ", ". For
                // example, artist "B" and album "C" with no year give " (B, C)", and a year alone
                // gives " (2)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = trackName + " (";
                    if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasAlbum) {
                            trackName = trackName + ", " + album;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackName = trackName + album;
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }
                // Remote items also get their URI appended after one space, so "A (B)" becomes "A
                // (B) " followed by the URI.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // An empty label returns "" rather than a bare listening_to string, so callers can
        // substitute the app name.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Stores the text even when the view is missing, so it still reaches the saved state. The view
     * is looked up lazily because onStop and playTrack clear the cached reference.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the label lazily, because progressUpdater and the position broadcast can run before
     * any earlier lookup.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position; onContextItemSelected decodes both. Nothing is
     * added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasTelephony allows it; the other sound entries
            // depend on their own flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the complete names of the parent classes of the current activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
            // Returns the names from a string-array resource, so the parent list is changed there,
            // not here.
            return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If access is now granted and a request is pending, it resumes; otherwise both pending
        // fields are reset. super always runs afterwards.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the tapped view id. A null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands the service this playlist, then sends the play action with
                    // the playlist's current index (0 when there is no playlist) and player type
                    // 1.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = (playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only while it holds this playlist.
                // Otherwise they move the playlist's own cursor and redraw the list without
                // starting playback, and with no playlist a toast is shown.
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
                // setRepeatMode stores the new mode and shows the matching toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu and the group id selects the
     * action. An id of -1 and unknown groups go to super; every listed group reports handled even
     * when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 need write-settings access first. With it,
                // setRingtoneWithPermission runs now; without it, requestWriteSettingsPermission
                // stores the request and the flow resumes in onActivityResult.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                // Shares the row's label as plain text through a chooser-less ACTION_SEND. An
                // empty label becomes listening_to with the app name, and a missing item or
                // playlist shows a toast instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = formatTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Track info only records the item and opens the waiting dialog; onPrepareDialog
                // starts the actual fetch for pendingItem.
                case 6: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Group 11 downloads a non-live, downloadable item with autoplay. It uses the
                // bound cache service when present, else an intent to AudioCacheService with the
                // URI and the autoplay flag.
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            boolean isLiveStream = trackItem.type.isLiveStream();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(trackItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                // Group 12 is the same download with autoplay off.
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            boolean isLiveStream = trackItem.type.isLiveStream();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(trackItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it, the selection
                // does nothing.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row through playTrack.
                case 14: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds; otherwise the selection does nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Group 18 rewinds. For the current track the player position is reset, and
                // whenever the cache service is bound the cached progress for the row's URI is set
                // to 0. The list is redrawn only when one of these happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean refreshList;
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        else {
                            refreshList = false;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // carrying the URI when no service is bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores saved state, and then obtains the playlist in one of three ways:
     * load a saved expansion, build it inline, or wait for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307569_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeId is -1 only on the first create, so the theme colour is read once per instance.
        if (themeId == -1) {
            themeId = ResourceHelper.getThemeColor(this);
        }

        // Initialize member variables from instance state if available.
        boolean isCetData = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch or dialog was active before recreation; it forces
            // maxAge 0 for the playlist load below.
            isCetData = pendingItem != null || showingTrackInfo;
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
            // The three booleans restored here keep the refresh menu state and the expandability
            // decision across recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity never auto-plays, even if a flag was set before.
        pendingAutoPlay = false;

        // Use a playlist that is still being loaded or expanded, if any.
        if (!Audio307569_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are loaded from the saved JSON, accepting a copy up to 24 hours old
            // (24*60*60*1000 = 86,400,000 ms); maxAge 0 is passed when track info was in progress.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio307569_track_types, R.array.Audio307569_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || isCetData) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, using the stored repeat and shuffle modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio307569/playlist_790458_617121_307569";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                           R.array.Audio307569_track_files,
                           R.array.Audio307569_track_titles,
                           R.array.Audio307569_track_descriptions,
                           R.array.Audio307569_track_types);
                tracksBuilder.source = PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();

                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, its broadcast will deliver the playlist. A fresh start
            // works out expandability here, and a recreated one keeps the restored flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio307569_track_types, R.array.Audio307569_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner while an expansion is running; it is stored in refreshInProgress
            // if the menu does not exist yet.
            if (Audio307569_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad helper
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the initial rotation.
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = window.getDefaultDisplay();
        if (display != null) {
            // This baseline rotation is what onPause compares against.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 waits for it; other ids go to super. Both dialogs are
     * filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {       // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder
                        builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel clear showingTrackInfo, so the saved state no
                                // longer reports the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {       // waiting for track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh is kept only
     * when refreshNeeded, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops playback unless activityExiting marks a configuration-change recreation, then
        // cancels any info fetch and drops the service reference.
        if (audioService != null) {
            // Stop playback unless the activity is only being recreated.
            if (!activityExiting && audioService.isPlaying()) {
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Options that are not handled, and the shuffle entries, which leave handled false, fall
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Always answers with the no_current_track toast, whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, com.ellelor.mlbbnewheroringtones.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll index first so refreshList can restore it once the expanded list
            // arrives.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat menu entries set the mode without a toast and need a playlist; without
            // one, they fall through to super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // With an active service, the text is its now-playing title (skipping the no_track
            // placeholder) plus the URI of a remote current item. Otherwise the playlist's current
            // item is formatted, and an empty result falls back to the app name.
            case R.id.share: {
                String trackInfo = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            // Stop is reported as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops playback when the rotation still equals the value from onCreate, which means the
        // user left instead of rotating.
        if (audioService != null) {
            // Stop playback unless the pause is caused by a rotation.
            if (audioService.isPlaying()) {
                WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                final Display display = window.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (lastRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        // Saving here keeps the scroll index for refreshList on the next create or playlist
        // refresh.
        saveListIndex();
        // Cleared so that a later destroy which is not a configuration change stops playback.
        activityExiting = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs every time dialog 2 is shown. The title always appears, with a placeholder when
            // empty, and each optional section shows its heading, divider and text only for a
            // non-empty value.
            case 2: {   // track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    // Fill the text views with the saved track info before the dialog is shown.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scroller = scrollView;
                                // Posted so the scroll runs after the dialog lays out; before
                                // layout, ScrollView clamps the offset to the child's zero height.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {   // waiting for track info dialog
                // Each time the waiting dialog is prepared, a fetch starts for pendingItem: stream
                // metadata for live streams, tags for files.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        // Get shoutcast/icecast metadata from an HTTP stream.
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {
                                @Override
                                public void onMetadataLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onMetadataError(String url, int errorCode) {
                                    // Only codes -1 and -3 record the URL as bad; other codes
                                    // leave lastBadHtml as it is.
                                    switch (errorCode) {
                                        case -3:
                                        case -1: {
                                            lastBadHtml = url;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            });
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else {
                            // Getting info for this URL failed before, so show what we have.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // The title and description come from the playlist item and the artist,
                        // album and year from the fetched tags. Null details give empty tags, so
                        // those rows are hidden.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo details) {
                                removeDialog(3);
                                pendingItem = null;
                                trackInfoTitle = item.title;        // We want the title from the playlist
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
                                pendingTask = null;
                                showDialog(2);
                            }
                        };
                        // Assets open relative to the playlist folder when one is set: folder "a"
                        // and uri "b.mp3" open "a/b.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(callback);
                            pendingTask = trackInfoTask;
                            try {
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                trackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // Close the progress dialog and show the details dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            pendingItem = null;
                                            pendingTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other items fetch their tags from their URI.
                            RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(callback);
                            pendingTask = trackInfoTask;
                            trackInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the waiting dialog is closed and a toast explains
                    // that info is unavailable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio307569.this,
                                        com.ellelor.mlbbnewheroringtones.R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; any other value checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(com.ellelor.mlbbnewheroringtones.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                MenuItem repeatItem = null;
                switch (repeatMode) {
                    case OFF: {
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }

                    case ONE_TRACK: {
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }

                    default: {
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes match the context-menu groups and map to the ringtone types that
     * getRingtoneTypeName knows (1 gives 1, 2 gives 2, 3 gives 4). pendingRingtoneType carries the
     * row position here. The pending fields are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable lists, ads are refreshed and the manager status decides what happens:
     * EXPANDED starts a new expansion and SAVED reloads, accepting a copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307569_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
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
        // Called only when the activity is recreated for a configuration change, between onStop
        // and onDestroy, so onDestroy leaves playback running.
        activityExiting = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The parcelable item lets onCreate notice an interrupted fetch and reload the playlist
        // with maxAge 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the scroll position if the view is visible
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the soundboard service if no binding is in place or requested.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent =
                    new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this,
                            SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts are received only between onStart and onStop. Filters need
        // CATEGORY_DEFAULT because the broadcasts are matched with that category.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Registers for the result actions that SetRingtoneService broadcasts after setAsRingtone
        // starts it.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);

            }
        }

        // Create the playlist broadcast receiver.
        if (playlistReceiver == null) {
            // These five manager results drive playlist replacement, re-expansion and the refresh
            // spinner in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Make sure the expanded playlist is saved.
        if (playlistExpandable && !Audio307569_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even one that has not connected yet, so the
        // connection never leaks past onStop.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // trackTitleView is found again by setStatusText when needed.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears refreshInProgress, so it is not saved as pending.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or another app stops playback unless the activity is only being
        // recreated.
        if (audioService != null) {
            if (!activityExiting && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
    }

    /**
     * Seeds the manager with a playlist built without tracks that carries the id, modes and owner
     * class, then starts EXPAND with the resource array ids, the file name and
     * save-after-expanding. The spinner stays up until PLAYLIST_EXPANDED or an ERROROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio307569_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio307569/playlist_790458_617121_307569";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio307569_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307569_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307569_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307569_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307569_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307569_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Replaces the spinner with the plain icon and clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent intent = new Intent(
                "com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.action.LOAD", null,
                this, Audio307569_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307569_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAgeMillis);
        startService(intent);
    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL returns false and
     * takes the empty-info path.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null && (!url.equals(lastBadHtml)));
    }

    /**
     * True when the service holds this same playlist, whether or not it is actually playing; prev,
     * next and the playback broadcasts depend on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access is granted at install time, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps 1, 2 and 4 to their labels; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Reads the name stored under REPEAT_MODE, defaulting to OFF. valueOf throws
     * IllegalArgumentException for an unknown stored name, and the playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String defaultValue = RepeatMode.OFF.name();
            String name = sharedPreferences.getString("REPEAT_MODE", defaultValue);
            repeatMode = RepeatMode.valueOf(name);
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
     * Returns SEQUENTIAL, which the inline build and the playlist broadcasts copy into the
     * playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Moves the playlist cursor first, then plays only when the adapter has an item at that
     * position and the service is set. The same play intent is also used to bind when no binding
     * exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so setStatusText finds the title view again after playback starts.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings page for
     * this package with request 50, which onActivityResult handles; cancel, back or any other
     * button clears the pending request.
     */
    private void requestWriteSettingsPermission(
            final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int buttonIndex) {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.ellelor.mlbbnewheroringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist, not in the intent;
     * only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.action.SAVE", null,
                this, Audio307569_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307569_playlist.json");
        Audio307569_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, such as with an empty list;
     * commit writes synchronously, so the value is on disk before the next create reads it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
     * the saved scroll index, then auto-plays track 0 when requested and the service is stopped,
     * or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio307569));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Auto-play when the player is idle or paused on another playlist.
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service, copying the service's current track and playback state
     * when it held an equivalent list. If the service holds a list that matches neither the
     * current playlist nor newPlaylist, it returns without changing the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept only when newPlaylist has the same item there.
                    // Otherwise the current item is searched by identity, then by URI. For
                    // example, item X at service index 3 but at 5 in the new list gives 5.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1, or one past the list, leaves newPlaylist's cursor as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service had a playlist, including when it matches the current
                // one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Requires mounted external storage. It rejects live streams, and ringtones on devices without
     * telephony, and otherwise sends the item, the folder and the type to SetRingtoneService,
     * whose result returns to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,
                                com.ellelor.mlbbnewheroringtones.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, com.ellelor.mlbbnewheroringtones.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.ellelor.mlbbnewheroringtones.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE, so
     * getRepeatMode returns it later. A non-empty message is shown through the shared toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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

    /**
     * Records the pending request. Without storage permission it shows a rationale or requests
     * directly with requestCode, so onRequestPermissionsResult can resume. With permission it maps
     * the group to a ringtone type, acts at once and clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Permission to write to external storage is missing, so request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, int buttonIndex) {
                                switch (buttonIndex) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds this call's requestCode
                                        // unless the dialog was cancelled, so the result arrives
                                        // at the matching case.
                                        ActivityCompat.requestPermissions(Audio307569.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Clear the pending permission request
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Clear the pending permission request
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission is already granted.
            switch (requestCode) {
                case 1:
                    setAsRingtone(ringtoneType, 1);
                    break;
                case 2:
                    setAsRingtone(ringtoneType, 2);
                    break;
                case 3:
                    setAsRingtone(ringtoneType, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by button index. The cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the menu item present the spinner is shown now; otherwise refreshInProgress is set so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the pending fetch at once, then on the UI thread closes the waiting dialog, fills the
     * info fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        // Close the waiting for track dialog and show the details dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so the instance passed on a
                    // known-bad URL takes the plain branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title goes two lines below the item title, for
                            // example "Station", a blank line, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and anything else as online; the stream
                        // block lists status, listeners, peak, maximum and bitrate, one per line.
                        String icecastOnlineStatus = (metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        trackInfoShoutcast = icecastOnlineStatus + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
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
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean updatePlaylist = false;
                if (audioService != null) {
                    // Checked against the old playlist before it is replaced below, so the service
                    // is updated only if it held nothing or that same list.
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        updatePlaylist = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio307569_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // The new list takes the stored repeat and shuffle modes, because the
                    // manager's copy may carry other values.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded playlist is saved again; an expanded one is not, because
                    // expandPlaylist asked the manager to save it after expanding.
                    savePlaylist();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was on disk, so a full expansion starts.
                expandPlaylist();
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updatePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        updatePlaylist = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio307569_PlaylistManager
                        .getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307569.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                    switch (errorStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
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
     * Ignores every broadcast unless the service holds this playlist. A state change redraws rows,
     * a position change moves the seek bar and time label, and an error message replaces the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles cache records with the playlist and the player. The
     * activity field must be set before execute, because doInBackground dereferences it. It
     * returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio307569  activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // Returns false at once when there is no playlist or no bound cache service.
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(changed);
            }
            // When storage is not available, exists stays false below, so every saved record loses
            // its saved flag.
            final boolean deleteUnused = CachePreferences.isStorageAvailable();
            final boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                // When another playlist is playing, rows are compared with AudioItem.empty()
                // instead of the service's current item.
                AudioItem currentItem =
                        (samePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty());
                int size = activity.playlist.size();
                // isCancelled is checked on each row, so onStop's cancel ends the loop early.
                for (int position = 0; position < size && !isCancelled(); position++) {
                    AudioItem item = activity.playlist.getItem(position);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    boolean currentTrack = (item.isSameAs(currentItem));
                    if (activity.cacheService.containsItem(url)) {
                        // Unflag saved tracks whose cached file is gone.
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.saved) {
                            File file = null;
                            boolean exists = false;
                            if (deleteUnused) {
                                if (activity.cacheService != null && url != null && url.length() > 0) {
                                    file = new File(activity.cacheService.getFilePath(url));
                                }
                                if (file != null && file.exists()) {
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                activity.cacheService.setSaved(url, false);
                                changed = true;
                            }
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // Queued downloads resume only when auto-download is on and the item is
                        // downloadable and not live. Otherwise PLAYING or STREAMING records that
                        // are not the current track become STOPPED.
                        if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadItem(item.uri, false, false);
                            }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current track's record mirrors the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and unchanged when stopped.
                    if (samePlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without a service there is no current track, so only the saved flags are
                // checked.
                int size = activity.playlist.size();
                for (int position = 0; position < size && !isCancelled(); position++) {
                    AudioItem item = activity.playlist.getItem(position);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    if (activity.cacheService.containsItem(url)) {
                        // Unflag saved tracks whose cached file is gone.
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.saved) {
                            File file = null;
                            boolean exists = false;
                            if (deleteUnused) {
                                if (activity.cacheService != null && url != null &&
                                        url.length() > 0) {
                                    file = new File(activity.cacheService.getFilePath(url));
                                }
                                if (file != null && file.exists()) {
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                activity.cacheService.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
