/*
 * Presents the audio tracks named in this screen's resource arrays as a scrolling list and drives
 * their playback through a bound player service. It also lets a track be set as ringtone,
 * notification or alarm sound, shared, downloaded into a cache or inspected in an info dialog. On
 * creation the playlist is either built straight from resources or, when it needs expanding,
 * requested from a playlist manager service; PlaylistManagerReceiver installs the answer,
 * reconciles it with whatever the player service holds and refreshes the list. onStart binds the
 * player service and registers three receivers, and onStop unbinds and unregisters them, so the
 * two must stay paired. Setting a sound passes through a write-settings check, a storage
 * permission request and then SetRingtoneService, with pendingRequestCode and
 * pendingPermissionType carrying the choice across dialogs and system callbacks.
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
 * Acts as its own click listener for the transport buttons and as the item-click and context-menu
 * listener of its list adapter; refreshTrackList passes this instance three times when it creates
 * that adapter.
 */
public class Audio307589 extends
        AndromoActivity implements View.OnClickListener, 
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
    /**
     * Static, so one instance serves every instance of this screen; isParentReachable passes it
     * this activity and the string "material".
     */
    private static ParentChecker themeChecker = new ParentChecker();
	private static boolean enabled = true;
    
	/**
	 * Starts as STREAM and is replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; showTrackInfo and the track-info error paths use it to run dialog updates on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Built in the constructor; each run of its runnable flips the visibility of the current-time
     * view.
     */
    private BlinkTimer blinker; 
    
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last text passed to showStatusText, kept so onSaveInstanceState can store it and onCreate
     * can show it again.
     */
    private String statusText;
    /**
     * The track list and its linear layout manager are both created in onCreate; the layout
     * manager supplies the first visible row for saving and scrolls back to it on refresh.
     */
    protected RecyclerView trackList; 
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refreshes the seek bar and elapsed-time label from the player service, then schedules itself
     * again one second later only while the service is still playing, so the loop ends by itself
     * once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();

                    // A position of -1 from the service is passed to the seek bar as is, but the
                    // label shows 0:00 instead of formatting it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread;
                        // nothing is rescheduled when the service or the seek bar is null.
                        seekBar.postDelayed(Audio307589.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
	 
    /**
     * Feature switches for the context-menu entries and the share action; onCreateItemContextMenu
     * adds an entry only when its flag is set, and onContextItemSelected checks the same flag
     * again before acting on groups 1 to 4.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Preference keys
    private static final String REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * Field initializers, blinkOn included, run before this body, so the runnable sees blinkOn as
     * false on its first tick: that tick hides the time view and sets blinkOn, and the next tick
     * shows it again.
     */
    public Audio307589() {
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });    
    }
    
    /**
     * Lower-cases the fixed label and appends the suffix, yielding "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Blink phase of the time view: true means the next blinker tick makes it visible.
     */
    private boolean blinkOn = false;
    /**
     * Cached by showStatusText; playTrack and onStop reset it to null so the next status update
     * looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Inflated once in onCreateDialog for the track info dialog and refilled by onPrepareDialog
     * each time that dialog is shown; onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog text, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after recreation; every new set of info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog sections, written by showTrackInfo or the track-info callbacks,
     * read by onPrepareDialog and carried through the saved state bundle; a null or empty value
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable so a recreated activity restarts the fetch, and it is cleared when info arrives
     * or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch ended with code -3 or -1; a request for the
     * same URI skips the network and shows the dialog without metadata. Volatile because the fetch
     * callback writes it and dialog preparation reads it.
     */
    volatile String lastErrorHtml;
    
    private int lastPositionSentinel = -536870913;
    private int lastDurationSentinel = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called; onStop unbinds when either is set, so a bind still in
     * progress is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    /**
     * Neither onStop's unbind nor onServiceDisconnected clears this reference; only onDestroy
     * does, so calls made while unbound still reach the last connected instance.
     */
    private AudioService playerService;
    /**
     * Reconciles playlists on connect: a non-empty service playlist that isSameAs the activity's
     * replaces it, so both hold one object and the adapter shows it; an empty or absent one
     * receives the activity's; a different non-empty one is left untouched. In the first two cases
     * the service gets player type 1 and autoplay off.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the player service; keep a reference to it
            ServiceBinder binder = (ServiceBinder)service;
            playerService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            
            if ((playlist != null) && (playerService != null)) {
                Playlist p = playerService.getPlaylist();
                // An empty service playlist is treated like none and overwritten by the
                // activity's.
                if ((p != null) && (p.size() != 0)) {
                    if (playlist.isSameAs(p)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state in the list rather than the activity's own copy.
                        playlist = p;
                        playerService.playerType = 1;
                        playerService.setAutoPlay(false);
                        
                        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this screen's playlist without
                    // starting playback.
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    playerService.setAutoPlay(false);
                }
                
                // A first-track request made before the connection is served here once and then
                // cleared; it only runs when a playlist exists.
                if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its old reference.
            serviceBound = false;
        }
    };
    
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * On connect the cache service is switched to the cache file named for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the cache service; keep a reference to it
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio307589_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the loader along with the flag; cacheService itself keeps its reference.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    
    /**
     * Background reconciliation of cache entries with playback, cancelled and dropped in onStop.
     */
    private PlaybackStateSyncTask cacheSyncTask;
    private CacheLoader cacheLoader;
    
    /**
     * True when the resource tracks have to be expanded by the playlist manager service; then
     * onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set together with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Request to start the first track once both playlist and service are ready; onCreate resets
     * it, and refreshTrackList or onServiceConnected consume it.
     */
    private boolean pendingPlayFirst;
    /**
     * The refresh menu item while the options menu exists, otherwise null; showRefreshAction swaps
     * its view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu was built so onCreateOptionsMenu can apply
     * it; also saved across recreation.
     */
    private boolean progressPendingOnReady;
    /**
     * True while the info dialog should be showing; its OK button and cancel clear it, and
     * onCreate uses it to decide whether a dialog is being restored.
     */
    boolean showingTrackInfo; 
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause and before onDestroy
     * during a configuration change, and cleared in onPause; while true, onDestroy and
     * onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Action code of a set-as request waiting on a dialog or a system callback: 1 ringtone, 2
     * notification, 3 alarm; -1 when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the item that pending request targets; -1 when none is pending.
     */
    private int pendingPermissionType = -1;
	/**
	 * One toast reused by setRepeatMode so quick repeated taps replace its text rather than
	 * queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Last toolbar body colour reported by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	
    /**
     * Sets the repeat mode to display and controls how the playlist advances either manually or by
     * reaching the end of the current track.
     *
     * @param newMode The repeat mode to set.
     * @param message A toast message indicating what the new mode represents.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service, the activity playlist and the stored preference are each updated when
        // present, so the choice is kept even before the service is bound.
        if (playerService != null) {
            playerService.setRepeatMode(newMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        
        // Stored by enum name in the PREFS_NAME file; getRepeatMode turns it back with valueOf.
        // commit writes synchronously, before the toast appears.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            // Use Toast to display the message
            if ((message != null) && (message.length() > 0)) {
                // Created lazily with empty text; later calls only change the text, so a quick
                // series of taps replaces the message on screen.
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the player service holds a playlist that isSameAs this activity's, so
     * broadcasts about other playlists leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and time, ERROR
            // shows the message as status; the other registered actions change nothing here.
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    
                    // Every row is redrawn so each one reflects the new playback state.
                    if (trackList != null) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as position 0.
                        int currentTime = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentTime);

                        showCurrentTime(TimeFormatter.format(currentTime));
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    // The error text replaces the track title through showStatusText, which also
                    // keeps it for saved state.
                    String error = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");

                    if (error != null) {
                        showStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; null therefore means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * If the refresh item exists, its view becomes the progress layout now; otherwise the request
     * is remembered and onCreateOptionsMenu repeats this call once the item is found.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPendingOnReady = false;
        } else {
            progressPendingOnReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and forgets any pending spinner request, even when the menu
     * has not been built yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPendingOnReady = false;
    }


    /**
     * Installs the current playlist in the list, creating the adapter with this screen's row
     * layout on first use and swapping its playlist afterwards, then scrolls back to the row saved
     * by saveScrollPosition, defaulting to 0. A pending first-track request plays track 0 only
     * when the service is stopped, or paused on a different playlist, and is cleared either way.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new AudioListAdapter(this, this,  this, playlist, R.layout.audio_list_row_audio307589));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // getPreferences(0) is the activity's private file, separate from the PREFS_NAME file
            // that holds the repeat mode.
            SharedPreferences prefs = getPreferences(0);
            
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlayFirst && (playlist != null) && (playerService != null)) {
                boolean serviceHasThisPlaylist = playlist.isSameAs(playerService.getPlaylist());

                // Example: a service paused on this same playlist makes both sides false, so the
                // paused track is kept rather than restarting at track 0.
                if (playerService.isStopped() || (playerService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(0);
                }

                // Cleared even when nothing was played, so the request never fires twice.
                pendingPlayFirst = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Analytics receive the localized screen title and a fixed type label.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307589_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Preferences file that holds the repeat mode under REPEAT_MODE.
     */
    private static final String PREFS_NAME = "com.ellelor.mlbbnewheroringtones.SoundBoardActivity";

    /**
     * Reads the stored mode name, defaulting to OFF's name, and converts it with valueOf, so the
     * stored text must be a RepeatMode constant name as setRepeatMode writes it. The playlist,
     * service and OFF fallbacks below apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            String repeatModeName = Playlist.RepeatMode.OFF.name();

            now: {
                repeatModeName = prefs.getString(REPEAT_MODE, repeatModeName);
                repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
            }
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Yields SEQUENTIAL, the value the local is initialised with before the null test; playlists
     * built and loaded here get this mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
     * playlist carrying id, source, modes and owner class, with no tracks added here, goes into
     * the manager's static slot before the EXPAND intent is sent; the outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shows until then.
     */
    private void expandPlaylist() {
        // The intent is built on the application context and targets the manager class directly.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.action.EXPAND", null, context, Audio307589_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same id string as the playlist built directly in onCreate.
        expander.playlistId = "Audio307589/playlist_790458_617121_307589";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist cachedPlaylist = expander.build();
        Audio307589_PlaylistManager.setCachedPlaylist(cachedPlaylist);

        // Only the resource ids of the arrays travel in the intent, not their contents.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307589_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307589_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307589_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307589_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307589_playlist.json");
        // Asks the service to write the expanded playlist to the JSON file, so the EXPANDED branch
        // of the receiver sends no save of its own.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Started after the intent is sent; hidden again by the EXPANDED broadcast or an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Requests the saved playlist file; PlaylistManagerReceiver handles the PLAYLIST_LOADED reply,
     * and on PLAYLIST_NOT_LOADED falls back to expandPlaylist. onCreate passes 0 while a dialog is
     * being restored and a day otherwise; onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.action.LOAD", null, this, Audio307589_PlaylistManager.class);

        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307589_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Puts the current playlist into the manager's static slot before sending SAVE, so the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.action.SAVE", null, this, Audio307589_PlaylistManager.class);

        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307589_playlist.json");
        Audio307589_PlaylistManager.setCachedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Keeps the text for saved state even when the title view cannot be found yet.
     */
    private void showStatusText(String status) {
        statusText = status;

        // Looked up lazily because playTrack and onStop reset the cached view.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Same lazy lookup as showStatusText, for the elapsed-time label.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Short-circuit order matters: getFilePath is only reached with a bound cache service and a
     * non-empty URI. True only when a file exists at the cache path.
     */
    private boolean cachedFileExists(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }


    /**
     * Creates a dialog to confirm the app permissions prior to setting the audio as a ringtone, alarm, or notification.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing with back or a tap outside goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, onButtonClickListener);
        builder.setNegativeButton(R.string.cancel, onButtonClickListener);
        builder.setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A value of -1 is ignored and the earlier colour kept.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int bodyTextColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
        }
    }

    /**
     * Queries the telephony service to see if the device is a mobile device. This is required to determine if
     * ringtones should be enabled in the activity context menu.
     *
     * @return false if the telephony manager reports no phone radio; true otherwise
     */
    private boolean isCellularDevice() {
        // Defaults to true, so an absent telephony service does not hide the ringtone option.
        boolean answer = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            int type = manager.getPhoneType();

            // Example: a tablet reporting PHONE_TYPE_NONE gives false, which removes the ringtone
            // context entry and blocks ringtone requests.
            answer = type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return answer;
    }

    /**
     * Below API level 23 the write-settings permission is granted at install time, so only level
     * 23 and up ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True only when both exist and the service's playlist isSameAs the activity's; the two need
     * not be the same object.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (playerService != null) && (playlist != null) && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Receives SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the
     * activity's, takes the stored repeat and shuffle modes, is reconciled with the player service
     * and redrawn; a missing file triggers expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: true when the service had no playlist or was following the
                // previous one.
                boolean synced = (playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio307589_PlaylistManager.getCachedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after the field is replaced, since syncPlayerPlaylist compares the
                    // service's list with the activity's current one.
                    syncPlayerPlaylist(playlist);

                    refreshTrackList();
                    // The loaded playlist is written back through the manager, now carrying the
                    // restored modes.
                    savePlaylist();

                    if (synced) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }

            } else {
                // No usable file: build the playlist from resources instead, which answers later
                // with PLAYLIST_EXPANDED.
                if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same capture-before-replace as the loaded case; no save is sent here because
                    // expandPlaylist already asked the service to save after expanding.
                    boolean synced = (playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist p = Audio307589_PlaylistManager.getCachedPlaylist();
                    if (p != null) {
                        playlist = p;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncPlayerPlaylist(playlist);

                        refreshTrackList();

                        if (synced) {
                            playerService.setPlaylist(playlist);
                            playerService.playerType = 1;
                        }
                    }

                    // Expansion has finished, so the spinner started by expandPlaylist stops
                    // whether or not a playlist came back.
                    hideRefreshAction();
                } else if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String s = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");

                    if (s != null) {
                        PlaylistStatus status;

                        // The status extra must name a PlaylistStatus constant, since valueOf
                        // converts it.
                        status = PlaylistStatus.valueOf(s);

                        // Only ERROR_EXPANDING changes the screen, by stopping the spinner.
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
         * Gives the new playlist to the player service while keeping the service on its current
         * track. Both callers pass the activity's playlist field, so the matches test compares the
         * service list with this same object. A service list that neither matches nor isSameAs the
         * new one makes the method return without touching the service.
         */
        private void syncPlayerPlaylist(Playlist bcastPlaylist) {
            if ((playerService != null) && (bcastPlaylist != null)) {
                // With no service playlist the carry-over step is skipped and the new list is
                // handed over directly.
                Playlist servicePlaylist = playerService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.prepare();

                    // If the current service playlist is different from the activity playlist
                    if (!servicePlaylist.matches((Object) playlist)) {
                        if (!servicePlaylist.isSameAs(bcastPlaylist)) {
                            return;
                        }

                        // Example: the service plays item "b" at index 2; in the new list "b" sits
                        // at 4, so areSame fails at 2, indexOf finds 4 and the new list's current
                        // index becomes 4.
                        int bcastIndex = servicePlaylist.getCurrentIndex();

                        if ((bcastIndex == -1) || !bcastPlaylist.isValidIndex(bcastIndex) || !AudioItem.areSame(bcastPlaylist.getItem(bcastIndex), playerService.getCurrentItem())) {
                            AudioItem currentItem = playerService.getCurrentItem();

                            if (currentItem != null) {
                                // Search by item first, then by URI, so an entry that differs in
                                // other fields but points at the same file is still found.
                                bcastIndex = bcastPlaylist.indexOf(currentItem);

                                if (bcastIndex == -1) {
                                    bcastIndex = bcastPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                bcastIndex = -1;
                            }
                        }

                        // If neither search found the track the index stays -1 and the new list
                        // keeps its own current index.
                        if (bcastPlaylist.isValidIndex(bcastIndex)) {
                            bcastPlaylist.setCurrentIndex(bcastIndex);
                        }
                    }

                    // Runs whenever the service had a playlist, whether or not an index was
                    // carried over.
                    bcastPlaylist.playbackState = playerService.getPlaybackState();
                }
                
                // Also reached when the service had no playlist, so an idle service ends up
                // holding the new list.
                playerService.setPlaylist(bcastPlaylist);
                playerService.playerType = 1;
            }
        }
    }

    /**
     * Managed dialog id of the progress dialog shown while track info is fetched;
     * TRACK_INFO_DIALOG_ID is the info dialog itself.
     */
    private static final int GETTING_TRACK_INFO = 3; 

    /**
     * True when the URI is non-null and differs from the last URI whose metadata fetch failed.
     */
    private boolean isNewErrorHtml(String uri) {
        return (uri != null) && !uri.equals(lastErrorHtml); 
    }

    
    /**
     * Fills the info fields for a live stream and opens the info dialog. Task and pending item are
     * cleared at once; everything else runs through the handler so the dialog calls happen on the
     * handler's thread, whatever thread delivered the metadata.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        final AudioItem audioItem = item;
        final StreamMetadata streamMetadata = metadata;

        if (handler != null) { 
            handler.post(new Runnable() {
                @Override 
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(GETTING_TRACK_INFO);

                    // Compared by reference with StreamMetadata.empty(); metadata taken as present
                    // adds the song title and listener statistics.
                    if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty())) {
                        String NEWLINE = System.getProperty("line.separator");

                        // Example: item "Radio" with song "Tune" gives "Radio", a blank line, then
                        // "Tune"; an empty song title leaves just "Radio".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + NEWLINE + NEWLINE + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero status reads as online.
                        String status = streamMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline); 

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each from a formatted string resource.
                        trackInfoShoutcast = status + NEWLINE + 
                                getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + NEWLINE + 
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + NEWLINE + 
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + NEWLINE + 
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        // Without metadata the stream section is empty and therefore hidden.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year here, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true; 

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The share item, when enabled, is forced into the action bar with its icon; the refresh item
     * stays only when needRefreshAction is set and then picks up a spinner requested earlier.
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

        // Only an expandable playlist can be refreshed, so the item is removed otherwise and no
        // spinner target exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPendingOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for items handled here; anything left unhandled, such as the shuffle items or
     * repeat items without a playlist, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        Intent intent;
        String SEP = " ";

        switch (item.getItemId()) {
            // Repeat items need a playlist; setRepeatMode is called without a toast message.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    handled = false;
                }
                break;
            // The scroll position is saved first so refreshTrackList returns to the same row once
            // the expanded playlist is installed.
            case R.id.refresh:
                {
                    saveScrollPosition();

                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio307589.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The message prefers the service's now-playing text plus the URI of a remote current
            // item; without an active service it describes the playlist's current item; if both
            // give nothing it names the app.
            case R.id.share:
                {
                    String message = "";

                    if ((playerService != null) && playerService.isActive()) {
                        String title = playerService.getNowPlayingText();

                        // The no_track placeholder counts as no title.
                        if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = playerService.getCurrentItem();

                        // Example: title "Song" on a remote item gives the listening_to text for
                        // "Song", a space, then the item's URI.
                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message = message + SEP;
                            }

                            message = message + currentItem.uri;
                        }
                    } else {
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                            message = describeItem(playlist.getCurrentItem());
                        }
                    }

                    // Fallback names the app so the shared text is never empty.
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeId));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }
                break;
            // Sends the service's own stop action; nothing happens before a service instance is
            // known.
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
            break;
            default:
                handled = false;
        }
        
        // A handled item returns true without calling the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches the current repeat mode; an unknown mode falls back to
     * the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode current = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (current) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Managed dialogs: the info dialog is created once and its view kept in trackInfoView for
     * onPrepareDialog to refill. OK and cancel both clear showingTrackInfo, so a later recreation
     * does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                });

                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // When a fetch is running, cancelling the progress dialog cancels it, clears the
                // pending item and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingItem = null;

                            // removeDialog drops it from the activity's managed dialogs, so it is
                            // neither reused nor restored later.
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog: the info case copies the stored strings into the view, and the
     * progress case starts the fetch for pendingItem. A managed dialog restored after recreation
     * is prepared again, which is how a fetch resumes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each section has a heading, a separator line and a text; all three become
                // visible for a non-empty value and GONE otherwise, so the dialog shows only the
                // fields that exist.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);


                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);


                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);


                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);


                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);


                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrolling at once would use the old content height.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO:
                // pendingItem comes from the track-info context entry or from saved state.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // Live streams get stream metadata; other tracks get tag info from an asset
                    // file descriptor or a remote URI.
                    if (item.type.isLiveStream()) {
                        // If the last bad URI equals this one then we don't need to
                        // try and parse it again and can skip the network call
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;

                            // Success hands off to showTrackInfo; errors only record the URI and
                            // leave the progress dialog to the user.
                            MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {
                                @Override
                                public void onMetadataLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onMetadataError(String uri, int error) {
                                    // Codes -3 and -1 record the URI so the next request for it
                                    // skips the network; other codes record nothing.
                                    switch (error) {
                                        case -3:
                                        case -1:
                                            lastErrorHtml = uri;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };

                            // Kept in trackInfoTask so cancelling the progress dialog can stop it.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            // A URI that failed before gets the dialog without metadata, showing
                            // title and description only.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Runs when tag reading ends: removes the progress dialog, fills the
                        // fields with empty strings when no TrackInfo came back, and opens the
                        // info dialog.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo properties) {
                                removeDialog(GETTING_TRACK_INFO);

                                pendingItem = null;

                                trackInfoTitle = item.title;

                                if (properties != null) {
                                    trackInfoArtist = properties.artist;
                                    trackInfoAlbum = properties.album;
                                    trackInfoYear = properties.year;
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
                                
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };

                        // Asset tracks are read through a file descriptor opened from the app's
                        // assets.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;

                            String name = null;

                            try {
                                name = item.uri;

                                // Example: folder "sounds" and URI "a.mp3" open the asset
                                // "sounds/a.mp3"; a null or empty folder uses the URI alone.
                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                    name = playlist.folder + "/" + name; 
                                }

                                assetTask.execute(getAssets().openFd(name));
                            } catch (IOException e) {
                                // An asset that cannot be opened still gets a dialog with title
                                // and description, posted through the handler like the other
                                // dialog updates.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);

                                            pendingItem = null;
                                            trackInfoTask = null;

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true; 

                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are read from their URI in the background.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item to look up: remove the progress dialog and tell the user.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO);

                                Toast.makeText(Audio307589.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * -1 until onCreate reads the theme colour; passed when the app name is looked up for share
     * messages.
     */
    private int themeId = -1; 
    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int lastRotation = -1;

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package with request code 50; onActivityResult resumes the request from the saved fields.
     * Declining or dismissing clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Second stage of setting a sound: requestCode 1, 2 or 3 selects ringtone, notification or
     * alarm, and audioType carries the playlist index. Without storage permission the request goes
     * to the system, after an explanation dialog when one is called for, and
     * onRequestPermissionsResult finishes it from the saved fields; with permission the sound is
     * applied at once and the fields cleared.
     */
    private void setAudioAsWithPermission(int requestCode, int audioType) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionType = audioType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the saved request code so the result maps back to the right
                                // sound type.
                                ActivityCompat.requestPermissions(Audio307589.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                        @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: requestCode 2 with audioType 5 sets playlist item 5 as the notification
            // sound; any other code does nothing.
            switch (requestCode) {
                case 1:
                    applyAudioAs(audioType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyAudioAs(audioType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyAudioAs(audioType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Localized name of a RingtoneManager type for error toasts; any other type throws, so callers
     * must pass one of the three constants.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Starts SetRingtoneService to set the playlist item at the given position as the
     * ringtone, notification, or alarm sound, depending on the ringtoneType value.
     *
     * @param position The index of the item in the playlist
     */
    private void applyAudioAs(int position, int ringtoneType) {

        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // for ringtones a phone radio; each failure shows its own toast instead of starting the
        // service.
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Notifications and alarms can be set on non-cellular devices, but not ringtones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the type travel in the intent to
                        // SetRingtoneService.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With that
     * permission now granted, the saved request restarts at setAudioAsWithPermission, which moves
     * on to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                    setAudioAsWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 match setAudioAsWithPermission's request codes; the saved playlist index is
     * applied only when the first result is a grant. An empty result array, given when the request
     * is interrupted, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyAudioAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyAudioAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyAudioAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }
    
    /**
     * Builds "title (artist, album, year)", leaving out absent parts and dropping the brackets
     * when all three are absent; remote items get their URI appended, and an item without a title
     * uses its URI alone. Example: title "Intro" with only artist "Band" gives "Intro (Band)".
     * Nothing to describe yields an empty string, which callers replace with the app name.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                itemDescription = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription = itemDescription + " (";

                    if (hasArtist) {
                        itemDescription = itemDescription + artist;

                        if (hasAlbum) {
                            itemDescription = itemDescription + ", " + album;
                        }

                        if (hasYear) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription = itemDescription + album;

                        if (hasYear) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription = itemDescription + year;
                    }

                    itemDescription = itemDescription + ")";
                }

                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription = itemDescription + " ";
                    }

                    itemDescription = itemDescription + item.uri;
                }
            } else {
                itemDescription = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        // Non-empty text is wrapped in the listening_to string resource.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor first so the service receives a list already positioned, then
     * sends the play action with the index. Nothing is sent when the adapter has no item there or
     * no service instance is known.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if ((item != null) && (playerService != null)) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 1;
            playerService.setAutoPlay(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);

            startService(intent);

            // Forces showStatusText to look the title view up again.
            trackTitleView = null; 

            // playerService survives onStop's unbind, so this runs while unbound and the play
            // intent doubles as the bind intent.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * This method allows this activity to control the playerService.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    // With no playlist, index 0 is requested.
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // activity's cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    // Counted as a manual advance for the playlist's own rules.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds the player
     * service and unregisters the three receivers; cached views and the spinner are released so a
     * restart looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so a second save does not overlap
            // one under way.
            if (!Audio307589_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection); 
            serviceBound = false;
            serviceBindRequested = false;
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
        
        trackTitleView = null; 
        seekBar = null; 

        hideRefreshAction();
    }

    /**
     * Leaving for good stops playback; a configuration change, flagged by retainingInstance, keeps
     * it running. Any info fetch is cancelled and the service reference dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ((playerService != null) && !retainingInstance && playerService.isPlaying()) {
            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        playerService = null;
    }


    /**
     * On return the manager's last status decides: an expanded playlist is expanded again and a
     * saved one is reloaded with a one-day maximum age. Ads are refreshed only for expandable
     * playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio307589_PlaylistManager.readStatus(this); 

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player service's state in
     * doInBackground, then redraws the list if anything changed. There is no constructor, so the
     * activity field must be set before execute.
     */
    final class PlaybackStateSyncTask extends AsyncTask {
        Audio307589 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
                        
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Read once per run: whether storage can be checked and whether queued downloads
                // should resume.
                boolean checkForDeleted = CachePreferences.isStorageAvailable();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                
                if (activity.playerService != null) {
                    boolean serviceHasThisPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // The current item counts only when the service plays this playlist; otherwise
                    // each item is compared with AudioItem.empty().
                    AudioItem currentItem = serviceHasThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The cancellation check in the loop condition lets onStop's cancel end the
                    // scan between items.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item  = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem); 
                            
                            // Only URIs the cache already knows are examined. Example: with
                            // storage checks unavailable every saved flag is cleared, because
                            // existence cannot be confirmed.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Clear the saved flag unless the cached file is confirmed to exist
                                if (cacheItem.saved && !(checkForDeleted && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                
                                    updated = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;

                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    // Resume queued
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!serviceHasThisPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a row other than the
                                    // service's current track is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    updated = true;
                                }
                            }

                            // Current track playback state
                            if (serviceHasThisPlaylist && isCurrentTrack) {
                                // The current track's mark follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused, unchanged otherwise.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        updated = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the saved-flag check runs.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item  = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).saved
                                    && !(checkForDeleted && activity.cachedFileExists(uri))) {
                                activity.cacheService.setSaved(uri, false);

                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                updated = false;
            }

            // Boxed so onPostExecute can cast the Object result back.
            return new Boolean(updated);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && updated && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); 
                }
            }
        }
    }

    /**
     * Stops playback when the screen is left while playing, except across a rotation, then saves
     * the list position and clears retainingInstance so only a retain call after this pause marks
     * the coming destroy as a recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ((playerService != null) && playerService.isPlaying()) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = (wm != null) ? wm.getDefaultDisplay() : null;

            if (display != null) {
                // Example: created at rotation 0 and paused at 0 stops playback; paused at 1 keeps
                // it going.
                int rotation = display.getRotation();

                // If the display rotation value has changed (e.g., from landscape to portrait or vice versa) then we won't
                // stop the service. Must do this check or else playback will be stopped whenever the user rotates the device.
                if (lastRotation == rotation) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    
                    startService(intent);
                }
            }
        }

        saveScrollPosition();
        
        retainingInstance = false;
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under listIndex in the
     * activity's own preferences; refreshTrackList scrolls back to it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (index == -1) {
                index = 0;
            }
            
            SharedPreferences prefs = getPreferences(0);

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
     * Sets up the list and restores dialog and status state, then obtains the playlist: with the
     * manager idle, an expandable playlist is requested from file and any other is built straight
     * from resources; with the manager already loading or expanding, only the flags and spinner
     * are set and the pending broadcast installs the playlist. The rotation at creation is
     * recorded for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        boolean restoreDialog = false;

        setToolbarTitle(R.string.Audio307589_activity_title);
        
        trackList = (RecyclerView)findViewById(R.id.recycler); 
        trackList.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Theme colour is read only once per instance; -1 marks not yet read.
        if (themeId == -1) {
            themeId = ResourceHelper.getThemeColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key names here must match those written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending fetch or an open info dialog means a managed dialog will be restored.
            restoreDialog = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                showStatusText(statusText);
            }

            progressPendingOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } 

        pendingPlayFirst = false;

        if (!Audio307589_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307589_track_types, R.array.Audio307589_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reuse a playlist file up to a day old unless a track info dialog is being restored
                long maxAge = 0;

                if (!showingTrackInfo && !restoreDialog) {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio307589/playlist_790458_617121_307589";
                // Non-expandable tracks are added straight from the four resource arrays, and the
                // playlist is built and shown at once.
                expander = expander.addTracks(this, R.array.Audio307589_track_files, R.array.Audio307589_track_titles, R.array.Audio307589_track_descriptions, R.array.Audio307589_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // After recreation the restored flags are kept; a fresh start computes them from
            // resources.
            if (savedInstanceState == null) {
                boolean check = Playlist.isExpandable(this, R.array.Audio307589_track_types, R.array.Audio307589_track_files);
                playlistExpandable = check; 
                needRefreshAction = check; 
            }

            // An expansion already running gets its spinner back.
            if (Audio307589_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume: Adjust the correct stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        
        LinearLayout adContainer = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContainer);

        // Display rotation at creation, compared in onPause.
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

    }
    
    /**
     * Binds the player service with the START action and player type 1 unless a bind is done or
     * pending, then registers receivers for player, ringtone and playlist manager broadcasts, each
     * only if not already registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final Audio307589 activity = this;
        
        // Read at every start, so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, activity, SoundboardService.class);
            
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307589.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called on a configuration change before onDestroy; the flag lets onDestroy and
     * onUserLeaveHint keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the pending fetch item, the failing URI, the info dialog
     * texts and scroll, the spinner and playlist flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPendingOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the user leaves for another task, for example with the Home key; playback stops
     * unless a recreation is under way.
     */
    @Override 
    protected void onUserLeaveHint() {
        if ((playerService != null) && !retainingInstance && playerService.isPlaying()) {
            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
            
            startService(intent);
        }
    }
    
    /**
     * Context items carry the playlist index as item id and the action as group id. Groups 1 to 3
     * set a sound, 4 shares, 6 opens track info, 14 and 15 play, 16 and 17 pause or stop only the
     * row the service is on, 18 resets saved progress, 19 deletes the cached file, 11 and 12
     * download with or without autoplay, and 13 cancels a download. Other groups and an id of -1
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean subSelected = true;
        AudioItem selectedItem;
        
        Intent intent = null;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // With write-settings allowed, go straight to the storage step;
                            // otherwise ask for it first and resume in onActivityResult.
                            setAudioAsWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String message = describeItem(selectedItem);

                                // Falls back to naming the app when the item yields no
                                // description.
                                if (message.length() == 0) {
                                        message = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;

                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for pendingItem.
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (playerService != null && playlist != null) {
                        // True only when the service's playlist isSameAs ours and the chosen row
                        // is its current index.
                        boolean isPlayerPlaying = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isPlayerPlaying) {
                            playerService.playerType = 1;
                            playerService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null) {
                        boolean isPlayerPlaying = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isPlayerPlaying) {
                            playerService.playerType = 1;
                            playerService.setAutoPlay(false);

                            Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean markReset = false;
                        boolean isPlayerPlaying = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isPlayerPlaying) {
                            playerService.playerType = 1;
                            playerService.setAutoPlay(false);
                            // For the row the player is on, both the player's position and the
                            // cache's stored progress go to 0; any other row only has its cached
                            // progress reset, and only with a bound cache service.
                            playerService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            markReset = true;
                        } else  if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);

                            markReset = true;
                        }

                        // Redrawn only when some progress was actually reset.
                        if (markReset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // With a bound cache service the call is direct; otherwise a DELETE
                            // intent starts the cache service with the URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Autoplay is requested here; group 12 sends the same download
                                // without it.
                                cacheService.downloadItem(selectedItem.uri, false, true);
                            } else {
                                intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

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
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selectedItem.uri, false, false);
                            } else {
                                intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if ((selectedItem != null) && (cacheService != null)) {
                            // Needs a bound cache service; without one nothing happens.
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            subSelected = super.onContextItemSelected(item);
        }
        
        return subSelected;
    }
    
    /**
     * Delegates to the shared checker with this activity and "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Builds the long-press menu for a valid row: the item's title as header, or a generic title,
     * then entries in groups 1, 2, 3, 4 and 6 with the row position as item id, which
     * onContextItemSelected decodes. An invalid position or absent playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);

                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, matching the check applyAudioAs
                // makes.
                if (ringtoneMenuEnabled && isCellularDevice()) {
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
    }
}
