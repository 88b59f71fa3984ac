/*
 * Shows a list of audio tracks and drives their playback through a bound SoundboardService, used
 * through the AudioService type, and lets the user share a track, view its track info, or set it
 * as ringtone, notification or alarm sound. The playlist is either built at once from four
 * parallel resource arrays or, when it is expandable, loaded and expanded in the background by
 * Audio307575_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * Each new playlist goes to the service through syncServicePlaylist and to the list through
 * refreshAdapter. onStart binds the service and registers three receivers and onStop undoes both,
 * so the service, views and receivers are null-checked between those calls. Track-info dialog
 * state, status text and refresh-spinner flags are written in onSaveInstanceState and read back in
 * onCreate so they survive rotation.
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
import android.content.res.AssetManager;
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

import com.ellelor.mlbbnewheroringtones.Playlist.RepeatMode;
import com.ellelor.mlbbnewheroringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio307575 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Created with the activity, so it is bound to the thread that creates it; task callbacks post
     * their dialog and field updates through it so they run there.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme once, and the share paths pass
     * it to ResourceHelper.getAppName for the fallback text.
     */
    int colorIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These four flags gate the context-menu entries in onCreateItemContextMenu and are checked
     * again in onContextItemSelected, so turning one off hides the entry and ignores a stale
     * selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, the item is
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private int unsetSeekPosition = -536870913;
    private int toolbarColor;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * after onPause has cleared it, so onDestroy sees true and leaves playback running; on a real
     * exit it stays false and onDestroy stops the player.
     */
    private boolean retainingInstance;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears it
     * again; onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Group id of the pending ringtone request (1 ringtone, 2 notification, 3 alarm), kept while a
     * permission dialog or the system settings screen is open; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list index of the track chosen for the pending request, not a RingtoneManager
     * type; -1 means none. requestStorageAndSet and requestWriteSettings set it, and every
     * finishing path resets it.
     */
    private int pendingRingtoneType = -1;
    private Playlist playlist;
    private Toast toast = null;
    private int unsetTrackIndex = -536870913;
    /**
     * True when the playlist comes from Audio307575_PlaylistManager instead of being built in
     * place; it decides whether onRestart reloads, onStop saves and the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * serviceStarting covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Scroll offset of the track-info dialog, carried across rotation and reset to 0 whenever a
     * fresh track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Remembers that the refresh spinner was wanted before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last status or error text put on the track title view, saved so it is shown again after
     * rotation.
     */
    private String statusText;
    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation to tell a
     * rotation from leaving the screen. -1 means it was not read.
     */
    private int startRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private CacheLoader cacheConnectionTask;
    /**
     * Set by cacheConnection once that service connects; the context-menu cache commands call it
     * directly when present and fall back to start-service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Background task that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel listeners clear it, and onCreate
     * uses it to pick a playlist age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Text fields shown by dialog 2; onPrepareDialog hides the heading, divider and text of any
     * field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info dialog 3 is fetching; it is saved as a parcelable so a restored dialog
     * 3 can restart the fetch, and it is cleared once the result or an error arrives.
     */
    AudioItem pendingItem;
    /**
     * The running track-info or metadata fetch; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask currentLoadTask;
    private MenuItem refreshMenuItem;
    private TextView timeCurrentView;
    /**
     * Toggle state for trackInfoBlinker; each tick applies it to the time view and then flips it.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * URL of the last stream whose status page failed; isNewBadHtml returns false for it so the
     * next track-info request skips the network fetch. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private static boolean defaultEnabled = true;
    /**
     * One instance shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Connection to the playback service. On connect it either adopts the service's playlist or
     * hands the service this screen's playlist, so both end up pointing at one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; the null check that follows
            // covers a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces the local object, so
                // the list shows the service's live current index and state. A different non-empty
                // playlist is left alone, so playback started elsewhere is not replaced just by
                // opening this screen.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Player type 1 matches the PLAYER_TYPE extra 1 that onStart and onClick
                        // send, and autoplay is turned off so binding alone does not start sound.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapterExt = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapterExt != null) {
                            adapterExt.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one takes ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was bound is carried out here by starting
                // the first track.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService stays set until onDestroy, so later
            // calls must tolerate a service that is no longer connected.
            serviceBound = false;
        }

    };

    /**
     * Connection to the audio cache service; on connect it points the service at this activity's
     * own cache file, "Audio307575_cache.dat", so its item states are kept apart from other
     * screens.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio307575_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnectionTask = null;
        }

    };

    /**
     * Blinks the elapsed-time view by toggling its visibility on each timer tick; nothing happens
     * while the view has not been looked up.
     */
    private BlinkTimer trackInfoBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the elapsed time once a second while playing
    private Runnable seekUpdater = new Runnable() {

        @Override
        public final void run() {
            // The runnable needs both the service and the seek bar; onStop nulls seekBar, so a
            // pending run stops here.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the bar still gets -1
                    // but the label reads "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // It reschedules itself one second later only while playing, so after a pause
                    // or stop the updates end on their own until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio307575.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets up the list, restores dialog and status state from the bundle, then gets a playlist:
     * expandable ones are loaded through the manager service unless it is already busy, and fixed
     * ones are built here from resources. It ends by attaching ads and recording the start
     * rotation for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307575_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The check keeps an already resolved theme color instead of reading it again.
        if (colorIndex == -1) {
            colorIndex = ResourceHelper.getThemeColor(this);
        }
        boolean showDialogOnScreenRotated = false;
        Bundle outState = savedInstanceState;
        if (outState != null) {
            // These keys must match the ones written in onSaveInstanceState; a missing key gives
            // null, false or 0.
            showingTrackInfo = outState.getBoolean("ShowingTrackInfo");
            lastBadHtml = outState.getString("LastBad7Html");
            pendingItem = (AudioItem) outState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as a dialog being up, since Android recreates managed dialog
            // 3 after rotation and onPrepareDialog starts the fetch again from pendingItem.
            showDialogOnScreenRotated = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = outState.getString("TrackInfoAlbum");
            trackInfoArtist = outState.getString("TrackInfoArtist");
            trackInfoYear = outState.getString("TrackInfoYear");
            trackInfoShoutcast = outState.getString("TrackInfoShoutcast");
            trackInfoDescription = outState.getString("TrackInfoDescription");
            trackInfoScrollY = outState.getInt("TrackInfoScrollY", 0);
            statusText = outState.getString("StatusText");
            if (statusText != null) {
                // Restores the status or error line that was showing before rotation.
                showStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = outState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistRefresh = false;
        // If the manager is still loading or expanding, for example after a rotation, no second
        // request is made; its result arrives later through PlaylistManagerReceiver.
        boolean playlistExpandingOrLoading = Audio307575_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistExpandingOrLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307575_track_types, R.array.Audio307575_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a reload when a dialog is being restored; otherwise a
                // saved playlist up to 86,400,000 ms (24 hours) old is accepted. If loading fails,
                // PLAYLIST_NOT_LOADED makes the receiver expand from resources.
                long maxAge = showingTrackInfo || showDialogOnScreenRotated ? 0L : 86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                // Fixed playlist: built at once from the files, titles, descriptions and types
                // arrays, with the same id expandPlaylist uses and the stored repeat and shuffle
                // modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio307575/playlist_790458_617121_307575";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio307575_track_files, R.array.Audio307575_track_titles, R.array.Audio307575_track_descriptions, R.array.Audio307575_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                String className = getClass().getName();
                expander.ownerClassName = className;
                Playlist expandedPlaylist = expander.build();
                playlist = expandedPlaylist;
                refreshAdapter();
            }
        } else {
            // After rotation the flags come from the bundle; on a fresh start they are worked out
            // from the resources here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio307575_track_types, R.array.Audio307575_track_files);
            }
            boolean playlistExpandingValue = Audio307575_PlaylistManager.isExpanding(this);
            // The spinner is restarted only for an expansion, not for a plain load.
            if (playlistExpandingValue) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is in front, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(Audio307575.this, adContainer);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Compared in onPause: equal rotations there mean the user left the screen instead of
            // rotating it.
            startRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307575_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load "Audio307575_playlist.json" if it is no older than
     * maxAgeMilliseconds. Success comes back as PLAYLIST_LOADED; a missing or too old file comes
     * back as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.action.LOAD", null, Audio307575.this, Audio307575_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307575_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the playback service and registers the service, ringtone and playlist-manager
     * receivers. Each step is guarded by a null or flag check so a second onStart without onStop
     * does not bind or register twice; onStop clears the same fields.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter;
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE extra 1 matches the
            // playerType set on the service elsewhere.
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, Audio307575.this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Only expandable playlists react. The manager's last status decides: EXPANDED expands again
     * from resources, SAVED reloads with a one-day limit, and any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        boolean playlistExpandableAfterRestart = playlistExpandable;
        if (playlistExpandableAfterRestart) {
            AdManager.refresh();
            PlaylistStatus readStatusPlaylistManager = Audio307575_PlaylistManager.readStatus(Audio307575.this);
            if (readStatusPlaylistManager == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatusPlaylistManager == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Leaving by Home or a similar user action stops playback, unless the activity is being kept
     * across a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, Audio307575.this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback when the activity pauses while the rotation is unchanged since onCreate,
     * treating that as leaving the screen. Example: started at ROTATION_0 and rotated to
     * ROTATION_90, so 1 differs from 0 and playback continues into the recreated activity. It then
     * stores the list scroll position and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        boolean isPlaying = audioService != null && audioService.isPlaying();
        if (isPlaying) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation;
            if (display != null) {
                rotation = display.getRotation();
                if (startRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio307575.this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds, unregisters the receivers and drops cached views, so onStart and
     * the lazy lookups start fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio307575_PlaylistManager.isSavingOrExpanding(Audio307575.this)) {
            savePlaylist();
        }
        CacheRefreshTask task = cacheRefreshTask;
        if (task != null) {
            task.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding also when only serviceStarting is set releases a bind request that has not
        // connected yet; without it the connection would stay registered after the activity stops.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // The title and seek views are looked up again after a restart because the cached
        // references point at views from the earlier layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * On a real exit, not a retained configuration change, a playing service is told to stop. Any
     * running track-info fetch is cancelled so its callback does not touch this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio307575.this, audioService.getClass());
            startService(stopIntent);
        }
        TrackInfoTask trackInfoTask = currentLoadTask;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            currentLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings. If permission is now granted, the saved group and index continue to
     * the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                int requestCodeInt = pendingRequestCode;
                int typeInt = pendingRingtoneType;
                if (requestCodeInt != -1 && typeInt != -1) {
                    requestStorageAndSet(requestCodeInt, typeInt);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs: 2 shows the gathered track info and 3 is an indeterminate progress shown
     * while it is fetched. removeDialog(3) discards dialog 3, so the next showDialog(3) creates it
     * again and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // bringing the dialog back after rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and discards the
                        // dialog, so a late result from that fetch does not open dialog 2.
                        if (currentLoadTask != null) {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only when the playlist can be refreshed. A spinner requested before this point, flagged
     * by refreshAnimating, starts now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            boolean isAnimating = refreshAnimating;
            if (isAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
        int menuItemId = R.id.repeat_mode_off;
        // The current mode comes from getRepeatMode, so the check mark follows the stored
        // preference.
        MenuItem subMenuTitle = menu.findItem(R.id.repeat_mode);
        if (subMenuTitle != null) {
            SubMenu subMenu = subMenuTitle.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, refresh, stop and repeat-mode items; anything left unhandled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.share: {
                handled = true;
                String sharedPlaylist = "";
                // While the service is active, the share text uses its now-playing text, skipping
                // an empty one and the no_track placeholder, and then adds the URL of a remote
                // current item. Example: now-playing "Song" on a remote item gives the
                // listening_to text for "Song", a space, then the item's URI.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedPlaylist = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    boolean isShowUrl = currentTrack != null && currentTrack.isRemote();
                    if (isShowUrl) {
                        if (sharedPlaylist.length() > 0) {
                            sharedPlaylist = sharedPlaylist + " ";
                        }
                        sharedPlaylist = sharedPlaylist + currentTrack.uri;
                    }
                } else {
                    // Without an active service, the share text is built from the playlist's
                    // current item by buildListeningText; an index of -1 leaves it empty.
                    boolean isValidPlaylist = playlist != null && playlist.getCurrentIndex() != -1;
                    if (isValidPlaylist) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        sharedPlaylist = buildListeningText(currentItem);
                    }
                }
                boolean isSharedPlaylistEmpty = sharedPlaylist.length() == 0;
                // An empty text falls back to the listening_to string filled with the app name.
                String shareMessage = isSharedPlaylistEmpty
                        ? getString(R.string.listening_to, ResourceHelper.getAppName(Audio307575.this, colorIndex))
                        : sharedPlaylist;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(sendIntent);
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The scroll position is saved first so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio307575.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode sequential = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffle = ShuffleMode.SHUFFLE;
                break;
            // The repeat items are only handled while there is a playlist; a null text makes
            // setRepeatMode change the mode without a toast.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the text so it survives rotation and shows it on the track title view, looking the
     * view up only when the cached reference is null.
     */
    private void showStatusText(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks the time view up on first use; without a time_current view in the layout the text is
     * silently dropped.
     */
    private void showCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    // textToShow may be null or empty to change the mode without a toast
    private void setRepeatMode(RepeatMode repeatMode, String textToShow) {
        // The mode goes to the service, the local playlist and the shared preferences file that
        // getRepeatMode reads, so all three agree. commit writes the change to disk before
        // returning.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences key = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (key != null) {
            SharedPreferences.Editor editor = key.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (textToShow != null && textToShow.length() > 0) {
            if (textToShow != null && textToShow.length() > 0) {
                // A single Toast is reused, so quick taps replace the text instead of queuing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(textToShow);
                    toast.show();
                }
            }
        }
    }

    /**
     * For dialog 2, fills the title and each optional field; an empty field hides its heading,
     * divider and text together. For dialog 3, starts the right fetch for pendingItem, and the
     * fetch's callback later removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A track without a title gets the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling at once would find no content height yet. trackInfoScrollY
                            // is 0 for new info and the saved offset after rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    int scrollX = 0;
                                    scrollView.scrollTo(scrollX, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get stream metadata; other items get tag info from an asset file or a
            // remote URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    String url = item.uri;
                    // A URL equal to lastBadHtml skips the network request and goes straight to
                    // empty metadata, which shows the title and description only.
                    if (isNewBadHtml(url)) {
                        pendingItem = item;
                        MetadataFetchTask.MetadataCallback metadataCallback = new MetadataFetchTask.MetadataCallback() {
                            @Override
                            public final void onMetadataLoaded(final StreamMetadata metadata) {
                                onTrackInfoLoaded(item, metadata);
                            }

                            @Override
                            public final void onMetadataError(String badMetadataUrl, int error) {
                                // Only a bad or missing status page records the URL, so other
                                // errors are retried on the next request.
                                switch (error) {
                                    case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
                                    case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                        lastBadHtml = badMetadataUrl;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                        currentLoadTask = metadataFetchTask;
                        String streamUrl = item.uri;
                        metadataFetchTask.execute(new String[] { streamUrl });
                    } else {
                        StreamMetadata metadata = StreamMetadata.empty();
                        onTrackInfoLoaded(item, metadata);
                    }
                } else {
                    pendingItem = item;
                    // Shared by the asset and remote tasks. It closes the progress dialog, fills
                    // the fields, and uses empty strings when trackInfo is null so onPrepareDialog
                    // hides artist, album and year.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingItem = null;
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
                            currentLoadTask = null;
                            showDialog(2);
                        }
                    };
                    // Asset paths are resolved under the playlist folder. Example: folder "sounds"
                    // and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder opens "a.mp3".
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                        currentLoadTask = task;
                        try {
                            final String filenameToRead = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            boolean isSubFolder = folder != null && !"".equals(folder);
                            String filename;
                            if (isSubFolder) {
                                filename = folder + "/" + filenameToRead;
                            } else {
                                filename = filenameToRead;
                            }
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(filename);
                            task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        currentLoadTask = null;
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
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoCallback);
                        currentLoadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example when a restored dialog has nothing to fetch,
                // the progress dialog is removed and an error toast shown, again posted to run
                // after this prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio307575.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Play hands the service this playlist and starts at its current index, or at 0 with no
     * playlist. Prev and next go through the service only when it holds this playlist; otherwise
     * they move the local index and redraw the list without playing. The repeat indicator cycles
     * the mode with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio307575.this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", startIndex);
                    int playerTypeInt = 1;
                    startIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", playerTypeInt);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, Audio307575.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Audio307575.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (buttonId == R.id.prev) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, Audio307575.this, audioService.getClass());
                    startService(startIntent);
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
            } else if (buttonId == R.id.next) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, Audio307575.this, audioService.getClass());
                    startService(startIntent);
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
            } else if (buttonId == R.id.indicator_shuffle) {
                boolean isShuffle = getShuffleMode() == ShuffleMode.SEQUENTIAL;
                if (isShuffle) {
                    ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; each step shows its
                // own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the stored name, defaulting to "OFF", and converts it with valueOf, which throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. The playlist, service
     * and OFF fallbacks apply only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeValue = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(repeatModeValue);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    private ShuffleMode getShuffleMode() {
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
     * Writes the keys onCreate reads. The dialog scroll position is read live from the open
     * dialog, so the offset the user scrolled to is restored; the pending item is stored only when
     * a fetch is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final AudioItem itemFinal = pendingItem;
        if (itemFinal != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                int scrollY = trackInfoScrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * Reacts only while the service is playing this screen's playlist. STATE_CHANGED redraws the
     * list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message as
     * status text; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED fall through the last condition and
     * cause nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        showCurrentTime(positionText);
                    }
                } else if (!"com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                        && !"com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's results: LOADED adopts the playlist and saves it, NOT_LOADED starts an
     * expansion, EXPANDED adopts the playlist and stops the spinner, SAVED is ignored, and ERROR
     * stops the spinner only for ERROR_EXPANDING. Adopted playlists take this screen's repeat and
     * shuffle modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced, because it compares the service
                // playlist with the old local playlist; a service with no playlist also counts as
                // same.
                boolean currentServicePlaylistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode myRepeatMode = getRepeatMode();
                ShuffleMode myShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307575_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = myRepeatMode;
                    playlist.shuffleMode = myShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded playlist is saved back through the manager; the expanded
                    // case skips this because the expand request already asks the manager to save.
                    savePlaylist();
                    if (currentServicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentServicePlaylistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode myRepeatMode = getRepeatMode();
                ShuffleMode myShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307575_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = myRepeatMode;
                    playlist.shuffleMode = myShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (currentServicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusExtra = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        // valueOf throws IllegalArgumentException if the status text is not a
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                        if (status == PlaylistStatus.ERROR_EXPANDING) {
                            stopRefreshAnimation();
                        }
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

    // Carries the service's current track and position over to a freshly loaded playlist
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // A service with no playlist just takes the new one. One that does not match the old local
        // playlist but isSameAs the new one gets its current track found in the new list: first by
        // its index, then by indexOf, then by URI. Example: service at index 3 on item X, new list
        // has X at 5; the check at 3 fails, indexOf gives 5, so 5 becomes current. A service
        // playling something unrelated makes the method return without changes.
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !currentPlaylist.isValidIndex(currentTrackIndex) || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null) {
                            currentTrackIndex = currentPlaylist.indexOf(audioServiceCurrentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = currentPlaylist.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(currentTrackIndex)) {
                        currentPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist before it replaces
                // the old one in the service.
                currentPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping the same
     * adapter. It then scrolls to the position saved by saveListIndex, defaulting to 0, and may
     * start the first track when a refresh is pending.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307575));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Evaluated as isStopped() or (isPaused() and a different playlist): a paused
                // service playing this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Negative indexes are ignored; RecyclerView reports NO_POSITION as -1.
     */
    @Override
    public final void onItemClick(int indexClicked) {
        if (indexClicked >= 0) {
            playTrack(indexClicked);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the list index, which onContextItemSelected decodes. The ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int indexClicked) {
        boolean isValidPlaylist = playlist != null && playlist.isValidIndex(indexClicked);
        if (isValidPlaylist) {
            AudioItem item = playlist.getItem(indexClicked);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean isPhoneCapable = ringtoneMenuEnabled && isPhoneCapable();
            if (isPhoneCapable) {
                menu.add(1, indexClicked, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, indexClicked, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, indexClicked, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, indexClicked, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, indexClicked, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Decodes the group as the action and the item id as the list index; an item id of -1 goes to
     * the superclass. Groups 1 to 19 that are handled here return true, and unknown groups return
     * the superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItemSelected) {
        boolean handled;
        int indexSelected = menuItemSelected.getItemId();
        if (indexSelected != -1) {
            int groupId = menuItemSelected.getGroupId();
            switch (groupId) {
                // Setting a sound is a two-step permission chain: write-settings first, through
                // the system screen when missing, then storage in requestStorageAndSet; both steps
                // carry the group and index in the pending fields.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestStorageAndSet(1, indexSelected);
                        } else {
                            requestWriteSettings(1, indexSelected);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestStorageAndSet(2, indexSelected);
                        } else {
                            requestWriteSettings(2, indexSelected);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestStorageAndSet(3, indexSelected);
                        } else {
                            requestWriteSettings(3, indexSelected);
                        }
                    }
                    break;
                }
                // Shares the chosen item's listening text, falling back to the listening_to text
                // with the app name when it is empty; a missing playlist or item only toasts.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        boolean isValidPlaylist = playlist != null;
                        if (isValidPlaylist) {
                            AudioItem item = playlist.getItem(indexSelected);
                            if (item != null) {
                                String trackText = buildListeningText(item);

                                boolean isTrackTextEmpty = trackText.length() == 0;
                                String shareMessage = isTrackTextEmpty
                                        ? getString(R.string.listening_to, ResourceHelper.getAppName(Audio307575.this, colorIndex))
                                        : trackText;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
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
                    break;
                }
                // Opening dialog 3 is enough: onPrepareDialog reads pendingItem and starts the
                // matching fetch.
                case 6: {
                    boolean isValidPlaylist = playlist != null;
                    if (isValidPlaylist) {
                        AudioItem currentItem = playlist.getItem(indexSelected);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live item with autoplay, through the bound cache
                // service when present or by starting it with a DOWNLOAD intent otherwise.
                case 11: {
                    boolean isValidPlaylist = playlist != null;
                    if (isValidPlaylist) {
                        AudioItem currentItem = playlist.getItem(indexSelected);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(currentItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same download path as group 11 but with autoplay off.
                case 12: {
                    boolean isValidPlaylist = playlist != null;
                    if (isValidPlaylist) {
                        AudioItem currentItem = playlist.getItem(indexSelected);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(currentItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(indexSelected);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(indexSelected);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(indexSelected);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track, so other rows cannot pause unrelated playback.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(indexSelected)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio307575.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                // Stop follows the same rule as pause: only for the current track of this
                // playlist.
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(indexSelected)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio307575.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Resets the play position: for the current track in the service the service
                // position is reset too, and the cache progress is set to 0 whenever the cache
                // service is bound. The list is redrawn only when something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playlistIsActive;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(indexSelected)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(indexSelected), 0);
                            }
                            playlistIsActive = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(indexSelected), 0);
                            playlistIsActive = true;
                        } else {
                            playlistIsActive = false;
                        }
                        if (playlistIsActive) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, through the bound service or a DELETE intent when it is
                // not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(indexSelected);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(currentItem.uri);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItemSelected);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItemSelected);
        }
        return handled;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a phone-capable device. Only then
     * does it start SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type; each failed check shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean isStorageMounted = "mounted".equals(externalStorageState);
        if (!isStorageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            boolean isPlaylist = playlist != null;
            if (!isPlaylist) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                boolean isValidIndex = playlist.isValidIndex(index);
                if (isValidIndex) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    boolean isItemLive = item.type.isLiveStream();
                    if (isItemLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneCapable = isPhoneCapable();
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only TYPE_RINGTONE needs a phone.
                        boolean canSetRingtone = phoneCapable || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                        if (!canSetRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(Audio307575.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                            String path = playlist.folder;
                            ringtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", path);
                            ringtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
     * True only when both service and playlist exist and the service's playlist isSameAs this one;
     * it does not check whether anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isTrackChangedLocal = false;
        if (audioService != null && playlist != null) {
            isTrackChangedLocal = playlist.isSameAs(audioService.getPlaylist());
        }
        return isTrackChangedLocal;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file it maps to
     * exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Records the request, then either runs it at once when storage permission is held or asks for
     * permission, first explaining why when the system says a rationale is needed. The permission
     * request code is the group (1 to 3), which onRequestPermissionsResult maps back to a ringtone
     * type.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        int permissionCheckStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean storageGranted = PackageManager.PERMISSION_GRANTED == permissionCheckStorage;
        if (!storageGranted) {
            boolean rationaleStorageRequired = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationaleStorageRequired) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending code as it stands when the button is pressed.
                                ActivityCompat.requestPermissions(Audio307575.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio307575.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already held: the group maps to its RingtoneManager type, and the
            // pending values are cleared because the request is done.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package with request code 50; onActivityResult resumes the chain from there. Declining or
     * cancelling drops the request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.ellelor.mlbbnewheroringtones");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * The same listener serves both buttons, so each listener tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, okListener).setNegativeButton(R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE rules
     * it out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean phoneCapable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneCapable;
    }

    /**
     * Codes 1 to 3 are the groups sent by requestStorageAndSet; a grant sets the stored list index
     * as that sound type. The pending values are cleared on every path, so a denial ends the
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int jelliness) {
        // -1 means no color was found, and the previous toolbar color is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Sets the local current index, then plays only when the adapter returns an item at that index
     * and the service reference exists. If the service is not bound, it binds with the same play
     * intent so a connection follows; the title view is dropped so it is looked up again.
     */
    private void playTrack(int indexToPlay) {
        if (playlist != null) {
            playlist.setCurrentIndex(indexToPlay);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(indexToPlay) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio307575.this, audioService.getClass());
            playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", indexToPlay);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's own preferences,
     * where refreshAdapter reads it; -1, reported when no row is fully visible, is stored as 0.
     */
    private void saveListIndex() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, then on the handler thread closes the progress
     * dialog and opens dialog 2. Metadata other than the empty instance, compared by reference,
     * adds the song title and a status block; example: title "Radio" and song "Tune" give "Radio",
     * a blank line, then "Tune".
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        currentLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online; the listener, peak, maximum and
                        // bitrate lines follow, joined by the system line separator.
                        String streamStatus = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = streamStatus + newLine + currentListenersText + newLine + peakListenersText + newLine + maxListenersText + newLine + bitrateText;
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
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "Title (artist, album, year)", keeping only the non-empty parts and adding the URL
     * when the item allows it. For example, title "Song" with only year "2001" gives "Song
     * (2001)". With no title, the URL is used bare. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as is.
     */
    private String buildListeningText(AudioItem trackItem) {
        String listeningText;
        if (trackItem != null) {
            listeningText = trackItem.title;
            boolean haveTitle = listeningText != null && listeningText.length() > 0;
            if (!haveTitle) {
                haveTitle = trackItem.uri != null && trackItem.uri.length() > 0;
                if (haveTitle) {
                    listeningText = trackItem.uri;
                } else {
                    listeningText = "";
                }
            } else {
                // Example: title "Song", artist "A", year "2001" and no album give "Song (A,
                // 2001)"; the parts always keep the order artist, album, year.
                boolean haveArtist = trackItem.artist != null && trackItem.artist.length() > 0;
                boolean haveAlbum = trackItem.album != null && trackItem.album.length() > 0;
                boolean haveYear = trackItem.year != null && trackItem.year.length() > 0;
                boolean haveInfoWithParens = haveArtist || haveAlbum || haveYear;
                if (haveInfoWithParens) {
                    listeningText = listeningText + " (";
                    if (haveArtist) {
                        listeningText = listeningText + trackItem.artist;
                        if (haveAlbum) {
                            listeningText = listeningText + ", " + trackItem.album;
                        }
                        if (haveYear) {
                            listeningText = listeningText + ", " + trackItem.year;
                        }
                    } else if (haveAlbum) {
                        listeningText = listeningText + trackItem.album;
                        if (haveYear) {
                            listeningText = listeningText + ", " + trackItem.year;
                        }
                    } else if (haveYear) {
                        listeningText = listeningText + trackItem.year;
                    }
                    listeningText = listeningText + ")";
                }
                boolean trackItemUrl = trackItem.isRemote();
                if (trackItemUrl) {
                    boolean addSpace = listeningText.length() > 0;
                    if (addSpace) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + trackItem.uri;
                }
            }
        } else {
            listeningText = "";
        }
        listeningText = listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
        return listeningText;
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist holder, not the
     * intent; the intent only names the file to write.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.action.SAVE", null, Audio307575.this, Audio307575_PlaylistManager.class);
        saveIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307575_playlist.json");
        Audio307575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a playlist without tracks that carries the id, the current repeat and shuffle modes
     * and the owner class, and hands it to the manager. The manager is given the four resource
     * array ids, fills the tracks, saves to the JSON file and answers with PLAYLIST_EXPANDED; the
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307575_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio307575/playlist_790458_617121_307575";
        expander.source = Playlist.PlaylistSource.MANUAL;
        ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        String className = getClass().getName();
        expander.ownerClassName = className;
        Audio307575_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307575_track_files);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307575_track_titles);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307575_track_descriptions);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307575_track_types);
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307575_playlist.json");
        expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * If the menu has not been built yet, the request is remembered and onCreateOptionsMenu starts
     * the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the flag, so a spinner requested before the menu existed will not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Null gives false; any URL different from the last failed one gives true, so a fetch is
     * attempted.
     */
    private boolean isNewBadHtml(String htmlQueried) {
        boolean result = htmlQueried != null && !htmlQueried.equals(lastBadHtml);
        return result;
    }

    // Brings the cache states of the playlist's items in line with the player and the storage
    final class CacheRefreshTask extends AsyncTask {
        /**
         * All playlist, service and cache access goes through this reference.
         */
        Audio307575 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, isServicePlaylist is false, which keeps
                    // the checks below from marking any row as the playing item.
                    AudioItem playingItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved item loses its saved flag when storage is unavailable or
                                // its cached file is missing.
                                if (cacheItem.saved && !(storageAvailable && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.setSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded are
                                // started; otherwise rows still marked PLAYING or STREAMING that
                                // are not the service's current item are set to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row of the service's current item mirrors the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused; other states leave it
                            // unchanged.
                            if (isServicePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url) && activity.audioCacheService.getItem(url).saved
                                    && !(storageAvailable && activity.isCachedFilePresent(url))) {
                                activity.audioCacheService.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The flag tells onPostExecute whether any state changed and the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // activity still has its RecyclerView.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
