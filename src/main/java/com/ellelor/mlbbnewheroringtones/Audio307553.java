/*
 * Shows a list of audio tracks that the user can play and can set as ringtone, notification or
 * alarm sound, share, inspect, and download to or delete from a cache. It binds to a player
 * service and a cache service, and it gets its playlist in one of two ways: it builds the playlist
 * straight from resource arrays, or it asks Audio307553_PlaylistManager to load or expand one. In
 * the second case the playlist arrives later through a broadcast to PlaylistManagerReceiver, which
 * installs it, reconciles it with the player service and redraws the list. onStart binds the
 * player and registers three receivers; onStop saves the playlist, unbinds and unregisters them,
 * so the two must stay paired. Setting a sound can need two permission round trips: write-settings
 * (request code 50) and then external storage. The fields pendingRequestCode and pendingTrackIndex
 * carry the user's choice across both round trips.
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
 * Serves as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. refreshList passes this same object to the AudioListAdapter constructor
 * three times.
 */
public class Audio307553 extends AndromoActivity implements View.OnClickListener, AudioListAdapter
        .ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable consults it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    /**
     * Reconciles this activity's playlist with the one the player service holds when the binding
     * completes. If the service holds a non-empty playlist equal to ours, the activity adopts the
     * service's instance, so both share one current index and state. If the service holds none or
     * an empty one, the service gets ours. An equal-size but different playlist in the service is
     * left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; any other binder type would make this cast throw
            // ClassCastException.
            Audio307553.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio307553.this.isServiceBound = true;
            if (Audio307553.this.playlist != null && Audio307553.this.audioService != null) {
                Playlist playlist = Audio307553.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's object instead of keeping ours keeps the highlighted
                    // row in the list in step with what the service plays.
                    if (Audio307553.this.playlist.isSameAs(playlist)) {
                        Audio307553.this.playlist = playlist;
                        // 1 is the same player type value that every playerType assignment and
                        // PLAYER_TYPE extra in this activity uses.
                        Audio307553.this.audioService.playerType = 1;
                        Audio307553.this.audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audio307553.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has nothing loaded, so this activity's tracks become the
                    // service's playlist without starting playback.
                    Audio307553.this.audioService.setPlaylist(Audio307553.this.playlist);
                    Audio307553.this.audioService.playerType = 1;
                    Audio307553.this.audioService.setAutoPlay(false);
                }
                // Starts the first track at most once per flag set; clearing the flag stops a
                // later reconnect from restarting playback.
                if (Audio307553.this.refreshOnStart) {
                    Audio307553.this.playTrackAt(0);
                    Audio307553.this.refreshOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared here; the audioService reference stays until onDestroy
        // sets it to null.
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio307553.this.isServiceBound = false;
        }
    };
    /**
     * Holds the theme color read from ResourceHelper in onCreate. It is later passed to
     * ResourceHelper.getAppName for the share fallback text. -1 means it has not been looked up
     * yet.
     */
    int appIdentifier = -1;
    /**
     * When set, the next refreshList or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshOnStart;
    /**
     * True when the track resource arrays need the playlist manager to expand them. This decides
     * whether onCreate builds the playlist in place or loads it, and whether onRestart and onStop
     * touch the manager.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request for the refresh spinner that came before the refresh menu item existed;
     * onCreateOptionsMenu uses it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only for a configuration change,
     * after onStop. onPause clears it, so it is true only between that call and the following
     * onDestroy; onDestroy and onUserLeaveHint then keep playback running.
     */
    private boolean isRetaining;
    private CacheStatusTask cacheStatusTask;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * One toast is reused, so quickly repeated repeat-mode messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Last text shown in the track title view; it is saved in instance state and shown again in
     * onCreate.
     */
    private String statusText;
    /**
     * isServiceBound turns true only when the connection arrives, while serviceStartRequested
     * turns true as soon as bindService is called. Checking both stops onStart and playTrackAt
     * from binding twice, and onStop unbinds when either is set.
     */
    private boolean isServiceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags gate which context-menu entries are offered and acted on, and whether the share
     * action is shown.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private boolean titleBlinkVisible = false;
    /**
     * Both views are looked up lazily. playTrackAt and onStop reset titleView to null so it is
     * found again in the current layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Receives messages from the player service and forwards the appropriate updates to the UI
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reads the service position, moves the seek bar and time text, and reposts itself every 1000
     * ms only while the service reports playing. Once playback stops the loop ends on its own and
     * must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Audio307553.this.audioService != null) {
                if (Audio307553.this.seekBar != null) {
                    int position = Audio307553.this.audioService.getPosition();
                    // -1 from getPosition is shown as "0:00" rather than passed to TimeFormatter;
                    // the bar still receives -1.
                    if (position != -1) {
                        Audio307553.this.seekBar.setProgress(position);
                        Audio307553.this.updateCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio307553.this.seekBar.setProgress(position);
                        Audio307553.this.updateCurrentTime("0:00");
                    }
                    if (Audio307553.this.audioService.isPlaying()) {
                        Audio307553.this.seekBar.postDelayed(Audio307553.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private static boolean isFirstLaunch = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private int stateSentinel = -536870913;
    private int stateSentinelB = -536870913;
    private boolean cacheServiceBound;
    /**
     * Once connected, the cache service is switched to the cache file named after this activity,
     * so its entries are read and written there.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio307553.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio307553.this.cacheServiceBound = true;
            Audio307553.this.audioCacheService.switchCache("Audio307553_cache.dat");
        }

        // Dropping cacheLoader with the service stops it from being used against a cache that is
        // gone.
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio307553.this.cacheServiceBound = false;
            Audio307553.this.cacheLoader = null;
        }
    };
    /**
     * Both services stay null until their connection callbacks run, so every use is guarded by a
     * null check.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private SeekBar seekBar;
    /**
     * The three receivers are registered in onStart and unregistered and set to null in onStop;
     * null means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible; the flag changes only
     * while the view exists.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Inflated once in onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open. onCreate uses it to pick a zero maximum age when
     * loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description, saved in onSaveInstanceState and restored by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched behind progress dialog 3. It is saved as a parcelable,
     * so a recreated activity can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Text shown by the track-info dialog. Empty or null sections are hidden there, and every
     * value survives recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The running fetch for dialog 3; it is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the stream uri whose metadata fetch last reported status -1 or -3, so isNewHtml
     * rejects it and the fetch is not repeated. volatile makes a write from the callback visible
     * to later reads on other threads.
     */
    volatile String lastFailedHtml;
    protected LinearLayoutManager layoutManager;
    /**
     * Rotation captured in onCreate; onPause compares it with the current rotation.
     */
    private int lastRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * Carry a ringtone-type request and its list position across permission dialogs and the
     * settings screen. -1 in either means no request is pending. Codes 1, 2 and 3 become sound
     * types 1, 2 and 4.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the share text as the title, then a parenthesised list of whichever of artist, album
     * and year exist, then the uri for remote items. For example, title "Intro", artist "A" and
     * album "B" give "Intro (A, B)". An item without a title yields only its uri, with no remote
     * suffix.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String playingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = audioItem.uri;
                }
            } else {
                playingText = title;
                String artist = audioItem.artist;
                boolean haveArtist = (artist != null && artist.length() > 0);
                String album = audioItem.album;
                boolean haveAlbum = (album != null && album.length() > 0);
                String year = audioItem.year;
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of the three fields is non-empty,
                // and the separators go only between fields that are present.
                if (haveArtist || haveAlbum || haveYear) {
                    playingText += " (";
                    if (haveArtist) {
                        playingText = playingText + artist;
                        if (haveAlbum) {
                            playingText = playingText + ", " + album;
                        }
                        if (haveYear) {
                            playingText = playingText + ", " + year;
                        }
                    } else if (haveAlbum) {
                        playingText = playingText + album;
                        if (haveYear) {
                            playingText = playingText + ", " + year;
                        }
                    } else if (haveYear) {
                        playingText = playingText + year;
                    }
                    playingText += ")";
                }
                // Remote items carry their uri in the text so the shared message contains the
                // link; this runs only in the titled branch.
                if (audioItem.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += audioItem.uri;
                }
            }
        }

        // An item that is null, or one that gives no text, produces an empty string.
        return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
    }

    /**
     * Records the request and then makes sure external storage may be written. If the permission
     * is missing, the user gets either an explanation first or the system prompt directly, and the
     * answer returns to onRequestPermissionsResult under the same code. If the permission is
     * already granted, the sound is set at once and the pending pair is cleared.
     */
    private void requestPermissionAndSave(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog shares one click listener for both buttons (see
                // showConfirmDialog). Only the positive button goes on to request the permission;
                // negative, any other button and cancel all clear the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio307553.this.pendingRequestCode = -1;
                                        Audio307553.this.pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio307553.this, new
                                                        String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                Audio307553.this.pendingRequestCode);
                                        return;
                                    default:
                                        Audio307553.this.pendingRequestCode = -1;
                                        Audio307553.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio307553.this.pendingRequestCode = -1;
                                Audio307553.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps request code to RingtoneManager type: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). An unknown code sets nothing but still
            // clears the pending pair.
            switch (requestCode) {
                case 1:
                    setItemAsSound(index, 1);
                    break;
                case 2:
                    setItemAsSound(index, 2);
                    break;
                case 3:
                    setItemAsSound(index, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package. The pending pair stays set, so onActivityResult can resume with
     * requestPermissionAndSave; declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio307553.this.pendingRequestCode = -1;
                                Audio307553.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                                // the result comes back in onActivityResult with request code 50
                                Audio307553.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Audio307553.this.pendingRequestCode = -1;
                                Audio307553.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio307553.this.pendingRequestCode = -1;
                        Audio307553.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the player service, keeping the service's current track selected
     * when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the service the new playlist while keeping the service's current track selected.
        // The current index is carried over as is if it still points at the same item; otherwise
        // it is searched by item, then by uri. For example, if the service's current track was at
        // 3 and now sits at 5 in the new list, index 5 becomes current. If the service plays an
        // unrelated playlist, the method returns without changing it.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // PlaylistManagerReceiver assigns playlist = newPlaylist before calling, so at
                // that point this compares the service's list against the new list itself.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is kept only when it is set, exists in the new list, and points at
                    // the item the service is actually playing.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs only when the service already had a playlist; its playback state moves to
                // the new list so play/pause display survives the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is at most maxAge
     * milliseconds old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * onCreate and onRestart pass 86,400,000 ms (24 × 60 × 60 × 1000, one day).
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.action.LOAD", null,
                this, Audio307553_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307553_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream and opens dialog 2. The task and pending item are
     * cleared first. The UI work is posted to the handler because the metadata callback that calls
     * this may not run on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Audio307553.this.removeDialog(3);
                    String lineSep;
                    // StreamMetadata.empty() is compared by identity; that object and null both
                    // mean no metadata, and the title then stands alone.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        lineSep = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // The stream's current song title follows the item title after a blank
                            // line.
                            trackInfoTitle = audioItem.title + lineSep + lineSep + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds the statistics block line by line: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(streamMetadata.status != 0 ? R.string
                                .metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, streamMetadata
                                        .currentListeners, streamMetadata.uniqueListeners) + lineSep + getString
                                (R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio307553.this.showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then saves its name under REPEAT_MODE,
     * where getRepeatMode reads it back. commit writes synchronously, so a following getRepeatMode
     * already sees the new value. A toast is shown only when msg is non-empty; the options-menu
     * path passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        AudioService service = this.audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", 0);
                }
                if (this.toast != null) {
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * The same listener is attached to both buttons, so callers tell OK from Cancel by the which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back presses and
     * taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, okListener).setNegativeButton(R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Callers pass an item uri. The result is false for null or for the uri of the last failed
     * metadata fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * Stores the text so it survives recreation, and shows it if the title view can be found.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Marks index as current in the playlist. Only when the adapter has an item there and the
     * service is connected does it push the playlist and send the play action with TRACK_INDEX. It
     * also binds if no binding is in progress. With no service connected, only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(index) : null) != null) {
            if (audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
                startService(intent);
                this.titleView = null;
                if (!isServiceBound) {
                    this.serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a ringtone is wanted only on a device with phone service.
     * Then SetRingtoneService does the work, and the outcome comes back as a RINGTONE_SET or ERROR
     * broadcast. Each failed check shows its own toast.
     */
    private void setItemAsSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    boolean allowSetSound = false;
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName
                                (soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        allowSetSound = true;
                    }
                    if (allowSetSound) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // soundTypeName accepts only types 1, 2 and 4 and throws for anything else; the
            // callers here pass only those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName
                    (soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type constant to its label string and throws IllegalArgumentException
     * for any other value.
     */
    private String soundTypeName(int soundType) {
        String typeName = "";
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307553_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service, which also
     * saves it because SAVE_AFTER_EXPANDING is true. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio307553_PlaylistManager.class);
        // This empty template carries the playlist id, source, modes and owner class, and the
        // manager expands it. It must be registered before startService so the manager finds it.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistId = "Audio307553/playlist_790458_617121_307553";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio307553_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array
                .Audio307553_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307553_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio307553_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Audio307553_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307553_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the position saved by saveListIndex (0 if none). It may also start track 0 once when
     * refreshOnStart is set.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this
                        .playlist, R.layout.audio_list_row_audio307553));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.refreshOnStart && this.playlist != null && this.audioService != null) {
                boolean isSameItems = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always restarts at track 0, while
                // a paused one restarts only when it holds a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameItems) {
                    playTrackAt(0);
                }
                this.refreshOnStart = false;
            }
        }
    }

    /**
     * Reads the saved REPEAT_MODE name, defaulting to OFF. valueOf throws IllegalArgumentException
     * if the stored text names no constant. The fallback chain below runs only when preferences
     * are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", 0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode
                    .OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Supplies the shuffle mode copied into newly built playlists and re-applied after loads.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row under "listIndex" in this activity's own preferences. -1
     * (no row fully visible, as with an empty list) is stored as 0, so refreshList always scrolls
     * to a real position.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the time view once and then updates it; a missing view makes the call do nothing.
     */
    private void updateCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, and chooses where
     * the playlist comes from. If the manager is idle, an expandable playlist is loaded and any
     * other is built in place and shown at once. If the manager is already busy, the activity only
     * waits for its broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307553_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appIdentifier == -1) {
            this.appIdentifier = ResourceHelper.getThemeColor(this);
        }
        boolean isShowingLoadingView = false;
        // isShowingLoadingView is true when the info dialog was open or a fetch was still pending
        // before recreation.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingLoadingView = this.showingTrackInfo;
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                isShowingLoadingView = true;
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
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.refreshOnStart = false;
        if (!Audio307553_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array
                    .Audio307553_track_types, R.array.Audio307553_track_files);
            if (this.playlistExpandable) {
                // Only an expandable playlist offers the refresh action, since refreshing means
                // expanding again.
                this.needRefreshAction = true;
                long maxAge = 86400000;
                // A maximum age of 0 is used when a track-info dialog was open or loading before
                // recreation.
                if (this.showingTrackInfo || isShowingLoadingView) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio307553/playlist_790458_617121_307553";
                // addTracks reads the four parallel resource arrays (files, titles, descriptions,
                // types), whose entries must line up by index.
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Audio307553_track_files,
                        R.array.Audio307553_track_titles, R.array.Audio307553_track_descriptions, R.array
                                .Audio307553_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                this.playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed, as
            // the manager's pending result will need them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array
                        .Audio307553_track_types, R.array.Audio307553_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Restores the spinner for an expansion still in progress; it is shown later if the
            // menu is not built yet.
            if (Audio307553_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stored so onPause can tell a rotation apart from really leaving.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted and a choice is
     * pending, the storage-permission step continues; otherwise the choice is dropped. Every
     * result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    this.requestPermissionAndSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the on-screen controls. Play pushes the playlist and plays its current index, or 0
     * without a playlist. Previous and next go through the service only when it plays this
     * playlist; otherwise they move the local index and redraw the list. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService
                            .getClass());
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", this.playlist != null
                            ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService
                            .getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService
                            .getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist, stepping moves only this list's
                // selection and does not start playback.
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService
                            .getClass());
                    this.startService(intent);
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
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService
                            .getClass());
                    this.startService(intent);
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
                Playlist.ShuffleMode mode = this.getShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(mode, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(mode, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the list position and the group id carries the action, as
     * onCreateItemContextMenu set them up. An id of -1 means no position and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled = true;
        int position = item.getItemId();
        if (position == -1) {
            itemHandled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound type. Write-settings access is checked first, because
                // requestPermissionAndSave only deals with storage.
                case 1:
                    if (this.showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestPermissionAndSave(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            requestPermissionAndSave(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            requestPermissionAndSave(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the item's text as plain text through the system chooser flow; an item
                // that cannot be found shows a toast instead.
                case 4:
                    if (this.showShareOption) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // buildNowPlayingText gives an empty text for an item with no
                                // title and no uri; the app name is shared instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this,
                                            this.appIdentifier));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog starts the actual
                // fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                this.pendingTrackItem = audioItem;
                            } else {
                                this.pendingTrackItem = audioItem;
                            }
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the item to the cache with autoplay. Without a bound cache service,
                // the service is started with a DOWNLOAD intent that carries the uri and the
                // autoplay flag. Live streams and items that are not downloadable are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11, but without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; unlike download and delete,
                // no intent is sent when unbound.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the item at the position.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the position is
                // its current track, so other rows cannot stop unrelated playback.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSameItems = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isSameItems) {
                            isSameItems = this.playlist.isCurrentIndex(position);
                        }
                        if (isSameItems) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this
                                    .audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSameItems = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isSameItems) {
                            isSameItems = this.playlist.isCurrentIndex(position);
                        }
                        if (isSameItems) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this
                                    .audioService.getClass()));
                        }
                    }
                    break;
                // Resets playback progress to 0. For the track the service is playing, the service
                // position is reset too; for any other track only the cached progress is reset,
                // and only with a cache service. The list is redrawn only if something was reset.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isSameItems = false;
                        boolean refresh = false;
                        isSameItems = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isSameItems) {
                            isSameItems = this.playlist.isCurrentIndex(position);
                        }
                        if (isSameItems) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or by starting it with a
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    itemHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        return itemHandled;
    }

    /**
     * Creates the track-info dialog (2) and the progress dialog (3). Managed dialogs are created
     * once and reused, with onPrepareDialog refilling them before each show; other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(this.trackInfoView).setPositiveButton(R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the info dialog by OK or cancel clears the flag, so it
                                // is not shown again after recreation.
                                Audio307553.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio307553.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner aborts the fetch and removes the dialog, so a
                        // late result finds no task and pending item.
                        if (Audio307553.this.trackInfoTask != null) {
                            Audio307553.this.trackInfoTask.cancel(true);
                            Audio307553.this.trackInfoTask = null;
                            Audio307553.this.pendingTrackItem = null;
                            Audio307553.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops playback when leaving for good; while retaining across a configuration change, the
     * service keeps playing. The pending fetch is cancelled so it cannot post into a dead
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null && !isRetaining && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions. Refresh saves the scroll position before re-expanding, so
     * refreshList can restore it. Share prefers the service's now-playing text, then this list's
     * current item, then the app name. Shuffle ids and repeat ids without a playlist are marked
     * unhandled and fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String trackText = audioService.getNowPlayingText();
                // The service's no_track placeholder is treated as empty so it never ends up in
                // the shared text.
                if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = this.playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(audioItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this, this
                        .appIdentifier));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
            startActivity(intent);
        } else {
            if (id == R.id.goto_current_track) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else if (id == R.id.shuffle_mode_on) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
            } else if (id == R.id.shuffle_mode_off) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
            } else if (id == R.id.repeat_mode_off) {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            } else if (id == R.id.repeat_mode_single) {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            } else if (id == R.id.repeat_mode_all) {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService
                            .getClass()));
                }
            } else {
                handled = false;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Playback is stopped when the activity pauses at an unchanged rotation. The scroll position
     * is saved, and isRetaining is cleared so a later real destroy stops the service.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int curRotation = display.getRotation();
                // an unchanged rotation means the activity is really leaving, not being recreated
                if (this.lastRotation == curRotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListIndex();
        this.isRetaining = false;
    }

    /**
     * For dialog 2, fills the title and then each of the artist, album, year, statistics and
     * description sections, hiding heading, divider line and text together when a value is empty.
     * For dialog 3, starts the fetch that suits the item: stream metadata, asset tags or remote
     * tags.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View trackInfoLine;
                View trackInfoHeading;
                TextView trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackInfoText.setText(this.trackInfoTitle);
                    }
                }
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                trackInfoHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.artist_line);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                trackInfoHeading = this.trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.album_line);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                trackInfoHeading = this.trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.year_line);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                trackInfoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                trackInfoHeading = this.trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.description_line);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id
                                .scrollview);
                        if (scrollView != null) {
                            // Posted, so the saved offset is applied after the new text has been
                            // laid out; scrolling earlier could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio307553.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // A live stream whose uri last failed skips the network and shows its info with
                // empty metadata straight away.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {
                            @Override
                            public final void onMetadataError(String html, int status) {
                                // Statuses -3 and -1 record the uri so it is not fetched again;
                                // other statuses leave it retryable. Neither path closes the
                                // progress dialog here.
                                switch (status) {
                                    case -3:
                                    case -1:
                                        Audio307553.this.lastFailedHtml = html;
                                }
                            }

                            @Override
                            public final void onMetadataLoaded(StreamMetadata metadata) {
                                Audio307553.this.showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(audioItem.uri);
                    } else {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(audioItem, metadata);
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            Audio307553.this.removeDialog(3);
                            Audio307553.this.pendingTrackItem = null;
                            Audio307553.this.trackInfoTitle = audioItem.title;
                            if (trackInfo != null) {
                                Audio307553.this.trackInfoArtist = trackInfo.artist;
                                Audio307553.this.trackInfoAlbum = trackInfo.album;
                                Audio307553.this.trackInfoYear = trackInfo.year;
                            } else {
                                Audio307553.this.trackInfoArtist = "";
                                Audio307553.this.trackInfoAlbum = "";
                                Audio307553.this.trackInfoYear = "";
                            }
                            Audio307553.this.trackInfoShoutcast = "";
                            Audio307553.this.trackInfoDescription = audioItem.description;
                            Audio307553.this.trackInfoScrollY = 0;
                            Audio307553.this.showingTrackInfo = true;
                            Audio307553.this.trackInfoTask = null;
                            Audio307553.this.showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTrackInfoTask;
                        try {
                            AssetFileDescriptor audioFd = null;
                            String audioFile = audioItem.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // A playlist folder is prepended to the asset path; for example,
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A null or empty
                            // folder uses the uri as is.
                            if (!(audioFolder == null || "".equals(audioFolder))) {
                                audioFile = audioFolder + "/" + audioFile;
                            }
                            audioFd = this.getAssets().openFd(audioFile);
                            AssetFileDescriptor[] assetFileDescriptorArr = new AssetFileDescriptor[1];
                            assetFileDescriptorArr[0] = audioFd;
                            assetTrackInfoTask.execute(assetFileDescriptorArr);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        Audio307553.this.removeDialog(3);
                                        Audio307553.this.pendingTrackItem = null;
                                        Audio307553.this.trackInfoTask = null;
                                        Audio307553.this.trackInfoTitle = audioItem.title;
                                        Audio307553.this.trackInfoArtist = "";
                                        Audio307553.this.trackInfoAlbum = "";
                                        Audio307553.this.trackInfoYear = "";
                                        Audio307553.this.trackInfoShoutcast = "";
                                        Audio307553.this.trackInfoDescription = audioItem.description;
                                        Audio307553.this.trackInfoScrollY = 0;
                                        Audio307553.this.showingTrackInfo = true;
                                        Audio307553.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        Audio307553.this.removeDialog(3);
                        Toast.makeText(Audio307553.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Ticks the repeat submenu entry for the saved mode; an unmatched mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                MenuItem repeatOff;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }
                repeatOff = subMenu.findItem(id);
                if (repeatOff != null) {
                    repeatOff.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted request sets the pending track using the code-to-type mapping 1→1, 2→2, 3→4. A
     * denial does nothing. The pending pair is cleared for every code, including those handed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED triggers a fresh expansion from
     * the resources, and SAVED reloads the saved file if it is less than a day old. Other statuses
     * leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307553_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                this.loadPlaylist(maxAge);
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
        // Set just before a configuration-change destroy so onDestroy does not stop playback.
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back; a key renamed in one place and not the other loses
     * that value. The scroll offset is read live from the view only while the info dialog is
     * showing, and otherwise is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to SoundboardService, creating it if needed, unless a binding exists or is pending. It
     * also registers the player, ringtone and playlist-manager receivers, each only if not already
     * registered, because onStop leaves the fields null after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.isServiceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * scan. It unbinds even when the binding is only pending, since bindService already registered
     * the connection. It unregisters the receivers and drops view references that a restart finds
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio307553_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.isServiceBound || this.serviceStartRequested) {
            unbindService(this.audioServiceConnection);
            this.isServiceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
        // -1 leaves the previous toolbar color in place.
        if (textColor != -1) {
            this.toolbarColor = textColor;
        }
    }

    /**
     * Runs when the user leaves, for example by pressing Home; playback stops unless a
     * configuration change is retaining the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.isRetaining && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService
                    .getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the service is connected and holds a playlist equal to ours. It decides whether
     * prev and next go to the service and whether player broadcasts are handled.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService
                .getPlaylist());
    }

    /**
     * Runtime write-settings access exists only from API 23; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            hasPhone = true;
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu. Each entry's item id is the list position and its group id is
     * the action that onContextItemSelected dispatches on. The ringtone entry also needs phone
     * service, and an invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    private static String getEventName() {
        // Evaluates to "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Replaces the refresh action with a progress view. If the menu has not been built yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request as well, so a later menu build does not bring the spinner
     * back.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Places this activity's playlist in the manager's static slot and asks it to write the JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.action.SAVE", null,
                this, Audio307553_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307553_playlist.json");
        Audio307553_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Receives intents from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives intents from Audio307553_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Installs playlists the manager produces. LOADED and EXPANDED both adopt the
            // manager's playlist, re-apply the saved repeat and shuffle modes, sync the service
            // and redraw. Only LOADED saves again, since the expansion request already asked the
            // manager to save. NOT_LOADED falls back to expanding, and an ERROR with
            // ERROR_EXPANDING stops the spinner.
            String action = intent.getAction();

            if ("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean refresh = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // Decided before playlist is replaced: the service takes the new list only if
                    // it had none or was playing this activity's previous one.
                    if (oldPlaylist == null || oldPlaylist.isSameAs(playlist)) {
                        refresh = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio307553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (refresh) {
                        // refresh can be true only when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist was found, so one is built from the resources.
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean refresh = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSameAs(playlist)) {
                        refresh = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio307553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion was started with the spinner showing, so it is stopped here whether or
                // not a playlist arrived.
                hideRefreshProgress();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307553.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Receives messages from the player service and forwards the appropriate updates to the UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays some other playlist, so this list
            // does not show another screen's state.
            if (Audio307553.this.isPlaylistActive()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    // A state change can alter any row's play indicator, so the whole list is
                    // redrawn.
                    RecyclerView.Adapter adapter = Audio307553.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        updateCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Shows the service's error text in the track title view and keeps it for
                        // recreation.
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache states of the playlist items on a background thread and refreshes the
     * list when anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; every access goes through it,
         * so it must be set before execute.
         */
        Audio307553 audio;

        /**
         * For each playlist item that has a cache entry, it clears the saved flag when the file is
         * gone or storage is unavailable. It marks stale PLAYING or STREAMING entries as STOPPED
         * and starts queued downloads when auto-download is on. It then sets the current track's
         * state from the player. The result is true when any entry changed; a started download
         * alone does not count. The loop ends early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasPlaylist = false;
            boolean hasAudioCacheService = false;
            boolean result = false;

            if (this.audio.playlist != null) {
                hasPlaylist = true;
            }
            if (this.audio.audioCacheService != null) {
                hasAudioCacheService = true;
            }
            if (hasPlaylist && hasAudioCacheService) {
                boolean keepFiles = CachePreferences.isStorageAvailable();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean isActivePlaylist = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isActivePlaylist) {
                        currentItem = this.audio.audioService.getCurrentItem();
                    } else {
                        // For a playlist the service is not playing, every isCurrentTrack test
                        // below is paired with isActivePlaylist, so no item is treated as current.
                        currentItem = AudioItem.empty();
                    }

                    int count = this.audio.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            CacheItem cacheItem = null;
                            if (this.audio.audioCacheService.containsItem(uri)) {
                                cacheItem = this.audio.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    // With storage unavailable, fileExists stays false and every
                                    // saved entry is marked unsaved.
                                    if (keepFiles) {
                                        if (this.audio.audioCacheService != null && uri != null && uri.length() > 0) {
                                            String path = this.audio.audioCacheService.getFilePath(uri);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        this.audio.audioCacheService.setSaved(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download on and state QUEUED start a download; any other
                                // combination runs the stale-state check. For example, item 2
                                // still marked PLAYING while the service plays item 5 becomes
                                // STOPPED.
                                if (!downloadQueued || cacheState != CacheItem.CacheState.QUEUED) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                            && (!isActivePlaylist || !isCurrentTrack)) {
                                        this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                } else {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.audio.audioCacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (this.audio.audioService.isPaused()) {
                                    this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the saved flags are checked.
                    int count = this.audio.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.audio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (keepFiles) {
                                        if (this.audio.audioCacheService != null && uri != null && uri.length() > 0) {
                                            String path = this.audio.audioCacheService.getFilePath(uri);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        this.audio.audioCacheService.setSaved(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                AudioCacheService service = this.audio.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled, because onStop
         * cancels it once the UI may be gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!this.isCancelled()) {
                if (refresh) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
