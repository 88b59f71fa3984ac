/*
 * Shows a soundboard list of audio tracks and drives playback through a bound audio service, while
 * a separate playlist manager service loads, expands and saves the playlist. onCreate either
 * builds the playlist straight from resource arrays or asks the manager for it. The manager
 * answers by broadcast, and PlaylistManagerReceiver installs the result, hands it to the service
 * through syncServicePlaylist and rebinds the RecyclerView adapter through refreshAdapter. onStart
 * binds the playback service and registers the broadcast receivers that onStop unregisters; the
 * audioService and playlist fields are shared by the handlers, and many of them check for null
 * first. Setting a track as ringtone, notification or alarm sound passes through write-settings
 * and storage-permission requests, carried across callbacks by pendingType and pendingIndex,
 * before SetRingtoneService is started.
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
 * The activity is its own click, row-click and row context-menu listener: refreshAdapter passes
 * this activity three times when it creates the AudioListAdapter, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio307573 extends AndromoActivity implements View.OnClickListener,
                                                       AudioListAdapter.ItemClickListener,
                                                       AudioListAdapter.ContextMenuListener {

    /**
     * Name of the playlist file, sent as the FILENAME extra with every load, save and expand
     * request to the playlist manager, so all three act on the same stored file.
     */
    public static final String PLAYLIST_FILENAME = "Audio307573_playlist.json";
    /**
     * Name handed to cacheService.switchCache as soon as the cache service connects, which selects
     * the cache data this activity works with.
     */
    public static final String CACHE_FILENAME = "Audio307573_cache.dat";

    /**
     * Returned as the analytics activity type and, lower-cased with "_event" appended, as the
     * event key, which gives "soundboard_event".
     */
    private static final String SOUNDBOARD_SOURCE_NAME = "Soundboard";

    /**
     * Name of the preferences file that holds only the repeat mode; the list scroll position goes
     * to the activity's own getPreferences file instead.
     */
    private static final String SETTINGS_NAME = "com.ellelor.mlbbnewheroringtones.SoundBoardActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Identifier given to each playlist this activity builds, either the placeholder passed to the
     * manager for expansion or the playlist built directly from resources.
     */
    private static final String PLAYLIST_ID = "Audio307573/playlist_790458_617121_307573";
    /**
     * 86400000 ms is 24 hours. This is the max age passed to loadPlaylist from onRestart and from
     * onCreate; onCreate passes 0 instead when a track-info dialog or a pending track-info request
     * is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    // Context menu group ids.
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    /**
     * onContextItemSelected dispatches on these group ids, while each menu item's id carries the
     * track position it was created for.
     */
    private static final int SHOW_DETAILS_MENU_GROUP = 6;
    private static final int START_STREAMING_MENU_GROUP = 11;
    private static final int START_DOWNLOADING_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_STREAM_MENU_GROUP = 15;
    private static final int PLAY_PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REPLAY_MENU_GROUP = 18;
    private static final int DELETE_FROM_CACHE_MENU_GROUP = 19;

    /**
     * Starts at -1 and is replaced in onCreate by ResourceHelper.getThemeColor; it is later passed
     * to ResourceHelper.getAppName to build the fallback share text.
     */
    int sourceId = -1;

    /**
     * These codes serve both as pendingType values and as the permission request codes, which lets
     * onRequestPermissionsResult map a request code straight back to the RingtoneManager type it
     * was for.
     */
    private static final int REQUEST_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_FOR_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue the ringtone chain.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTING = 50;

    /**
     * pendingType and pendingIndex hold the requested sound action and track across permission
     * dialogs and system screens. -1 in either means nothing is pending, and every outcome (grant,
     * denial, cancel) resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by setRepeatMode, so each repeat-mode message sets
     * the text of the same toast object.
     */
    private Toast toast = null;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared at the end of onPause; while true,
     * onUserLeaveHint and onDestroy do not send the stop action, so playback continues across a
     * configuration change.
     */
    private boolean configChanging;

    /**
     * Inflated in onCreateDialog for the track-info dialog and read afterwards by onPrepareDialog
     * to fill it and by onSaveInstanceState to read its scroll offset.
     */
    private View dialogView;
    /**
     * scrollY, showingTrackInfo and the track* strings are the content of the track-info dialog;
     * onSaveInstanceState writes them and onCreate reads them back so the dialog text survives
     * recreation.
     */
    int scrollY;
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose details are being fetched for the waiting dialog. It is saved as a Parcelable,
     * and a restored non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Written by the metadata error callback and compared against a track uri in isNewFailure;
     * volatile makes a write visible to any thread that reads it afterwards.
     */
    volatile String lastFailedHtml;

    /**
     * Key in the activity's getPreferences file for the first fully visible row, written by
     * saveScrollPosition and read back by refreshAdapter.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * These three keys carry the refresh-menu state (progress still to show, refresh item wanted,
     * playlist expandable) through a saved instance state.
     */
    private static final String START_PROGRESS_ON_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * The playlist shown in the list. It is replaced by the manager's loaded or expanded playlist,
     * or by the service's own instance when onServiceConnected finds that both describe the same
     * playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
     * goes through the manager (load, expand, save on stop) instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; refreshAdapter and onServiceConnected each check it, start track 0 when
     * it is set, and clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * The refresh action from the options menu; null before the menu exists or when the item has
     * been removed, in which case showRefreshProgress only records progressPending.
     */
    private MenuItem refreshItem;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * True when refresh progress was requested before refreshItem existed; onCreateOptionsMenu
     * shows the progress then and clears it through showRefreshProgress.
     */
    private boolean progressPending;

    // Playlist handling.
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled with interruption and dropped in onStop; its loop stops at the next item once
     * cancelled.
     */
    private CacheSyncTask cacheTask;
    private CacheLoader cacheLoader;
    /**
     * A non-null receiver field means that receiver is registered: onStart registers only when the
     * field is null, and onStop unregisters it and sets it back to null, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The seek bar, time and title views are looked up lazily and set back to null on stop or new
     * playback, which forces a fresh findViewById on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last status line shown, kept so onSaveInstanceState can store it and onCreate can put it
     * back through showStatus.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Background task fetching details for the waiting dialog; cancelled in onDestroy or when the
     * waiting dialog is cancelled, and nulled once its result has been shown.
     */
    TrackInfoTask infoTask;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int WAITING_TO_START_DIALOG_ID = 3;

    /**
     * Records the request in pendingType and pendingIndex, then checks WRITE_EXTERNAL_STORAGE.
     * Without it, either a rationale dialog is shown first or the permission is requested directly
     * using type as the request code, and onRequestPermissionsResult picks the request up again.
     * With it, the sound is applied at once; a type other than the three request codes applies
     * nothing but still clears the pending fields.
     */
    private void checkStoragePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        int permissionGranted = PackageManager.PERMISSION_GRANTED;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingType when the button is
                                // pressed, not from the type argument, so it is whichever request
                                // was recorded last.
                                ActivityCompat.requestPermissions(Audio307573.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than the positive one, like cancelling the
                                // dialog below, abandons the request so a later permission result
                                // cannot act on a stale index.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(com.ellelor.mlbbnewheroringtones.R.string.file_save_permission_request);
                showPermissionDialog(message, buttonListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown straight away; its answer
                // arrives in onRequestPermissionsResult with the same type value.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Each of the three request codes maps to its RingtoneManager type; the mapping must
            // stay in step with the one in onRequestPermissionsResult.
            switch (type) {
                case REQUEST_PERMISSION_FOR_RINGTONE:
                    applyToSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND:
                    applyToSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_FOR_ALARM_SOUND:
                    applyToSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * True when a bound service holds a playlist that isSameAs considers equal to this one; the
     * service's playing state is not consulted.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The write-settings grant only exists from API 23 (M); on older versions the method returns
     * true so the chain goes straight to the storage check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE yields false; a null manager is treated as
     * having phone service. A false result blocks ringtones but not notification or alarm sounds.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the playlist's current index first, so it changes even when nothing else can happen.
     * Playback starts only when the adapter returns an item for the index and the service is
     * bound; then the service receives this playlist and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the cached title view makes the next showStatus look the view up again.
            titleView = null;
            // Binding after startService also covers the case where the earlier bind from onStart
            // has been undone; playbackStarted marks the bind as requested so onStop unbinds even
            // before the connection arrives.
            if (!playbackBound) {
                playbackStarted = true;
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name in the
     * SETTINGS_NAME preferences, where getRepeatMode reads it back. A null or empty message, as
     * from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                // commit writes the preferences synchronously on the calling thread and returns
                // whether the write succeeded; the result is not checked.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its localized label for error messages; any other value
     * throws IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION.
     */
    private String typeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(com.ellelor.mlbbnewheroringtones.R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.ellelor.mlbbnewheroringtones.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.ellelor.mlbbnewheroringtones.R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * the item not a live stream, and for ringtones a phone service. The first failed check shows
     * a long toast and stops; when all pass, SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void applyToSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(com.ellelor.mlbbnewheroringtones.R.string.unable_to_set_no_external_storage, typeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // A live stream has no fixed audio file to copy, so it is refused for all
                    // three sound types.
                    if (item.type.isLiveStream()) {
                        String message = getString(com.ellelor.mlbbnewheroringtones.R.string.unable_to_set_live_stream, typeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(com.ellelor.mlbbnewheroringtones.R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The service works in the background; its outcome comes back as the
                        // RINGTONE_SET or ERROR broadcast that onStart registers ringtoneReceiver
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String message = getString(com.ellelor.mlbbnewheroringtones.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(com.ellelor.mlbbnewheroringtones.R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the "listening to" text for sharing. With an empty title the uri is used instead, and
     * no uri gives "". With a title, the non-empty album, artist and year follow in parentheses,
     * separated by commas in that order: title "T", album "A", year "Y" gives "T (A, Y)". A remote
     * item then gets a space and its uri appended.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            description = item.title;
            if (description == null || description.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            } else {
                boolean showParens = false;
                String title = item.title;

                String album = item.album;
                boolean showAlbum = false;
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }

                String artist = item.artist;
                boolean showArtist = false;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }

                String year = item.year;
                boolean showYear = false;
                if (year != null && year.length() > 0) {
                    showYear = true;
                }

                // Parentheses appear only when at least one of album, artist and year is
                // non-empty; otherwise the description is the bare title.
                if (showAlbum || showArtist || showYear) {
                    showParens = true;
                }

                if (showParens) {
                    description = title + " (";
                    if (showAlbum) {
                        description += album;
                        if (showArtist) {
                            description += ", " + artist;
                        }
                        if (showYear) {
                            description += ", " + year;
                        }
                    } else if (showArtist) {
                        description += artist;
                        if (showYear) {
                            description += ", " + year;
                        }
                    } else if (showYear) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }

                // The uri is appended only in the titled branch, so an untitled remote item shows
                // its uri once, not twice.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
        }

        // An empty description gives an empty string rather than a format with nothing in it;
        // callers check the length and substitute the app name.
        return description.length() > 0 ? getString(com.ellelor.mlbbnewheroringtones.R.string.listening_to, description) : "";
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. The manager
     * gets an empty placeholder carrying the id, modes and owner class through the static
     * setPlaylist, plus the array ids and file name in the intent, with saving after expansion
     * switched on. The result arrives as the PLAYLIST_EXPANDED broadcast, and refresh progress is
     * shown until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio307573_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist placeholder = builder.build();
        // The placeholder goes through a static field of the manager class rather than the intent,
        // so it must be set before startService for the manager to find it.
        Audio307573_PlaylistManager.setPlaylist(placeholder);

        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
                com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_files);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_titles);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_descriptions);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_types);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Fills the track-info fields from the item and the stream metadata and shows the dialog. The
     * work is posted to the main-thread handler because callers include background fetch
     * callbacks. With a non-empty song title "S" and item title "X", the title becomes "X", two
     * line separators, then "S".
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(WAITING_TO_START_DIALOG_ID);
                    String separator = System.getProperty("line.separator");
                    // The check against StreamMetadata.empty() compares references, so metadata
                    // counts as empty only when it is that same object.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A status of 0 selects the offline text, any other value the online text;
                        // the listener counts and bitrate follow, one per line.
                        trackShoutcast = (
                                metadata.status == 0 ? getString(com.ellelor.mlbbnewheroringtones.R.string.metadata_status_offline)
                                    : getString(com.ellelor.mlbbnewheroringtones.R.string.metadata_status_online)
                                )
                                + separator
                                + getString(com.ellelor.mlbbnewheroringtones.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator
                                + getString(com.ellelor.mlbbnewheroringtones.R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator
                                + getString(com.ellelor.mlbbnewheroringtones.R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator
                                + getString(com.ellelor.mlbbnewheroringtones.R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, buttonListener)
                .setNegativeButton(R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only for a non-null string that differs from lastFailedHtml; null input gives false.
     */
    private boolean isNewFailure(String failed) {
        return failed != null && !failed.equals(lastFailedHtml);
    }

    /**
     * Requires a connected cache service and a non-empty uri, then checks whether a file exists at
     * the path the cache service reports for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * First step of the sound-setting chain when the system write-settings grant is absent. After
     * the user agrees, the system write-settings screen opens for this package with
     * REQUEST_CHANGE_SYSTEM_SETTING, and onActivityResult continues with checkStoragePermission
     * using the recorded pendingType and pendingIndex.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the write-settings entry for this application
                        // instead of the full list of applications.
                        intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                        startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTING);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        String message = getString(com.ellelor.mlbbnewheroringtones.R.string.write_settings_permission_request);
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track when the
    // service already holds the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist simply receives the new one. If the service's playlist
        // matches the current one, it is replaced without re-indexing. If it matches neither the
        // current nor the new playlist, the method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset, out of range in the new list, or points at
                    // a different item there, the current item is searched for, first as an item
                    // and then by uri. For example, if the service was on index 3 and the reloaded
                    // list gained one row before it, index 3 now holds another item and the search
                    // finds 4.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is still invalid, such as -1 when nothing is found, leaves the
                    // new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the list show the same play or pause
                // state as before the reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file within the given age. The answer is
     * PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.action.LOAD",
                null, this, Audio307573_PlaylistManager.class);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * The playlist is passed through the manager's static field before the SAVE intent, so the
     * manager saves the object current at this call; the PLAYLIST_SAVED broadcast has no handling
     * branch in the receiver.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.action.SAVE",
                null, this, Audio307573_PlaylistManager.class);
        serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio307573_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    // Shows progress on the refresh action, or remembers to do so once the menu exists.
    private void showRefreshProgress() {
        if (refreshItem != null) {
            // The refresh action's view is replaced by the progress layout; hideRefreshProgress
            // clears the action view again.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // onCreateOptionsMenu calls this method again when it finds progressPending set and
            // has found the refresh item.
            progressPending = true;
        }
    }

    // Hides progress on the refresh action.
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Cleared even without a menu, so a later onCreateOptionsMenu does not show progress that
        // has already finished.
        progressPending = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then scrolls to the row stored by saveScrollPosition, or row 0 when none is stored. It does
     * nothing while recyclerView is null.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                        com.ellelor.mlbbnewheroringtones.R.layout.audio_list_row_audio307573);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex =  settings.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If flag is set to start playing when playlist is loaded, start playback here.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on a different
                // playlist; a pause on this playlist is left alone, and the flag is cleared either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored enum name, with OFF as the default. valueOf throws IllegalArgumentException
     * for a name that is not a RepeatMode constant, and the fallbacks to the playlist or service
     * are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Returns SEQUENTIAL on every call because the variable starts non-null; the shuffle mode is
     * not read from preferences.
     */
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
     * Stores the first completely visible row for refreshAdapter. When no row is completely
     * visible, including an empty list, NO_POSITION is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Copies the service position to the seek bar and the time label. A position of -1 is passed
     * to the bar unchanged and shows "0:00". While the service plays, it reschedules itself
     * through progressUpdater every 1000 ms, so the updates stop on their own once playback stops.
     */
    private void updateSeekBar() {
        if (audioService != null) {
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(com.ellelor.mlbbnewheroringtones.R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(com.ellelor.mlbbnewheroringtones.R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }

    /**
     * Keeps the text in statusText so it survives recreation, and looks the title view up only
     * when the cached reference is null.
     */
    private void showStatus(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.ellelor.mlbbnewheroringtones.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Lower-cases with the default locale; for the current source name the result is
     * "soundboard_event".
     */
    private static final String getEventKey() {
        return SOUNDBOARD_SOURCE_NAME.toLowerCase() + "_event";
    }

    /**
     * Service Connections
     */

    private boolean playbackBound = false;
    /**
     * playbackStarted marks a bind that has been requested but may not be connected yet; onStop
     * unbinds when either flag is set, so a pending bind is still released.
     */
    private boolean playbackStarted = false;
    /**
     * Receives the playback service and reconciles playlists: an empty service playlist is
     * replaced by this one, and an equal one (by isSameAs) is adopted here and given to the
     * adapter, so both sides share one object. A different non-empty playlist is left playing
     * untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the service;
            // the later null check on audioService guards the case where that reference returns
            // nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playbackBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state, which a freshly loaded copy would not have.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay starts here only when a playlist already exists; otherwise
                // refreshAdapter starts it after the playlist loads.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            playbackBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once the cache service connects, it is pointed at this activity's cache file before any
        // other calls use it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheLoader drops work tied to the lost connection; cacheService itself
            // keeps its last reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * For display elements that blink
     */

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips the time label's visibility; blinkOn starts false, so the first run hides
        // the label and the next shows it.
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

    private boolean blinkOn = false;

    /**
     * Broadcast receiver for responding to changes in audio state.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts only while the service holds this activity's playlist, so broadcasts about
         * another playlist do not move this seek bar or status line. A state change redraws the
         * list, a position change updates the seek bar and time label, and an error message
         * becomes the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position broadcast without the extra moves the bar and label to 0.
                        int currentPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(com.ellelor.mlbbnewheroringtones.R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatus(errorMessage);
                    }
                }
            }
        }
    } // class AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // class AudioCacheServiceReceiver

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
     * Created without a Looper argument while the activity is constructed on the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Posted by updateSeekBar and calling it back, which forms the once-per-second refresh loop
     * while audio plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateSeekBar();
        }
    };

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the manager's playlist with the
     * stored modes, reconcile it with the service and refresh the list; LOADED also saves it, and
     * EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from resources, and
     * an ERROR whose status is ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one; a service holding no playlist also counts.
                boolean wasSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307573_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saving the loaded copy keeps the stored file in step with the repeat and
                    // shuffle modes just applied.
                    savePlaylist();
                    if (wasSamePlaylist) {
                        // Forces the new playlist onto the service even where syncServicePlaylist
                        // returned early, as long as the service was on the old playlist before.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio307573_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (wasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Progress is hidden even when the manager returned no playlist, so the spinner
                // cannot stay up after a failed expansion.
                hideRefreshProgress();
            } else if (!"com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Overridden Activity methods
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized activity title doubles as the analytics title.
        return getString(com.ellelor.mlbbnewheroringtones.R.string.Audio307573_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SOUNDBOARD_SOURCE_NAME;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which must contain the recycler, track_title, time_current
        // and contentAdLayout ids looked up elsewhere in this activity.
        setContentView(com.ellelor.mlbbnewheroringtones.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops playback when the user leaves the activity (for example with the home key), but not
     * during a configuration change and only while the service is playing.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    /**
     * Stops playback on pause only when the display rotation equals the one recorded in onCreate.
     * For example, a rotation from ROTATION_0 to ROTATION_90 skips the stop, while pressing home
     * keeps ROTATION_0 and stops playback. The scroll position is saved either way.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
        saveScrollPosition();
        // Reset after the checks above so a later pause or leave hint is treated as a normal one
        // again.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED stored status expands again,
     * a SAVED one reloads the file within 24 hours, and other statuses leave the list as it is.
     * The ad refresh happens in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307573_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    /**
     * -1 until onCreate reads the display rotation; onPause compares the current rotation against
     * it.
     */
    private int lastRotation = -1;

    /**
     * Binds the soundboard service with its START action unless a bind is already active or
     * requested, and registers each of the three receivers if it is not registered yet.
     * audioService becomes available only later, in playbackConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread on each start so a preference changed elsewhere takes effect when
        // the activity returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!playbackBound && !playbackStarted) {
            playbackStarted = true;
            Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The audio filter covers state, position, now-playing text, track and error
            // broadcasts; AudioServiceReceiver decides which of these to act on.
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
            // All five manager broadcasts are registered, including PLAYLIST_SAVED, which the
            // receiver does not act on.
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync task, unbinds playback, unregisters the three receivers, drops cached views
     * and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio307573_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also when only playbackStarted is set releases a bind whose connection has not
        // yet arrived; both flags are cleared so onStart binds again.
        if (playbackBound || playbackStarted) {
            unbindService(playbackConnection);
            playbackBound = false;
            playbackStarted = false;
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
        // Cleared so the next showStatus and any later seek-bar use look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    /**
     * Stops playback unless a configuration change is underway, cancels any running track-info
     * fetch and drops the pending item and service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(com.ellelor.mlbbnewheroringtones.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The support activity calls this when it is being destroyed for a configuration change, which
     * is how configChanging becomes true before onDestroy.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog state, the refresh flags and the status text for onCreate to restore. The
     * dialog scroll offset is read from its scroll view only while the track-info dialog is
     * showing; otherwise the last recorded scrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Only a non-null pending item is stored; its presence on restore makes onCreate
            // reload the playlist with age 0.
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastFailedHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            View scrollView = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, scrollY);
            }
        }
        outState.putString(TRACK_TITLE_KEY, trackTitle);
        outState.putString(TRACK_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_YEAR_KEY, trackYear);
        outState.putString(TRACK_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_DESCRIPTION_KEY, trackDescription);

        outState.putBoolean(START_PROGRESS_ON_READY_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Inflates the soundboard menu, keeps or removes the share and refresh items by their flags,
     * and records the refresh item for the progress helpers before handing the menu to the base
     * class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ellelor.mlbbnewheroringtones.R.menu.soundboard_list_options_menu, menu);

        // Display share action only if it is enabled.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(com.ellelor.mlbbnewheroringtones.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.ellelor.mlbbnewheroringtones.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ellelor.mlbbnewheroringtones.R.id.share);
        }

        // Display refresh for expansion only if that's appropriate.
        if (refreshNeeded) {
            // The refresh item is kept in refreshItem so showRefreshProgress and
            // hideRefreshProgress can change its action view later.
            refreshItem = menu.findItem(com.ellelor.mlbbnewheroringtones.R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // With refresh removed, refreshItem becomes null so later progress requests are only
            // recorded in progressPending.
            refreshItem = null;
            menu.removeItem(com.ellelor.mlbbnewheroringtones.R.id.refresh);
        }

        // Add other menu items returned by super method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The stored repeat mode selects which submenu item is checked; OFF and any mode not
        // listed in the switch leave the off item checked.
        int checkedId = com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_off;
        MenuItem repeatItem = menu.findItem(com.ellelor.mlbbnewheroringtones.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items this activity handles set handled; any item left unhandled, including the shuffle
     * items and the repeat items when no playlist exists, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case com.ellelor.mlbbnewheroringtones.R.id.goto_current_track:
                Toast.makeText(this, com.ellelor.mlbbnewheroringtones.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // the same row when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            // Repeat items change the mode only when a playlist exists; without one they fall
            // through to the base class.
            case com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.ellelor.mlbbnewheroringtones.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text comes from the active service's now-playing text unless it is empty or
            // equals the no_track string, with a remote item's uri appended. Without an active
            // service, it is the described current item of this playlist. If the text is still
            // empty, the app name is used.
            case com.ellelor.mlbbnewheroringtones.R.id.share:
                Intent intent;
                String shareText = "";
                AudioItem currentItem = null;

                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(com.ellelor.mlbbnewheroringtones.R.string.no_track))) {
                        shareText = getString(com.ellelor.mlbbnewheroringtones.R.string.listening_to, nowPlayingText);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        currentItem = playlist.getCurrentItem();
                        shareText = describeItem(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(com.ellelor.mlbbnewheroringtones.R.string.listening_to, ResourceHelper.getAppName(this, sourceId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                // The ACTION_SEND intent is started directly, so the system decides which
                // application or chooser handles the plain text.
                startActivity(intent);

                handled = true;

                break;
            case com.ellelor.mlbbnewheroringtones.R.id.stop:
                // Stop service.
                if (audioService != null) {
                    // Stop is sent to the service as an intent, matching the play and pause
                    // buttons, rather than as a direct method call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen closes, a granted permission continues the chain to the
        // storage check with the recorded request; otherwise the request is dropped. The result
        // always reaches the base class too.
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTING) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the pendingType values, so each case applies its own RingtoneManager
        // type to pendingIndex. Only the first grant result is examined, and the pending fields
        // are cleared afterwards whatever the outcome, including for codes passed to the base
        // class.
        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyToSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyToSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyToSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Layout-related details
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved dialog and refresh state, then obtains the playlist. If
        // the manager is not loading, an expandable playlist is loaded through the manager and any
        // other is built at once from the resource arrays. If it is loading, only the expandable
        // flags are recomputed on a fresh start and progress is shown while expanding. Volume
        // keys, ads and the starting rotation follow.
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.ellelor.mlbbnewheroringtones.R.string.Audio307573_activity_title);

        recyclerView = (RecyclerView) findViewById(com.ellelor.mlbbnewheroringtones.R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not change its own size, so it
        // can skip relayout of itself on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = ResourceHelper.getThemeColor(this);
        }

        boolean retainPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastFailedHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                // A track-info request that was still running makes the playlist load with age 0
                // further down.
                retainPlaylist = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
            scrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                showStatus(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_ON_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Reset so that opening the activity does not start playback until something sets the flag
        // again.
        autoPlayPending = false;

        if (!Audio307573_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_types,
                    com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Age 0 is used while a track-info dialog or request is being restored; otherwise
                // a saved playlist up to 24 hours old is accepted.
                loadPlaylist(showingTrackInfo || retainPlaylist ? 0 : PLAYLIST_MAX_AGE_MILLISECONDS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = PLAYLIST_ID;
                builder = builder.addTracks(this, com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_files,
                        com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_titles,
                        com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_descriptions,
                        com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The built playlist carries the same id, source and modes as the placeholder used
                // for expansion, so the two kinds are interchangeable for the service.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the saved instance state already restored these flags, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_types,
                        com.ellelor.mlbbnewheroringtones.R.array.Audio307573_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio307573_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.ellelor.mlbbnewheroringtones.R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // The rotation recorded here is the reference onPause uses to tell a rotation apart from
        // leaving the activity.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

    }

    /**
     * Transport buttons: play gives this playlist to the service and plays its current index, and
     * pause and stop are sent as service intents. Previous and next go to the service when it
     * holds this playlist; otherwise they only move the playlist's own selection and redraw the
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.ellelor.mlbbnewheroringtones.R.id.play) {
                // Start audio service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    // Without a playlist the index sent is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.ellelor.mlbbnewheroringtones.R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == com.ellelor.mlbbnewheroringtones.R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == com.ellelor.mlbbnewheroringtones.R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, com.ellelor.mlbbnewheroringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.ellelor.mlbbnewheroringtones.R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, com.ellelor.mlbbnewheroringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.ellelor.mlbbnewheroringtones.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(com.ellelor.mlbbnewheroringtones.R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(com.ellelor.mlbbnewheroringtones.R.string.audio_shuffle_is_off);
                }
            } else if (id == com.ellelor.mlbbnewheroringtones.R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // storing each new mode and showing its toast through setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(com.ellelor.mlbbnewheroringtones.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(com.ellelor.mlbbnewheroringtones.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(com.ellelor.mlbbnewheroringtones.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }

    }

    /**
     * Creates the managed dialogs. The track-info dialog keeps its inflated view in dialogView,
     * and OK or cancel clears showingTrackInfo. The waiting dialog is an indeterminate progress
     * dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID: {
                dialogView = LayoutInflater.from(this).inflate(com.ellelor.mlbbnewheroringtones.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            break;
            case WAITING_TO_START_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.ellelor.mlbbnewheroringtones.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch task exists; removeDialog then
                        // discards the dialog so the next showDialog creates a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(WAITING_TO_START_DIALOG_ID);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For the track-info dialog, each section (artist, album, year, status, description) shows
        // its heading, line and text only when its value is non-empty. For the waiting dialog,
        // this is where the detail fetch for pendingItem starts, so each showDialog of it triggers
        // a fetch.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && dialogView != null) {
                TextView titleTextView = (TextView)dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleTextView.setText(trackTitle);
                    } else {
                        titleTextView.setText(getString(com.ellelor.mlbbnewheroringtones.R.string.track_has_no_title));
                    }
                }

                View artistHeading = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.artist_heading);
                View artistLine = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.artist_line);
                TextView artistTextView = (TextView)dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.album_heading);
                View albumLine = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.album_line);
                TextView albumTextView = (TextView)dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.year_heading);
                View yearLine = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.year_line);
                TextView yearTextView = (TextView)dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.shoutcast_heading);
                View shoutcastLine = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.description_heading);
                View descriptionLine = dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.description_line);
                TextView descriptionTextView = (TextView)dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)dialogView.findViewById(com.ellelor.mlbbnewheroringtones.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; scrolling before layout would have no height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == WAITING_TO_START_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // When isNewFailure is false (a null uri, or a uri equal to lastFailedHtml),
                    // no fetch is made and the dialog shows the item with empty metadata.
                    if (isNewFailure(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onMetadataError(String page, int status) {
                                // Only a bad or missing status page records the page in
                                // lastFailedHtml; other error codes record nothing.
                                switch (status) {
                                    case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
                                    case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                        lastFailedHtml = page;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    // On success the waiting dialog is removed and the tag details fill artist,
                    // album and year; a null result leaves them empty, and the status section is
                    // always cleared for non-stream items.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo details) {
                            removeDialog(WAITING_TO_START_DIALOG_ID);
                            pendingItem = null;

                            trackTitle = item.title;

                            if (details != null) {
                                trackArtist = details.artist;
                                trackAlbum = details.album;
                                trackYear = details.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            scrollY = 0;

                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // If item is stored as an asset, use a different object
                    // than if it's retrieved from the web.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path: folder
                            // "sounds" with uri "a.mp3" opens "sounds/a.mp3".
                            if (assetFolder != null && !("".equals(assetFolder))) {
                                fromUri = assetFolder + "/" + fromUri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fromUri);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(WAITING_TO_START_DIALOG_ID);
                                        pendingItem = null;
                                        infoTask = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        scrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Assume item is stored as a remote resource.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(WAITING_TO_START_DIALOG_ID);
                            Toast.makeText(Audio307573.this, com.ellelor.mlbbnewheroringtones.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the row position, which onContextItemSelected reads back with
        // getItemId. The ringtone entry appears only on devices with phone service, and the other
        // entries depend on their enabled flags; an invalid position adds no items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(com.ellelor.mlbbnewheroringtones.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, com.ellelor.mlbbnewheroringtones.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, com.ellelor.mlbbnewheroringtones.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, com.ellelor.mlbbnewheroringtones.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, com.ellelor.mlbbnewheroringtones.R.string.audio_context_menu_share);
            }
            menu.add(SHOW_DETAILS_MENU_GROUP, position, 0, com.ellelor.mlbbnewheroringtones.R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The track index is the item id set in onCreateItemContextMenu; an id of -1, like any
        // unknown group, is passed to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem audioItem;
            result = true;
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    // Each sound type first needs the write-settings grant and then the storage
                    // permission; both paths lead to applyToSound with the recorded type and
                    // index.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_PERMISSION_FOR_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSION_FOR_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_PERMISSION_FOR_ALARM_SOUND, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSION_FOR_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        Intent intent = null;
                        // Sharing a row uses describeItem on that row, falling back to the app
                        // name when the description is empty, and shows a toast instead when no
                        // item or no playlist is available.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String message = describeItem(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(com.ellelor.mlbbnewheroringtones.R.string.listening_to, ResourceHelper.getAppName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                String message = getString(com.ellelor.mlbbnewheroringtones.R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(com.ellelor.mlbbnewheroringtones.R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case SHOW_DETAILS_MENU_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is recorded before showDialog, because onPrepareDialog for
                            // the waiting dialog reads pendingItem to decide what to fetch.
                            pendingItem = audioItem;
                            showDialog(WAITING_TO_START_DIALOG_ID);
                        }
                    }
                    break;
                case START_STREAMING_MENU_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are sent to the cache.
                        // The bound service is called directly; otherwise a DOWNLOAD intent starts
                        // the cache service. Here the autoplay extra is true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();

                        }
                    }
                    break;
                case START_DOWNLOADING_MENU_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        // Same as streaming, but the autoplay extra and the last downloadItem
                        // argument are false, so the file is only downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case PLAY_STREAM_MENU_GROUP:
                case PLAY_MENU_GROUP:
                        playTrack(trackIndex);
                        getEventKey();
                        getActivityTitleForAnalytics();

                    break;
                case PLAY_PAUSE_MENU_GROUP:
                    // Pause is sent only when the service holds this playlist and the row is its
                    // current index; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case STOP_MENU_GROUP:
                    boolean isCurrentPlaylist = audioService != null
                            && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentPlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case REPLAY_MENU_GROUP:
                    boolean needsUpdate = false;
                    // For the current row, both the player position and the cached progress are
                    // reset to 0; for another row only the cached progress is reset, and the list
                    // is redrawn when anything changed.
                    if (audioService != null && playlist != null) {
                        isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                String fromUri = playlist.getUri(trackIndex);
                                cacheService.setProgress(fromUri, 0);
                            }
                            needsUpdate = true;
                        } else if (cacheService != null) {
                            String fromUri = playlist.getUri(trackIndex);
                            cacheService.setProgress(fromUri, 0);
                            needsUpdate = true;
                        }
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case DELETE_FROM_CACHE_MENU_GROUP:
                    // Deleting uses the bound cache service when present, otherwise a DELETE
                    // intent to the cache service.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;

    // Brings the cache state of each playlist item in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before the task runs; the background and completion methods read all
         * state through it.
         */
        Audio307573 owner;

        /**
         * Walks every playlist item in the background. A saved flag is cleared when storage is
         * unavailable or the cached file is gone. With the playback service bound, queued
         * downloads are resumed when auto-download is on, stale playing or streaming states become
         * STOPPED, and the item the service is on gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the service's item, and the isCurrentPlaylist checks below keep
                    // any match from counting as current.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // Checking isCancelled on each pass lets onStop's cancel(true) end the scan at
                    // the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.saved && !(storageAvailable && owner.isCachedFileAvailable(uri))) {
                                    owner.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.cacheService.downloadItem(playlistItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the saved flags are checked, since no item
                    // can be playing.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (owner.cacheService.containsItem(uri) && owner.cacheService.getItem(uri).saved
                                    && !(storageAvailable && owner.isCachedFileAvailable(uri))) {
                                owner.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                changed = false;
            }
            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the scan and redraws the list only when the task was not
         * cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * shareVisible decides whether the share action stays in the options menu; the four enabled
     * flags below decide which context-menu entries are added and whether their selections are
     * acted on.
     */
    private boolean shareVisible = true;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
}
