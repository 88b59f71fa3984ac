/*
 * Shows one playlist of sound tracks in a RecyclerView and plays them through an AudioService
 * reached by binding SoundboardService in onStart, sending it play, pause, stop, next and previous
 * intents. The playlist is built straight from resource arrays, or, when those arrays make it
 * expandable, obtained from Audio307591_PlaylistManager, which loads a saved JSON file or expands
 * the arrays and reports back by broadcast to PlaylistManagerReceiver. The shared playlist field
 * is then pushed to the service through applyPlaylist. Long-pressing a track opens a context menu
 * that leads to ringtone setting through a permission chain, sharing, track info dialogs or cache
 * actions. Lifecycle callbacks bind and unbind, register and unregister three receivers, save the
 * scroll position and playlist, and stop playback when the user leaves unless only the screen
 * rotated.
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

import java.io.File;
import java.io.IOException;

/**
 * Soundboard activity that lists the tracks of a playlist and plays them through the audio service.
 */
public class Audio307591 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static final String SHAREDPREF_NAME_PREFIX = "com.ellelor.mlbbnewheroringtones.";
    /**
     * Named preference file used only for REPEAT_MODE; the list scroll position goes to
     * getPreferences() instead, so the two values live in different files.
     */
    private final static String SHAREDPREF_NAME = SHAREDPREF_NAME_PREFIX + "SoundBoardActivity";

    private static boolean initialized = true;
    /**
     * Static, so one instance serves every copy of the activity; isParentReachable passes it this
     * activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     * serviceStarted is set as soon as a bind is requested, so onStart does not bind a second time
     * while the first connection is still pending. playlistExpandable decides whether onStop saves
     * the playlist and onRestart reloads it, and survives recreation through the instance state.
     */
    private boolean serviceBound = false, serviceStarted = false, playlistExpandable;
    /**
     * When true, item 0 starts as soon as both the service and the playlist exist; whichever of
     * onServiceConnected or refreshList sees both first plays it and clears the flag. onCreate
     * always starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Each flag both adds its entry in onItemContextMenu and is checked again in
     * onContextItemSelected, so clearing one removes the action at both points; the ringtone entry
     * also needs hasPhoneService().
     */
    private boolean showRingtoneOption = true, showNotificationOption = true, showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * progressPending records a refresh animation asked for before the menu item existed, for
     * onCreateOptionsMenu to replay. leavingActivity is set by
     * onRetainCustomNonConfigurationInstance and keeps onDestroy and onUserLeaveHint from stopping
     * playback during a configuration change. timeBlinkOn alternates on each blinker run.
     * needRefreshAction decides whether the refresh menu entry is kept.
     */
    private boolean progressPending, leavingActivity, timeBlinkOn = false, needRefreshAction;
    /**
     * True while dialog 2 (track info) is up; it is saved and restored so the dialog data is kept
     * across recreation, and the dialog's button and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * Cancelled and dropped in onStop so a finished background pass never redraws a list that is
     * no longer on screen.
     */
    private CacheStateTask cacheStateTask;

    /**
     * -1 means not yet read; onCreate fills it from AppUtils.getThemeColor once, and the share
     * paths pass it to AppUtils.getAppName.
     */
    int themeColor = -1;

    private int unsetInt = -536870913;
    private int unsetMarker = -536870913;

    /**
     * The playlist shown by the list, shared by the adapter, the receivers and the service calls;
     * it is null until onCreate builds it or the playlist manager delivers one by broadcast.
     */
    private Playlist playlist;

    /**
     * The track info fields are filled by showTrackInfo or the TrackInfoCallback, read by
     * onPrepareDialog for dialog 2, and saved in onSaveInstanceState so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; onPrepareDialog for dialog 3 reads it, and it is saved
     * under "GettingTrackInfo" so a fetch interrupted by recreation is noticed in onCreate.
     */
    AudioItem pendingItem;

    /**
     * Path of the last live stream whose metadata request failed with status -1 or -3; isNewHtml
     * compares against it so the same path is not fetched again. volatile keeps a write made on
     * one thread visible on another.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll of the track info ScrollView, captured in onSaveInstanceState and applied
     * again in onPrepareDialog; every fresh info load resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running track info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the completion paths set it back to null.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach the text views and the scroll view.
     */
    private View trackInfoView;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Last text given to setStatusText; kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;

    /**
     * Only onToolbarSwatchReady writes it, and only with a theme value other than -1.
     */
    private int toolbarColor;

    /**
     * One toast is reused, so pressing the repeat indicator several times replaces its text
     * instead of queuing one toast per press.
     */
    private Toast statusToast = null;

    /**
     * Both views are looked up lazily by setStatusText and setCurrentTimeText; trackTitleView is
     * nulled in playItem and onStop so the next call finds the current view again.
     */
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and null for good when
     * needRefreshAction removes it; the animation helpers test it to decide between acting now and
     * deferring.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The three receivers are non-null only between onStart, which registers them, and onStop,
     * which unregisters and nulls them, so each start registers exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper; task callbacks use it to touch dialogs and fields.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate; onPause stops playback only when the rotation is
     * unchanged, so turning the device keeps the sound going.
     */
    private int initialRotation = -1;

    /**
     * Handler that manages the audio service and its status.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service is established
         *
         * @param className The name of the service that has been connected
         * @param service The binder of the service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service. Cast the IBinder and get the instance.
            ServiceBinder binder = (ServiceBinder)service;
            // The check just below treats a null result from serviceReference as no service, in
            // which case nothing is pushed.
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            // The playlist may still be loading here; in that case PlaylistManagerReceiver later
            // hands it to the service through applyPlaylist.
            if (playlist != null && audioService != null) {
                // If the service already holds a playlist, use that state.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist means something was already queued: if it comes
                // from the same source the activity adopts the service's instance so its current
                // index and state match what is playing; a different source is left alone so the
                // service keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same value 1 that onStart sends as the PLAYER_TYPE extra; every path
                        // that hands the service a playlist sets it again.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is simply replaced with this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Cleared after the first play so a later reconnect does not restart item 0.
                if (autoPlayPending) {
                    playItem(0);
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Called when a connection with the service has been lost.
         *
         * @param className The name of the service that has been disconnected
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it,
            // so other methods may still call it.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * Handler that manages the download service and its status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service is established
         *
         * @param className The name of the service that has been connected
         * @param service The binder of the service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service. Cast the IBinder and get the instance.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheServiceBound = true;

            // Cache state is read from a file named after this activity, so each soundboard keeps
            // separate cache state.
            audioCacheService.switchCache("Audio307591_cache.dat");
        }

        /**
         * Called when a connection with the service has been lost.
         *
         * @param className The name of the service that has been disconnected
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A disconnect drops any pending cache load together with the bound flag.
            pendingTask = null;
        }
    };

    private boolean cacheServiceBound = false;
    private AudioCacheService audioCacheService;
    private CacheLoader pendingTask;
    /**
     * Both -1 when no ringtone request is pending. They carry the requested type (1 ringtone, 2
     * notification, 3 alarm) and the track index across the settings screen, the permission prompt
     * and their result callbacks, and are reset to -1 when a request finishes or is declined.
     */
    private int pendingRequestType = -1, pendingTrackIndex = -1;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may not be looked up yet; then the run does nothing and the toggle is not
            // flipped.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after every run, so successive runs alternate visible and invisible,
                // starting with invisible since timeBlinkOn starts false.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops silently when there is no service or no seek bar; the repeat below is
            // scheduled only from inside this check.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the seek bar gets -1 and the time text
                    // is reset to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // Reset the playback time.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so it runs on the main thread; the one-second
                        // chain ends on the first run where isPlaying() is false.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Format the listening text (item title, artist, album, year).
     * We build the description dynamically so we can handle missing values.
     */
    private String formatListeningText(AudioItem item) {
        // Builds "title (artist, album, year)" leaving out missing parts, e.g. title Bell, artist
        // Ana, no album, year 1999 gives "Bell (Ana, 1999)"; a remote item then gets " " and its
        // path appended. With no title the path alone is used, and a null item gives an empty
        // string, returned as is; any other text is wrapped in the listening_to format.
        String listeningText = "";

        if (item != null) {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String trackYear = item.year;

                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                // The brackets appear only when at least one of artist, album or year is
                // non-empty, so a bare title never gets "()".
                if (haveArtist || haveAlbum || haveYear) {
                    listeningText += " (";

                    if (haveArtist) {
                        listeningText += artistName;

                        if (haveAlbum) {
                            listeningText += ", " + albumName;
                        }
                        if (haveYear) {
                            listeningText += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        listeningText += albumName;

                        if (haveYear) {
                            listeningText += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        listeningText += trackYear;
                    }

                    listeningText += ")";
                }

                // Remote items add their path after the title text, separated by one space only
                // when there is text before it.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                // Reached when the title is null or empty; the path stands in for it, or an empty
                // string when the path is also empty.
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    listeningText = item.uri;
                } else {
                    listeningText = "";
                }
            }
        }

        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Stored first so onActivityResult can resume the same request after the system settings
        // screen returns.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the write-settings screen for this package; request code 50 is the
                    // value onActivityResult matches before continuing to the storage permission
                    // step.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                    startActivityForResult(intent, 50);
                    break;

                // Any button other than the positive one abandons the request and resets the
                // pending values.
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }
        , new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    private void requestWritePermission(int requestType, int trackIndex) {
        // The pending values are kept while the storage permission prompt is up so
        // onRequestPermissionsResult can read the track index.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted yet.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Passes pendingRequestType, which holds the requestType given above,
                            // as the request code, so onRequestPermissionsResult sees 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audio307591.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
            } else {
                // The request type doubles as the permission request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // Permission check succeeded.

            switch (requestType) {
            // Request type 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
            // onRequestPermissionsResult uses.
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Permission was already held and the work is done at once, so no result callback will
            // clear these.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load a playlist from a saved file; if not "fresh enough", expand it from the resources.
     */
    private void loadPlaylist(final long maxCacheAgeInMillisecs) {
        final Context context = this;
        // The same file name is used for loading, saving and expanding, so a saved copy is what
        // the next load reads.
        final String playlistFilename = "Audio307591_playlist.json";
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.action.LOAD", null, context,
                Audio307591_PlaylistManager.class);
        // Only the file name and maximum age travel in the intent; the manager replies with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver expands the arrays
        // on the latter.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeInMillisecs);
        startService(intent);
    }

    /**
     * Cache a playlist.
     */
    private void savePlaylist() {
        final Context context = this;
        final String playlistFilename = "Audio307591_playlist.json";
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.action.SAVE", null, context,
                Audio307591_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", playlistFilename);

        // The playlist goes to the manager through its static setter rather than the intent, which
        // carries only the file name, so it is set before the service is started.
        Audio307591_PlaylistManager.setPlaylist(playlist);

        context.startService(intent);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter, passing the activity as context and as the click
            // and context-menu listener it implements; later calls only swap in the current
            // playlist.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio307591);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Restores the scroll position written by saveListIndex, defaulting to the top;
                // position 0 also serves for an empty list.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay only starts item 0 when the service is stopped or is paused on a different
            // playlist, so a track already paused in this list is not restarted from the top.
            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playItem(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private String typeLabel(int type) {
        String result;

        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Set device ringtone with the selected track.
     */
    private void setRingtone(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();

        // Without mounted external storage the request ends in a toast naming the sound type,
        // before the playlist is even checked.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Can read and write the media

            if (playlist != null) {
                AudioItem item = null;
                // An index outside the playlist, such as the -1 reset value, leaves item null and
                // ends in the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams are refused for every type; a device without phone service is
                    // refused only for the ringtone type.
                    if (item.type.isLiveStream()) {
                        CharSequence message
                            = getString(R.string.unable_to_set_live_stream, typeLabel(type));
                        android.widget.Toast.makeText(this, message,
                                android.widget.Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                        android.widget.Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder used to locate its file, and the type are
                        // handed to SetRingtoneService; its outcome comes back as the RINGTONE_SET
                        // or ERROR broadcasts registered in onStart.
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    android.widget.Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this,
                        R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't access the media.
            android.widget.Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play the selected track.
     *
     * @param trackIndex   the item to play
     */
    private void playItem(int trackIndex) {
        if (playlist != null) {
            // The current index is set before anything else, so even when nothing can play the
            // list still marks the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter, which holds the same playlist; before refreshList
        // has created the adapter nothing is played.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        // Playback needs a service reference; without one only the index moves.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Pass the new item to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio307591.this,
                    audioService.getClass());
            // The service receives the whole playlist first and then the index to play from it, so
            // the index must refer to this playlist.
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setStatusText to look the title view up again on its next call.
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again, and
            // serviceStarted blocks onStart from binding in parallel.
            if (!serviceBound) {
                // Start playback service and bind to it.
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Name of the analytics event sent by this activity.
     */
    private static String eventName() {
        // Lowercases the activity type, giving "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Save the scroll position of the track list.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, for example an empty list or a row
            // taller than the screen; it is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // commit() writes synchronously, so the value is on disk before the activity
                    // goes to the background.
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Playlist manager will send a broadcast so we can process the playlist wherever we are.
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio307591_PlaylistManager.class);

        // An empty playlist with only id, source, modes and activity class is handed to the
        // manager, which fills it from the four resource arrays named in the extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id as the fixed list built in onCreate, so both routes describe the same
        // playlist.
        builder.playlistId = "Audio307591/playlist_790458_617121_307591";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio307591_PlaylistManager.setPlaylist(builder.build());

        // Expand using arrays (file paths, titles, descriptions, and track types).
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307591_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307591_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307591_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307591_track_types);

        // Save the expanded playlist.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307591_playlist.json");
        // Saving after expansion writes the same JSON file that loadPlaylist reads, so the next
        // start within a day can load instead of expand.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, which stops it.
        startRefreshAnimation();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancel) {
        // The single click listener is passed to two builder calls, so each caller's listener
        // tells the buttons apart by the which argument, treating BUTTON_POSITIVE as consent and
        // every other value as refusal.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Cleared first so a late cancel of the progress dialog finds no loader to cancel and the
        // fetch counts as finished.
        trackInfoLoader = null;
        pendingItem = null;

        if (mainHandler != null) {
            // All UI work is posted to mainHandler so it runs on the main thread whichever thread
            // delivered the metadata.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog 3 before dialog 2 opens.
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // Internet radio track info:
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // With a song title, the track title is followed by two line separators
                        // and the song title, e.g. "Radio", a blank line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the line separator: online or offline depending on
                        // status being non-zero, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(
                                R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else {
                        // The metadata is compared by reference with TrackMetadata.empty(); that
                        // case, or null, shows only the title and hides the status section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are cleared because metadata carries none of them, so
                    // onPrepareDialog hides those sections.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null path that differs from the last failed one, so a stream whose metadata
     * failed before is not fetched again.
     */
    private boolean isNewHtml(String html) {
        // We save the last bad URL so we won't re-attempt it if it failed.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedOnDisk(String path) {
        boolean result = false;

        // False when no cache service is bound or the path is empty; otherwise true only when the
        // service's cache file for the path exists on disk.
        if (audioCacheService != null && path != null && path.length() > 0) {
            // Determine whether we have the item on disk.
            String filename = audioCacheService.getFilePath(path);

            File file = new File(filename);
            if (file.exists()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Walks the playlist off the main thread to bring each item's cache lock and state in line
     * with the player, returning true when anything changed so onPostExecute redraws the list; the
     * activity field must be set before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio307591 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... arg0) {
            boolean result = false;

            // Without a playlist or a cache service there is nothing to reconcile and the result
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCachingEnabled = CachePreferences.isStorageAvailable();
                boolean isAutoDownloadRequired = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Get current item for comparison.
                    final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no item in this list counts as current.
                    AudioItem currentItem = playingPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    // Check each item in the playlist.
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item so onStop can stop a long walk
                    // early.
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String path = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A locked item stays locked only while caching is enabled and its
                                // file is on disk; otherwise it is unlocked and the list needs a
                                // redraw.
                                if (cacheItem.saved) {
                                    // Unlock the item unless caching is enabled and it is on disk.
                                    if (!isCachingEnabled || !activity.isCachedOnDisk(path)) {
                                        activity.audioCacheService.setSaved(path, false);
                                        result = true;
                                    }
                                }

                                // Update item state as needed.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are asked to download again when auto download is
                                // on, but only downloadable non-live items; any non-current item
                                // still marked playing or streaming is set back to stopped.
                                if (isAutoDownloadRequired && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            // Re-queue the item for download.
                                            activity.audioCacheService.downloadItem(item.uri, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                               && (!playingPlaylist || !isCurrent)) {
                                    // Only the current item may be shown as playing.
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item then takes its state from the player: streaming or
                            // playing while it plays, paused when paused; a stopped player leaves
                            // its state unchanged.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Each state change also sets the result, so the list is
                                    // redrawn to show it.
                                    activity.audioCacheService.setStatus(path,
                                            CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the lock rule above is applied.
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            // Unlock any cached item that doesn't need to stay on disk.
                            String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.saved) {
                                    if (!isCachingEnabled || !activity.isCachedOnDisk(path)) {
                                        activity.audioCacheService.setSaved(path, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                result = false;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result from doInBackground; a cancelled task or a false result leaves
            // the list untouched.
            Boolean requiresDataSetChanged = (Boolean)result;
            if (!isCancelled() && requiresDataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * When the menu is not built yet, the request is remembered in progressPending and
     * onCreateOptionsMenu starts it once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Cleared even when no menu item exists, so a deferred start is not replayed after a stop.
        progressPending = false;
    }

    private void setStatusText(String text) {
        // Stored before the view lookup so the text survives in onSaveInstanceState even when the
        // view is missing.
        statusText = text;

        // The cached view is cleared by playItem and onStop, forcing a fresh lookup here.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads the stored name with OFF as default, so a missing key gives OFF; the playlist, service
     * and OFF fallbacks below are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREF_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException for a stored string that names no constant.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

    /**
     * Returns SEQUENTIAL; unlike the repeat mode, shuffle mode is not read from preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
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

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant to check, so writing is assumed allowed;
        // from 23 on Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE returns
        // false, which hides and refuses the ringtone action.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the service's playlist comes from the same source as this one; it decides
     * whether broadcasts update the screen and whether prev and next go to the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Broadcast receiver for messages sent by the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for messages sent by the playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so its positions and errors do not
            // show on this screen.
            if (isPlayingPlaylist()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    // Player has changed state and the list must be redrawn.
                    intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                    // The row views reflect player state, so any state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    // Player position has moved.
                    if (seekBar != null) {
                        // A missing position extra reads as 0, moving the bar to the start and
                        // showing 0:00 as formatted by TimeFormatter.
                        int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        // Show the elapsed playback time.
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to update.
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update.
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the track title view, replacing its text until the next
                    // status update.
                    String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for messages sent by the ringtones service.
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
     * Broadcast receiver for messages sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED: a saved playlist was read and is ready from the manager's static
            // getter.
            if ("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous one; a service with no playlist also gets the new
                // one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the replacement so they carry over onto the loaded
                // playlist and any fallback sees the old list.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                // Null means the manager has nothing to hand over, and the screen is left as it
                // was.
                Playlist loadedPlaylist = Audio307591_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // Refresh user interface.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // applyPlaylist first, so the new list takes the service's current index and
                    // state before the adapter draws it.
                    applyPlaylist(playlist);

                    refreshList();

                    // The loaded list is saved again with the carried-over modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the playlist is rebuilt from the resource arrays;
                // the expansion answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case; no save follows here because the expansion was
                // started with SAVE_AFTER_EXPANDING.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio307591_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    // Refresh user interface.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stopped whether or not a playlist arrived, so the animation never runs forever
                // after an expansion.
                stopRefreshAnimation();

            } else if ("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.

            } else if ("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeText = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusCodeText != null) {
                    // Only ERROR_EXPANDING stops the animation; other statuses leave the screen as
                    // it was.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands the playlist to the service while keeping the track that is playing. A service without
     * a playlist just receives it. An equal playlist only takes the service state. A same-source
     * playlist that differs gets the playing track's index. A playlist from another source returns
     * without touching the service.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An equal playlist skips the index search and goes straight to copying the
                // service state.
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSameAs(playlist)) {
                        // The service's own index is kept when its item is the item the service is
                        // playing.
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // Otherwise the playing item is searched in the new list, first as an item
                        // and then by path; e.g. the service index is 3 but the reordered list has
                        // the same path at 5, so 5 is chosen.
                        if (trackIndex == -1
                                || !playlist.isValidIndex(trackIndex)
                                || !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                // Look for it by item:
                                trackIndex = playlist.indexOf(currentItem);
                                // Look for it by path:
                                if (trackIndex == -1) {
                                    trackIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }

                        // An index of -1 or out of range leaves the new playlist's current index
                        // unchanged.
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    } else {
                        // A different source means the service is playing another playlist, which
                        // is not replaced.
                        return;
                    }
                }

                // The service state is copied onto the playlist before it is handed over.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307591_activity_title);

        // Use a linear layout manager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when only the rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the theme color is read only once per instance.
        if (themeColor == -1) {
            themeColor = ResourceHelper.getThemeColor(this);
        }

        // Restore the saved instance state.
        boolean restoringTrackInfo;
        // Restores the track info fields, status text, pending animation flag, refresh flag and
        // expandability written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we're getting track info, continue.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a fetch was in progress or the dialog was open.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;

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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Autoplay is off for every start, whether fresh or recreated.
        autoPlayPending = false;

        // If the manager is already loading, for example after recreation during a load, no second
        // load is started; its broadcast is awaited instead.
        if (!Audio307591_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio307591_track_types,
                    R.array.Audio307591_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The PlaylistManager sends a broadcast when the file is loaded or expanded.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo
                        ? 86400000L
                        : 0L;
                // Saved copies up to 86400000 ms (one day) old are accepted, unless track info is
                // shown or being restored, where the age is 0.
                loadPlaylist(maxAgeMillis);
            } else {
                // Fixed list built directly from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The fixed list path builds the complete playlist at once from the four arrays
                // and draws it without any broadcast.
                builder.playlistId = "Audio307591/playlist_790458_617121_307591";
                builder = builder.addTracks(this,
                        R.array.Audio307591_track_files,
                        R.array.Audio307591_track_titles,
                        R.array.Audio307591_track_descriptions,
                        R.array.Audio307591_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // The adapter is created now, before the service connects; onServiceConnected then
                // syncs the service with this list.
                refreshList();
            }
        } else {
            // On recreation these flags were already restored from the instance state, so they are
            // only worked out for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio307591_track_types,
                        R.array.Audio307591_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows the refresh animation, deferred until the menu
            // exists.
            if (Audio307591_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Use the volume keys to control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentMain = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads are placed into the contentAdLayout container.
        AdManager.attach(this, contentMain);

        // Remember the rotation so a configuration change does not stop playback in onPause().
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation recorded here is what onPause compares against.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307591_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isParentReachable() {
        // The result of navigationHelper for this activity decides whether the parent can be
        // reached.
        boolean couldReachParent = navigationHelper.isReachable(this, "material");
        return couldReachParent;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        final String[] activityList = getResources().getStringArray(R.array.activity_000_classes);
        return activityList;
    }

    @Override
    protected void onToolbarSwatchReady(int theme, int swatch) {
        // A theme value of -1 is ignored and the previous toolbarColor is kept.
        if (theme != -1) {
            toolbarColor = theme;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload: an EXPANDED status triggers a fresh expansion, a SAVED
        // status a load accepting one-day-old copies, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio307591_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start, so a change made elsewhere applies
        // when the activity returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor a bind in flight; BIND_AUTO_CREATE creates
        // SoundboardService if it is not running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, Audio307591.this,
                    SoundboardService.class);
            // PLAYER_TYPE 1 matches the playerType value set on the service everywhere else.
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start, since onStop unregisters and nulls
        // them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Broadcasts without categories still match, since the filter lists the default
                // category.
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager receiver listens for loaded, not loaded, saved, expanded and error
        // results.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play resends the playlist and plays from its current index, or from 0 when there is
            // no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    // Prepare to play from the current track.
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio307591.this,
                            audioService.getClass());

                    // A fresh playlist's current index is whatever Playlist starts with; the
                    // service receives it as given.
                    int trackIndex = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service without checking which playlist it is playing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio307591.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio307591.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev goes to the service; otherwise only the
                // local current index moves and the list is redrawn, and with no playlist a toast
                // explains why.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio307591.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio307591.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Next uses MANUAL as the advance reason when the service is not playing this
                    // list.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through off, one track and all tracks.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
                // time.
                switch (oldRepeatMode) {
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
     * Writes the mode to the service, the playlist and preferences, so later loadRepeatMode calls
     * and the menu check mark agree with it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Stored by constant name, which loadRepeatMode turns back into the enum with valueOf.
        SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREF_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0
            && text != null && text.length() > 0) {
            // The toast is created once with empty text and reused; menu paths pass null text and
            // show no toast at all.
            if (statusToast == null) {
                statusToast = android.widget.Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless a save is already under way.
        if (playlistExpandable) {
            if (!Audio307591_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelled so its onPostExecute does not redraw after the screen is gone.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind from services
        if (serviceBound || serviceStarted) {
            // serviceStarted is also reset, so the next onStart binds again.
            unbindService(audioConnection);

            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister broadcast listeners
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so onStart registers it fresh.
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

        // Clean up user interface references.
        trackTitleView = null;
        // View references are dropped since the views may be rebuilt; setStatusText looks them up
        // again.
        seekBar = null;

        // Also clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Playback stops on destruction unless a configuration change is under way.
        if (audioService != null && !leavingActivity && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, Audio307591.this,
                    audioService.getClass()));
        }

        // A running info fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        // After this, every service call in the activity is skipped by its null check.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop playback when leaving the activity, unless only the screen was rotated.
        if (audioService != null && audioService.isPlaying()) {
            // Playback stops only while the rotation equals the one seen in onCreate; e.g. created
            // at ROTATION_0 and paused at ROTATION_90, the pause is taken as a rotation and
            // playback continues.
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(), null, Audio307591.this,
                            audioService.getClass()));
                }
            }
        }

        // The scroll position is saved on every pause so refreshList can restore it.
        saveListIndex();

        // Cleared here because onRetainCustomNonConfigurationInstance, called after onStop during
        // a configuration change, sets it again before onDestroy reads it.
        leavingActivity = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving for another app, for example with the home button, stops playback unless a
        // configuration change is under way.
        if (audioService != null && !leavingActivity && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, Audio307591.this,
                    audioService.getClass()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is shown; otherwise the key
        // is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Null strings are stored as null and come back as null in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under StartProgressWhenActionReady so a recreated activity restarts an animation
        // the menu had not shown yet.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only called for a configuration change, which marks the coming onDestroy as not really
        // leaving.
        leavingActivity = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With the share action on, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists; fixed lists remove it and leave
        // refreshMenuItem null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays an animation requested before the menu existed.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The submenu entry matching the stored repeat mode is checked; the default id is
                // repeat_mode_off.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
        // Always answers with the no_current_track toast and consumes the click.
        case R.id.goto_current_track:
            android.widget.Toast.makeText(this,
                    R.string.no_current_track,
                    android.widget.Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            result = false;
            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            result = false;
            break;
        }

        // The three repeat entries need a playlist and set the mode without a toast; with no
        // playlist the item falls through to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.refresh:
            // The scroll position is saved before rebuilding so the refreshed list reopens at the
            // same place.
            saveListIndex();

            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();

            result = true;
            break;

        case R.id.share:
            // Share text is built from the service's now playing text, from the playlist's current
            // item, or from the app name, in that order.
            String text = "";

            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                // A remote current item adds its path after the title, separated by one space.
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                // Without an active service, the playlist's current item is formatted by
                // formatListeningText.
                AudioItem item = playlist.getCurrentItem();
                text = formatListeningText(item);
            }

            // Empty text falls back to listening_to with the app name, so the share text is never
            // empty.
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        ResourceHelper.getAppName(Audio307591.this, themeColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);
            result = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio307591.this,
                        audioService.getClass()));
            }

            result = true;
            break;

        default:
            result = false;
            break;
        }

        // A handled item returns true at once; anything else goes to super.
        result = result || super.onOptionsItemSelected(menuItem);

        return result;
    }

    // Context menu for a track in the list.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid index; the group id picks the action and the item id
        // carries the track index for onContextItemSelected.
        if (playlist != null
            && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and phone service.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    // The item id of a context menu entry is the track index; the group id selects the action.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;

        // The item id is the track index set in onItemContextMenu; -1 passes the selection to
        // super.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    // The chain is write-settings permission first (API 23 and up), then storage
                    // permission, then setRingtone; each step keeps the type and track index in
                    // the pending fields.
                    if (canWriteSettings()) {
                        requestWritePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    // The share intent stays null when the playlist or item is missing, so only
                    // the toast is shown.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String text = formatListeningText(item);
                            // The app name replaces empty text so the shared message is never
                            // blank.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ResourceHelper.getAppName(Audio307591.this, themeColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                        } else {
                            android.widget.Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this,
                                R.string.error_no_playlist,
                                android.widget.Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: {
                // Show track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }

                break;
            }

            case 11: {
                // Download and play when ready.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are skipped without any
                    // message.
                    if (item != null && (item.isDownloadable() && !item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri, false, true);
                        } else {
                            // Without a bound cache service, the request goes as a DOWNLOAD intent
                            // with AUTOPLAY true.
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null,
                                    Audio307591.this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);

                            Audio307591.this.startService(intent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 12: {
                // Download only.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Same checks as group 11, with AUTOPLAY false in the fallback intent.
                    if (item != null && (item.isDownloadable() && !item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null,
                                    Audio307591.this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);

                            Audio307591.this.startService(intent);
                        }
                    }
                }

                break;
            }

            case 13:
                // Adding to the library needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String path = item.uri;
                        audioCacheService.cancelDownload(path);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track.
                playItem(trackIndex);

                eventName();
                getActivityTitleForAnalytics();

                break;

            case 16: {
                // Pause the current track.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean isCurrentItem = playlist.isSameAs(servicePlaylist);
                    // Pausing applies only when this playlist is the one the service plays and the
                    // track is its current one; otherwise nothing happens.
                    if (isCurrentItem && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio307591.this,
                                audioService.getClass()));
                    }
                }

                break;
            }

            case 17: {
                // Stop the current track.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean isCurrentItem = playlist.isSameAs(servicePlaylist);
                    // Stopping uses the same current-track rule as pausing.
                    if (isCurrentItem && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio307591.this,
                                audioService.getClass()));
                    }
                }

                break;
            }

            case 18:
                // Seek to the beginning of the track.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentItem = playlist.isSameAs(servicePlaylist);
                    // On the current track the player seeks to the start and the cached position
                    // is reset to 0; on other tracks only the cached position is reset, which
                    // needs the cache service.
                    if (isCurrentItem && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    // The list is redrawn only when a position was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: {
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deleting uses the bound cache service when present, otherwise a DELETE
                        // intent for the same path.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null,
                                Audio307591.this.getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", item.uri);

                            Audio307591.this.startService(intent);
                        }
                    }

                }
                break;
            }

            default:
                // Unknown groups return super's answer directly, skipping the true result below.
                return super.onContextItemSelected(menuItem);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // Dialog 2 shows track info; its view is inflated here and kept in trackInfoView so
        // onPrepareDialog can fill it on every show.
        case 2:
            // Track info dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clicking or cancelling clears showingTrackInfo so the dialog
                                    // is not brought back after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case 3:
            // Progress dialog while the track info is fetched.
            dialog = new ProgressDialog(Audio307591.this);

            android.app.ProgressDialog progressDialog = (android.app.ProgressDialog)dialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the task and clears the pending item; removeDialog makes
                    // the next showDialog(3) build a new dialog.
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingItem = null;

                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            // Other ids are left to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills the dialog from the trackInfo fields; each section's heading, divider and text
            // are shown only when its value is non-empty and set to GONE otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show each field only if it has a value.

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView
                            = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading
                            = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView
                            = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the content
                            // height is known and the restored offset can apply.
                            if (scrollView != null) {
                                // Restore the scroll position once the view is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Start fetching the track info for the pending item.

            final AudioItem item = pendingItem;

            // Dialog 3 starts the fetch for pendingItem; no pending item ends in the
            // unable_to_get_track_info toast.
            if (item != null) {
                // Live streams ask for metadata unless the same path failed before, in which case
                // the info page opens with empty metadata without connecting.
                if (item.type.isLiveStream()) {
                    // Skip the request if the same URL failed before.

                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        // Get metadata in a background task.
                        MetadataFetchTask.MetadataCallback callback
                                = new MetadataFetchTask.MetadataCallback() {
                                    @Override
                                    public void onMetadataLoaded(StreamMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }

                                    @Override
                                    public void onMetadataError(String urlText, int statusCode) {
                                        // Status -1 and -3 record the URL in lastBadHtml so
                                        // isNewHtml skips it next time; other statuses record
                                        // nothing.
                                        switch (statusCode) {
                                        case -3:
                                        case -1:
                                            lastBadHtml = urlText;
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                };

                        // The task is stored in trackInfoLoader before execute so the progress
                        // dialog's cancel listener can stop it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoLoader = metadataTask;

                        metadataTask.execute(item.uri);
                    } else {
                        // Just show the info page without connecting.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // For files the callback closes dialog 3, fills artist, album and year from
                    // the details or with empty strings when details are null, and opens dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo details) {
                            removeDialog(3);
                            pendingItem = null;
                            trackInfoTitle = item.title;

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
                            trackInfoLoader = null;

                            showDialog(2);
                        }
                    };

                    // Asset tracks are read through an AssetFileDescriptor; the playlist folder,
                    // when non-empty, prefixes the path, e.g. folder sounds and path a.mp3 give
                    // sounds/a.mp3.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(
                            callback);

                        trackInfoLoader = task;

                        try {
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }

                            AssetManager assets = getAssets();

                            AssetFileDescriptor assetFD = assets.openFd(filename);
                            task.execute(assetFD);
                        } catch (IOException ioe) {
                            // If openFd throws, the info page still opens with title and
                            // description only, posted to the main thread.
                            ioe.printStackTrace();

                            trackInfoLoader = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        trackInfoLoader = null;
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
                        // Other tracks are read by RemoteTrackInfoTask from their path.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = task;

                        // Read metadata in a background task.
                        task.execute(item.uri);
                    }
                }
            } else {
                // Posted so the dialog is removed after showDialog(3) has finished.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            android.widget.Toast.makeText(Audio307591.this,
                                    R.string.unable_to_get_track_info,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Plays the clicked track.
    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playItem(trackIndex);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        // Request codes are the request types 1, 2 and 3, so each maps back to ringtone,
        // notification or alarm for the stored track index.
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case 2: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case 3: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending values are cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the grant now exists and a request is pending, the chain moves on to the
                // storage permission with the stored type and track index; otherwise the pending
                // request is dropped.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Still can't write settings.

                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
