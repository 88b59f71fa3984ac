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

public class Audio307566 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    /**
     * Also used to read the first fully visible row in saveListPosition and to scroll back to the
     * saved row in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    // Bound service
    private AudioService audioService;
    /**
     * Set true only by audioConnection once the service is connected, and cleared by onStop or a
     * disconnect; playTrack requests a bind again while it is false.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called, so onStart does not bind a second time while a connection
     * is still pending and onStop unbinds even when onServiceConnected never ran.
     */
    private boolean bindRequested;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Tracks whether cacheConnection is connected; the context-menu handlers read cacheService
     * directly and, when it is null, start AudioCacheService by intent instead.
     */
    private boolean cacheBound;

    /**
     * The inflated body of the track info dialog, created in onCreateDialog; onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Offset of the dialog's scroll view, restored after recreation; the fetch callbacks reset it
     * to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog content: the fetch callbacks write them,
     * onPrepareDialog renders them, and they go through the instance-state bundle; a null or empty
     * value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is in progress. It is parcelled
     * into the saved state, so a recreated activity reopens the progress dialog and starts the
     * fetch again.
     */
    AudioItem pendingItem;

    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; the callbacks clear it when they finish.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the value TrackMetadataCallback receives for metadata error codes -1 and -3;
     * isNewErrorHtml compares a stream URI with it to decide whether to fetch metadata again.
     * Marked volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track arrays need expansion by the playlist manager service; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean shareMenuVisible = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause; while it is set, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * When set, the next refreshList or service connection that finds both a playlist and the
     * service plays track 0 and then clears the flag.
     */
    private boolean autoPlayPending;

    /**
     * Non-null only while the options menu holds the refresh item; startRefreshSpinner and
     * stopRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it later; it is also saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * The list shown in the adapter; it can be replaced by a playlist delivered from the manager
     * service, or by the service's own instance when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Each receiver field is null while unregistered; onStart registers only null ones and onStop
     * unregisters and nulls them, which keeps registration balanced.
     */
    private AudioServiceReceiver audioReceiver;
    PlaylistManagerReceiver playlistReceiver;
    SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags gate both which context-menu entries are added and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Cancelled and cleared in onStop.
     */
    private Audio307566.CacheStatusTask statusTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingOperation;

    /**
     * Controls whether the refresh item stays in the options menu; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by setRepeatMode, so rapid taps on the repeat indicator replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private int noPositionA = ~(1 << 29);
    private int noPositionB = ~(1 << 29);

    /**
     * -1 means the theme colour has not been read yet; onCreate fills it from the theme, and it is
     * passed when the app name is looked up for share text.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and it is
     * saved so the dialog and its content survive recreation.
     */
    boolean showingTrackInfo;

    /**
     * Both views are looked up lazily: onStop drops seekBar, and timeCurrentText is found by id
     * the first time a position has to be shown.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;

    /** Toggles the visibility of the current time text */
    private boolean trackInfoBlinkOn = false;

    /**
     * Each tick applies the state held in trackInfoBlinkOn and then flips it, so starting from
     * false the time text is hidden, then shown, and so on; nothing happens until the text view
     * has been found.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (trackInfoBlinkOn) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service's position to the seek bar and the time label; a position of -1 shows
     * 0:00. It reposts itself through the seek bar every 1000 ms only while the service is
     * playing, so the loop ends when playback stops, the service is gone or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);

                        if (timeCurrentText == null) {
                            timeCurrentText = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentText != null) {
                            timeCurrentText.setText(TimeFormatter.format(seekPos));
                        }
                    }
                    else {
                        seekBar.setProgress(seekPos);

                        if (timeCurrentText == null) {
                            timeCurrentText = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentText != null) {
                            timeCurrentText.setText("0:00");
                        }
                    }
                    // Rescheduling only while playing is what ends the loop; a paused or stopped
                    // service gets one last update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //------------------------------------------------------------------------------------
    // Inner Class: SetRingtoneReceiver
    //------------------------------------------------------------------------------------

    /**
     * Broadcast receiver for a BroadcastIntents sent back from SetRingtoneService when the ringtone has been set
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
    };

    //------------------------------------------------------------------------------------
    // Inner Class: PlaylistManagerReceiver
    //------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results: a loaded or expanded playlist replaces this screen's
         * playlist, a failed load triggers an expansion, and an expansion error stops the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no playlist or
                // holds the one this screen shows, so only then is the new playlist pushed to the
                // service and another screen's playback is left alone.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The screen's current repeat and shuffle modes are captured and written onto the
                // delivered playlist, so they override whatever modes it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio307566_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track over when the service
                    // already plays this list, refreshList rebinds the adapter, and savePlaylist
                    // stores the loaded copy back through the manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored copy was usable, so the playlist is built by expansion instead; the
                // manager reports back with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without savePlaylist, since expandPlaylist already
                // asks the manager to save after expanding.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio307566_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the spinner started by expandPlaylist.
                stopRefreshSpinner();
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that matches no constant.
                String statusString = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist, so state
     * and position changes from another playlist leave this list and seek bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int service = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    // Playback state changed so update the rows in the list to update the play/pause/stop icons
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives as an int extra, 0 when absent, and is shown both
                        // on the seek bar and as formatted time.
                        int seekPos = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);

                        if (timeCurrentText == null) {
                            timeCurrentText = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentText != null) {
                            timeCurrentText.setText(TimeFormatter.format(seekPos));
                        }
                    }
                }
                else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the track title line through
                    // setStatusText, which also keeps it for the saved state.
                    String message = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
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
     * Lowercases the fixed event type and appends a suffix, giving soundboard_event.
     */
    private static String getEventName() {
        String eventType = "Soundboard";
        return eventType.toLowerCase() + "_event";
    }

    /**
     * @see Activity#onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the list views, restores what onSaveInstanceState wrote, and then either builds
        // the playlist here or leaves loading or expansion to the playlist manager service.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307566_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout of itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; any value other than -1 is kept.
        if (themeColor == -1) {
            themeColor = ResourceHelper.getThemeColor(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            // The local showTrackInfo is true when the info dialog was open or a fetch was still
            // pending; it only affects the max age passed to loadPlaylist below.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status message is written back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // refreshSpinning, needRefreshAction and playlistExpandable are restored here so the
            // options menu, built later, shows the refresh action and spinner as it did before.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Any auto-play request is dropped on every create.
        autoPlayPending = false;

        // When the manager service is idle the playlist is prepared here; otherwise work already
        // under way is left to report through PlaylistManagerReceiver.
        if (!Audio307566_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307566_track_types, R.array.Audio307566_track_files);
            if (playlistExpandable) {
                // Needs to be expanded so load saved playlist and start an expand playlist service
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, sent to the manager as the
                // maximum age of the stored playlist; 0 is sent instead when the info dialog is
                // open or pending.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // No need for expanding so just load the playlist into adapter
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same playlist id as expandPlaylist and the same four resource arrays
                // the manager receives for an expansion.
                builder.playlistId = "Audio307566/playlist_790458_617121_307566";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio307566_track_files, R.array.Audio307566_track_titles, R.array.Audio307566_track_descriptions, R.array.Audio307566_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expansion flags are computed now; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307566_track_types, R.array.Audio307566_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio307566_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept for onPause, which compares it to tell a rotation from
        // leaving the screen.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Ids of the managed dialogs opened with showDialog: one shows the fetched info, the other
     * shows progress while a fetch runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called;
     * onPrepareDialog runs before every show and either fills the dialog or starts the work behind
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // restored after a later recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, drops the pending item and
                // removes the dialog so the next show creates it fresh; nothing happens when no
                // task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Skipped while no info is meant to be shown or before the view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View labelView;
                View lineView;

                // A null or empty title shows a placeholder string instead of a blank line.
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field drives three views: heading, divider and text are all shown
                // when the value is non-empty and all set to GONE otherwise, so an absent field
                // leaves no gap. Album, year, stream status and description below follow the same
                // pattern.
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would be clamped while the content has no
                        // height. trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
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
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A progress dialog with no pending item has nothing to fetch, so an error toast is
            // posted instead.
            if (pendingItem != null) {
                AudioItem audioItem = pendingItem;

                // Live streams get stream metadata rather than tag info; a stream whose URI is
                // null or equals lastErrorHtml goes straight to the dialog with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackMetadataCallback callback = new TrackMetadataCallback(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = audioItem;
                    // For other items, assets are read through a file descriptor and anything else
                    // by URI; TrackInfoLoadedCallback fills the dialog when the task finishes.
                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;

                        // Asset path is the item URI alone when the playlist has no folder,
                        // otherwise folder/URI; for example folder sounds and URI a.mp3 give
                        // sounds/a.mp3.
                        String path;
                        try {
                            String fileUri = audioItem.uri;
                            String assetDir = playlist != null ? playlist.folder : null;
                            if (assetDir == null || "".equals(assetDir)) {
                                path = fileUri;
                            }
                            else {
                                path = assetDir + "/" + fileUri;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing or stored compressed.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // On failure the fetch state is cleared and TrackInfoFailureRunnable
                            // is posted, which still opens the dialog with the item's title and
                            // description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailureRunnable(Audio307566.this, audioItem));
                            }
                        }

                    }
                    else {
                        // Remote items are read by URI in the background.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(Audio307566.this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the new playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;

            // Repeat choices from the menu pass a null message, so no toast is shown for them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Share text, in order of preference: what the service reports as now playing (skipped
            // when it equals the no-track string) plus the URI of a remote current item; else the
            // playlist's current item formatted by formatTrackTitle; else a listening-to line
            // naming the app.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.isRemote()) {
                        if (listeningTo.length() > 0) {
                            // A space separates title and URI only when a title was added first.
                            listeningTo += " ";
                        }
                        listeningTo += info.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = formatTrackTitle(currentItem);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                consumed = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            // Stop is sent to the service's own class with the action it names; the item counts as
            // handled even when no service is known.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 carries no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Set as ringtone
            case 1:
                if (ringtoneAllowed) {
                    // Sound actions need WRITE_SETTINGS first; without it requestWriteSettings
                    // asks the user, and onActivityResult resumes through setSoundWithPermission,
                    // which then checks storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            // Show track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {

                        boolean isLiveStream = audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Share
            case 4:
                if (shareAllowed) {
                    // An intent is started only when an item and its share text were obtained;
                    // otherwise a toast explains what was missing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = formatTrackTitle(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Play track
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Download track and play it
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-stream items are fetched; a bound cache service is
                    // called directly, otherwise a DOWNLOAD intent carrying the URI and the
                    // auto-play flag starts the cache service.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Download track without playing
            case 12: {
                // Same as the download above, with auto-play off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Remove from cache
            case 13: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Play episode
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause episode
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // item is its current track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Stop episode
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Remove episode
            case 18: {
                if (audioService != null && playlist != null) {
                    // The playback position is reset only for the current track, while the item's
                    // stored cache progress is set to 0 whenever the cache service is bound; the
                    // list then redraws.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent || cacheService != null) {
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                        }

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete episode file
            case 19: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        // Deletion goes to the bound cache service or, when it is unbound, to a
                        // DELETE intent carrying the item URI.
                        if (cacheService != null) {
                            cacheService.deleteItem(playlistItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
        if (menuRepeatMode != null) {
            SubMenu subMenuRepeatMode = menuRepeatMode.getSubMenu();
            if (subMenuRepeatMode != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedItem = subMenuRepeatMode.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio307566_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int lastRotation = -1;

    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // The first visible row is stored for refreshList to restore.
        saveListPosition();

        // Cleared here so only a configuration change following this pause marks the instance as
        // retained.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is pending;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and its filter lists the same
        // actions its onReceive checks, so other broadcasts never reach it.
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
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * @see Activity#onStop
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache status task, unbinds, unregisters the receivers and drops cached
        // views.
        super.onStop();

        if (playlistExpandable && !Audio307566_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }

        // Unbinds also when a bind was only requested, since bindService registers the connection
        // at once; both flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so they are looked up again when the screen returns.
        trackTitleText = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * @see Activity#onDestroy
     */
    @Override
    protected void onDestroy() {
        // Stops playback unless the instance is retained through a configuration change, cancels
        // any running fetch and drops the service reference.
        super.onDestroy();

        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen through a user action such as the home key stops playing audio,
        // except during a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // A colour of -1 is ignored and the previous toolbar colour is kept.
        if (i != -1) {
            toolbarColor = i;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), in this
     * activity's private preferences under listIndex; commit writes synchronously.
     */
    private void saveListPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307566_activity_title);
    }

    /**
     * Transport controls: play hands this playlist to the service and starts at its current index,
     * pause and stop forward to the service, and previous and next go either to the service or to
     * the local playlist.
     */
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // trackIndex stays 0 only when there is no playlist; otherwise it is the
                    // playlist's current index.
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // The service handles previous and next when it plays this playlist; otherwise
                // only the local current index moves and the list redraws, and a toast appears
                // when there is no playlist.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE,
     * the key getRepeatMode reads; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
               shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The stored preference takes precedence, defaulting to OFF; playlist, service and OFF are
     * consulted only when no preferences object is returned. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Swaps the refresh item's action view for the progress layout; before the menu exists the
     * request is recorded in refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager service to load the stored JSON playlist no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.action.LOAD", null, this, Audio307566_PlaylistManager.class);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307566_playlist.json");
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.action.SAVE", null, this, Audio307566_PlaylistManager.class);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307566_playlist.json");
        // The playlist is handed over through the manager's static current playlist before the
        // service starts, since the intent carries only the file name.
        Audio307566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Starts an expansion: a playlist with this screen's id, source, modes and owner is published
     * as the manager's current playlist, the intent carries the four resource array ids and asks
     * for a save afterwards, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307566_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.playlistId = "Audio307566/playlist_790458_617121_307566";
        exp.source = Playlist.PlaylistSource.MANUAL;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = getClass().getName();

        Playlist newPlaylist = exp.build();
        Audio307566_PlaylistManager.setCurrentPlaylist(newPlaylist);


        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307566_track_files);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307566_track_titles);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307566_track_descriptions);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307566_track_types);
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307566_playlist.json");
        playlistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * row.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307566));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                int listIndex = savedValues.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending auto-play plays track 0 when the service is stopped, or is paused on a
            // different playlist; the flag is cleared either way once both playlist and service
            // exist.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean syncedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !syncedPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not it is playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by commas,
     * then the URI for remote items, all wrapped in the listening_to string. For example title
     * Intro with artist X and year Y gives Intro (X, Y). A missing title falls back to the URI
     * alone, and an item with neither gives an empty string.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String listeningTo = "";
        String title = "";
        String album = "";
        String year = "";

        if (audioItem != null) {
            String artistAlbumYearTitle;
            title = audioItem.title;
            artistAlbumYearTitle = title;
            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title == null || title.length() <= 0) {
                    artistAlbumYearTitle = "";
                }
                else {
                    artistAlbumYearTitle = audioItem.uri;
                }
            }
            else {
                String artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    artistAlbumYearTitle += " (";

                    if (hasArtist) {
                        artistAlbumYearTitle += artist;

                        if (hasAlbum) {
                            artistAlbumYearTitle += ", " + album;
                        }

                        if (hasYear) {
                            artistAlbumYearTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        artistAlbumYearTitle += album;

                        if (hasYear) {
                            artistAlbumYearTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        artistAlbumYearTitle += year;
                    }

                    artistAlbumYearTitle += ")";
                }

                if (audioItem.isRemote()) {
                    if (artistAlbumYearTitle.length() > 0) {
                        artistAlbumYearTitle += " ";
                    }
                    artistAlbumYearTitle += audioItem.uri;
                }
            }
            listeningTo = artistAlbumYearTitle;
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Hands a track to SetRingtoneService after checks whose failures each show a toast: storage
     * must be mounted, a playlist and a valid item must exist, live streams are refused, and a
     * ringtone needs telephony. The service reports back to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        ringtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * The choice waiting on permission dialogs; -1 means none. Both fields are reset once the
     * choice is carried out, refused or cancelled, and they are not part of the saved instance
     * state.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /** soundType (also the permission request code): 1 ringtone, 2 notification sound, 3 alarm sound */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Stored first so the rationale dialog's OK handler and onRequestPermissionsResult can
        // still find the choice later.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // Without storage permission, a rationale dialog is shown when the platform asks for one,
        // otherwise the system request starts directly; with it, the sound is set now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio307566.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, returned through onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Before Android M the permission is granted at install, so true is returned; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with permission granted and a choice pending, the
        // flow continues with the storage check; otherwise the choice is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the choice, then explains the need in a dialog whose OK opens the system
     * write-settings screen for this package.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id;
     * dismissing the dialog triggers cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, okListener)
            .setNegativeButton(R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * A device counts as having telephony unless its TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager && TelephonyManager.PHONE_TYPE_NONE == telephonyManager.getPhoneType()) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Makes trackIndex current, then, if the adapter has an item at that index and the service is
     * known, hands the playlist to the service with auto-play off and starts playback at that
     * index; a bind is requested again when the service is not bound.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // The title view is looked up again the next time status text is set.
                trackTitleText = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /** Receives status and errors from service to be displayed in status area */
    private String statusText;

    /**
     * Cached title view; setStatusText looks it up when it is null.
     */
    private TextView trackTitleText;

    /**
     * Keeps the text for onSaveInstanceState and shows it in the title view when that view exists.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * On connect, takes the service from the binder's reference and points it at this screen's
     * cache file; a disconnect drops the pending cache operation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("Audio307566_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingOperation = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance, so calls go straight to it in
            // this process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            Playlist servicePlaylist = null;
            // Three cases when both exist: an empty service gets this playlist; a service already
            // holding the same playlist keeps its instance and this screen adopts it so current
            // track and state match; a service playing a different playlist is left alone.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A pending auto-play starts track 0 once the service is known, and the flag is
                // cleared so it happens once.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Pushes a newly delivered playlist to the service while keeping its current track. Unless the
     * service's playlist matches this screen's playlist field, the service must hold the same
     * list, or the method returns without touching the service. E.g. the service plays item U at
     * index 3 and the new list has U at 4: index 3 holds another item, indexOf finds 4, and 4
     * becomes current.
     */
    void syncPlaylist(Playlist syncPlaylist) {
        if (audioService != null && syncPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                boolean usingShoutcasts = Playlist.prepare();
                boolean sameFeed = servicePlaylist.matches((Object)playlist) ? true : false;

                if (!sameFeed) {
                    if (servicePlaylist.isSameAs(syncPlaylist)) {
                        // Carry the service's current track over to the new playlist
                        int currentTrackIndex = servicePlaylist.getCurrentIndex();
                        boolean isCurrentItem = currentTrackIndex != -1 && syncPlaylist.isValidIndex(currentTrackIndex) && AudioItem.areSame(syncPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem());
                        if (!isCurrentItem) {
                            int index = -1;
                            AudioItem info = audioService.getCurrentItem();
                            if (info != null) {
                                // Searched by item first, then by URI; the result is used only if
                                // isValidIndex accepts it.
                                index = syncPlaylist.indexOf(info);
                                if (index == -1) {
                                    index = syncPlaylist.indexOfUri(info.uri);
                                }
                            }

                            currentTrackIndex = index;
                        }
                        if (syncPlaylist.isValidIndex(currentTrackIndex)) {
                            syncPlaylist.setCurrentIndex(currentTrackIndex);
                        }
                    }
                    else {
                        return;
                    }
                }

                // The playback state is copied so the list shows the same play or pause state as
                // the service.
                syncPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, which simply hands it the new
            // one.
            audioService.setPlaylist(syncPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onItemClick(int itemId) {
        if (itemId >= 0) {
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /** Shows the track info dialog for a stream once its metadata is known */
    void showTrackInfo(final AudioItem info, final StreamMetadata metadata) {

        // Fetch state is cleared at once; the dialog work is posted so it runs on the main thread
        // even when this is called from a task callback.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // The empty metadata instance is compared by reference. With metadata, the
                    // song title follows the item title after two line breaks, and the status
                    // block lists online state, listeners, peak, maximum and bitrate, one per
                    // line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = info.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = info.title;
                        }

                        // A non-zero status counts as online.
                        String status = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                            new StringBuilder()
                                .append(status).append(newLine)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                            .toString();
                    }
                    else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    // Tag rows are emptied so values from a previous track are not shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(info.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastErrorHtml; true means metadata should be fetched.
     */
    private boolean isNewErrorHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastErrorHtml);
    }


    /**
     * AudioCacheService status collection task
     */
    class CacheStatusTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute dereference it.
         */
        Audio307566 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // keepCached is true when storage is available; without it every saved entry is
                // unmarked.
                boolean keepCached = CachePreferences.isStorageAvailable();
                boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean syncedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist a placeholder item is compared, and
                    // the status-marking block below is skipped because syncedPlaylist is false.
                    AudioItem currentInfo = syncedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        // Skip null items
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        boolean atOnI = item.isSameAs(currentInfo);

                        if (activity.cacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                            // A saved entry stays saved only when storage is available and the
                            // local file for its URI exists; otherwise its saved flag is cleared.
                            if (cacheItem.saved) {
                                boolean deleteIt = true;

                                if (keepCached && activity.cacheService != null) {
                                    if (fromUri != null && fromUri.length() > 0) {
                                        final String localUri = activity.cacheService.getFilePath(fromUri);
                                        File mediaFile = new File(localUri);
                                        if (mediaFile != null && mediaFile.exists()) {
                                            deleteIt = false;
                                        }
                                    }
                                }

                                if (deleteIt) {
                                    activity.cacheService.setSaved(fromUri, false);
                                    needsUpdate = true;
                                }
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued entries are downloaded without auto-play when auto-download
                            // is enabled; entries marked playing or streaming that are no longer
                            // the service's current item are reset to STOPPED.
                            if (queueDownloads && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri, false, false);
                                }
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                if (!syncedPlaylist || !atOnI) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }
                        // The current item is then marked STREAMING, PLAYING or PAUSED from the
                        // service state; a stopped service leaves it as set above.
                        if (syncedPlaylist && atOnI) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    needsUpdate = true;
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    needsUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the saved-flag check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        // Skip null items
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (activity.cacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                            if (cacheItem.saved) {
                                boolean deleteIt = true;

                                if (keepCached && activity.cacheService != null) {
                                    if (fromUri != null && fromUri.length() > 0) {
                                        final String localUri = activity.cacheService.getFilePath(fromUri);
                                        File mediaFile = new File(localUri);
                                        if (mediaFile != null && mediaFile.exists()) {
                                            deleteIt = false;
                                        }
                                    }
                                }

                                if (deleteIt) {
                                    activity.cacheService.setSaved(fromUri, false);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A redraw needs all three: not cancelled, at least one change, and a list view
            // present.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                AudioListAdapter adapter = (AudioListAdapter)activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
