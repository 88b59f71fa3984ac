/*
 * Lists a soundboard's tracks in a RecyclerView, plays them through a bound playback service, and
 * can set a track as ringtone, notification or alarm sound or share it. The playlist is built from
 * array resources or, when expandable, obtained from a playlist-manager service whose broadcasts
 * the inner receivers turn into list refreshes and service syncs. Playback commands go out as
 * service intents, and state comes back as broadcasts. Setting a sound passes through
 * write-settings and storage permission steps held in pendingPermissionType and pendingItemIndex.
 * Track details flow from a progress dialog (id 3) to a details dialog (id 2) backed by the
 * trackInfo fields.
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

public class Audio307577 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * -1 marks the theme as not yet resolved; onCreate fills it from ResourceHelper, and share
     * text falls back to that theme's label when no track text can be built.
     */
    int themeIndex = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;
    private CacheLoader cacheTask;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Pending permission request code (1 ringtone, 2 notification, 3 alarm) and the list position
     * it applies to; -1 in either means nothing is pending. Both are set before any dialog or
     * system prompt and cleared on every exit path, so a late result cannot apply to a stale item.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    private int unsetIntA = 0xdfffffff, unsetIntB = 0xdfffffff;

    /**
     * serviceBound changes only in the connection callbacks, while serviceStarted is set as soon
     * as a bind is requested, so onStart and playTrack do not issue a second bind while the first
     * is still pending; onStop clears both.
     */
    private boolean serviceBound = false, cacheBound, serviceStarted = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private View dialogView;
    int trackInfoScrollY;
    /**
     * Values shown by the details dialog (id 2). The fetch callbacks write them,
     * onSaveInstanceState saves them and onCreate restores them, so a recreated dialog shows the
     * same text; trackInfoScrollY keeps the description's scroll offset.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog (id 3) is up, and
     * saved as a parcelable so a recreated dialog 3 restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata request ended with code -3 or -1. It is written from
     * the metadata callback, hence volatile, and isNewErrorHtml compares against it so the same
     * stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * isConfigChanging is raised in onRetainCustomNonConfigurationInstance and tells onDestroy and
     * onUserLeaveHint not to stop playback during a recreation; playlistExpandable decides whether
     * the manager service is used at all.
     */
    private boolean pendingAutoPlay, isConfigChanging, playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posting to it moves callback work such as
     * dialog changes onto the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a pause that
     * comes with a rotation from other pauses.
     */
    private int lastRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator is requested before the menu item exists; onCreateOptionsMenu
     * then starts it once refreshMenuItem is known. needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the details dialog is on screen; its button and cancel listeners clear it, and it
     * is saved so onCreate knows to reload the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds share text for one item as title, then a parenthesised list of the non-empty artist,
     * album and year, then the uri for remote items. For example, title "Song", artist "A", no
     * album and year "2001" give "Song (A, 2001)"; with only album "B" it gives "Song (B)". An
     * item without a title falls back to its uri, and a null item to an empty string; a non-empty
     * result is wrapped in the listening_to string, while an empty one is returned as is.
     */
    private String describeItem(AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year =  audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis opens only when at least one of the three fields is present, so
                // a bare title never ends with "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear)
                                title += ", " + year;
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // Remote items always get their uri appended after a space, so a shared message
                // carries a link to the audio.
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
            } else {
                String filePath = audioItem.uri;
                if (filePath != null && filePath.length() > 0)
                    title = audioItem.uri;
                else
                    title = "";
            }
        } else {
            title = "";
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Storage step of setting a sound: stores the request, then either asks for
     * WRITE_EXTERNAL_STORAGE or, when it is already granted, performs the request at once. The
     * permission request code is the permission type itself, so onRequestPermissionsResult can map
     * it back: 1 to ringtone type 1, 2 to notification type 2, 3 to alarm type 4.
     */
    private void requestStorageThenSet(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog comes first and only its
            // positive button issues the real request; any other button or a cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter because the click
                                // arrives later; the field still holds the same value unless
                                // another request replaced it.
                                ActivityCompat.requestPermissions(Audio307577.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Permission already held: maps the request type to the sound type for setItemAsSound,
            // where 3 becomes 4 (alarm), then clears the pending pair because no callback will
            // follow.
            switch (permissionType) {
                case 1:
                    setItemAsSound(itemIndex, 1);
                    break;
                case 2:
                    setItemAsSound(itemIndex, 2);
                    break;
                case 3:
                    setItemAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON; maxAgeMillisecs bounds
     * how old the saved copy may be, and 86400000 ms is 24 × 60 × 60 × 1000, one day. The outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent playlistLoad = new Intent("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.action.LOAD", null, this, Audio307577_PlaylistManager.class);
        playlistLoad.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307577_playlist.json");
        playlistLoad.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistLoad);
    }

    /**
     * Last step of a stream-details fetch: clears the pending task and item, then, on the UI
     * thread, replaces the progress dialog with the details dialog filled from the stream
     * metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);  // Remove "Getting track info" dialog
                    // Metadata that is null or the shared empty instance means nothing was
                    // fetched, so only the item's title and description are shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds one line per figure, joined by the platform line separator:
                        // status, current and reported listeners, peak, max and bitrate. A
                        // streamStatus of 0 selects the offline label; any other value selects the
                        // online label.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so these are cleared to keep values
                    // from an earlier file track out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(audioItem.uri);
                }
            });
    }

    /**
     * Applies a repeat mode everywhere it is read: the bound service, the in-memory playlist and
     * the REPEAT_MODE preference that getRepeatMode reads back. commit writes synchronously, so a
     * following getRepeatMode, as in onPrepareOptionsMenu, sees the new value. A toast appears
     * only for a non-empty message, so menu choices pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message with the given click and cancel listeners; every caller's click listener
     * switches on the button id, treating BUTTON_POSITIVE as consent and any other button as
     * refusal.
     */
    private void showPermissionDialog(String message, Dialog.OnClickListener onClickListener, Dialog.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null uri other than the last one whose metadata fetch failed, so a stream
     * that just failed is not queried again.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Write-settings step of setting a sound, used when that grant is missing: after consent it
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult then continues with requestStorageThenSet using the stored pending pair.
     */
    private void requestWriteSettingsThenSet(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Keeps the text in statusText so it is saved and restored across recreation, and looks the
     * title view up lazily because onStop and playTrack drop the cached reference.
     */
    private void showStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Starts playback of one list row: moves the playlist cursor, hands the playlist to the
     * service and sends the play action with the index. The item is read through the adapter only
     * to check that the row exists, and nothing is sent without a bound service. If no binding
     * exists yet, the same intent is used to bind, so the connection callback can pick up the
     * service.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio307577.this, audioService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Dropped so that the next showStatusText looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist and a valid
     * index; it rejects live streams, and it rejects ringtone type 1 on devices without telephony.
     * Otherwise it passes the item, the playlist folder and the type to SetRingtoneService; each
     * failure shows its own long toast instead.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio307577.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification (2) and alarm (4) sounds are allowed on any device; only
                        // the ringtone needs a phone radio.
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio307577.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio307577.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio307577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio307577.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name for messages: 1 ringtone, 2 notification sound, 4
     * alarm sound. Any other value throws IllegalArgumentException, so callers must pass the
     * converted type, not the permission code 3.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the four parallel array resources
     * (files, titles, descriptions, types) and to save it afterwards. A playlist carrying the
     * current repeat and shuffle modes is registered with the manager first. The refresh indicator
     * spins until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent playlistExpand = new Intent("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307577_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio307577/playlist_790458_617121_307577";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio307577_PlaylistManager.setCurrentPlaylist(playlist);
        playlistExpand.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307577_track_files);
        playlistExpand.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307577_track_titles);
        playlistExpand.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307577_track_descriptions);
        playlistExpand.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307577_track_types);
        playlistExpand.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307577_playlist.json");
        playlistExpand.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpand);
        startRefreshIndicator();
    }

    /**
     * Shows the current playlist in the list, creating the adapter once and later only swapping
     * its playlist. It then scrolls to the row stored by saveListIndex and, if autoplay is
     * pending, starts row 0 when the service is stopped or is paused on a different playlist.
     * pendingAutoPlay is cleared only inside that branch, so a call made before the service is
     * bound leaves it for onServiceConnected.
     */
    private void bindPlaylistToList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307577));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the repeat mode stored by setRepeatMode, defaulting to OFF when none is stored;
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Starts from SEQUENTIAL and returns it; expandPlaylist, onCreate and the playlist receivers
     * stamp the result on each new playlist.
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
     * Stores the first fully visible row under "listIndex" in the activity's own preferences so
     * bindPlaylistToList can scroll back to it. findFirstCompletelyVisibleItemPosition gives -1
     * when no row is fully visible, as in an empty list, and that is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist isSameAs this one; the service receiver
     * and the prev and next buttons use it so they ignore or bypass a service playing another
     * list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write-settings grant comes with installation, so the runtime check
     * only runs on M and later.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Binding callback: stores the service, then reconciles playlists. An empty service gets this
     * screen's playlist; a service already holding the same playlist wins, and its instance
     * replaces the local one in the field and the adapter. A different non-empty playlist is left
     * alone. Pending autoplay then starts row 0.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // The same playlist means the service already tracks an index and state for
                    // it, so its instance is adopted rather than overwritten, and the list shows
                    // the service's current track.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reports whether the device can place calls. It assumes true when no TelephonyManager is
     * available and returns false only for PHONE_TYPE_NONE, as on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is forced into the toolbar with its icon when showShareAction is set and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and its reference is
     * stored for startRefreshIndicator; a start request made before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Menu commands. Ids not handled here, and the repeat items when there is no playlist, fall
     * through to the superclass through the final result check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Stores the scroll position first, because expanding replaces the playlist and
            // bindPlaylistToList restores that position afterwards.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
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
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            // Share text prefers what the service is playing: its now-playing text, unless that
            // equals the no_track placeholder, plus the uri for remote items. Without a current
            // track it describes the playlist's current item, and an empty result falls back to
            // the theme label, so the text is never empty.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeIndex));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Before the menu appears, checks the repeat submenu entry that matches the stored mode; an
     * unknown mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = subMenu.findItem(repeatModeId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Copies the service position into the seek bar and time label, and reposts itself every 1000
     * ms while the service is playing, so the loop ends on its own once playback stops. A position
     * of -1 resets the label to "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Turns playback-service broadcasts into UI updates, but only while isPlaylistActive, so
     * events from another list's playback leave this one alone. State changes redraw every row,
     * position changes move the seek bar and time, and errors become status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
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
     * Hands a newly loaded or expanded playlist to the service without losing its place. If the
     * service holds a playlist that is neither equal to the current one nor the same as the new
     * one, nothing changes. Otherwise the current index carries over: the service's own index if
     * it still points at the playing item, else the playing item's index in the new list, found by
     * item and then by uri. For example, a playing item at service index 3 that sits at 5 in the
     * new list becomes index 5.
     */
    private void syncServicePlaylist(Playlist filePlaylist) {
        if (audioService != null && filePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(filePlaylist)) {
                        return;
                    }
                    // Transfer position to the file playlist
                    int playlistPosition = servicePlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !filePlaylist.isValidIndex(playlistPosition) || !AudioItem.areSame(filePlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playlistPosition = filePlaylist.indexOf(serviceItem);
                            if (playlistPosition == -1) {
                                playlistPosition = filePlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (filePlaylist.isValidIndex(playlistPosition))
                        filePlaylist.setCurrentIndex(playlistPosition);
                }
                // The play state is copied after the index, so the new list resumes the service's
                // state; a service with no playlist skips this and just receives the new one.
                filePlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(filePlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Completes the manager service's asynchronous work. A loaded or expanded playlist replaces
     * the local one, takes the stored repeat and shuffle modes, is synced to the service and
     * rebound to the list; a loaded one is also saved back. A failed load triggers an expansion,
     * and the end of an expansion or an ERROR_EXPANDING status stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean followingServicePlaylist;
            if ("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it asks whether the
                // service was following the old playlist; if so, the service is handed the new one
                // too.
                followingServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist filePlaylist = Audio307577_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistToList();  // Refresh UI
                    savePlaylist();
                    if (followingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                followingServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist filePlaylist = Audio307577_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistToList();  // Refresh UI
                    if (followingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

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
     * Return from the write-settings screen (request 50): if the grant now holds and a request is
     * pending, continue with the storage step; otherwise forget the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStorageThenSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list and restores dialog and refresh state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded from its saved copy and arrives by
     * broadcast, while a fixed playlist is built straight from resources. If the manager is
     * already busy, its broadcast is awaited, and the indicator spins during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307577_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ResourceHelper.getThemeColor(this);
        }
        boolean hasSavedInstanceState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            // hasSavedInstanceState is true only when a dialog or a pending fetch must be
            // restored; it selects the zero max age for the load below, while a fresh start allows
            // a copy up to one day old.
            hasSavedInstanceState = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasSavedInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =  savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is off for this screen; bindPlaylistToList and onServiceConnected act on it
        // only when it is set.
        pendingAutoPlay = false;

        // Load the content
        if (!Audio307577_PlaylistManager.isLoading(this)) {
            // Whether the manager service is involved depends on the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307577_track_types, R.array.Audio307577_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !hasSavedInstanceState ? 86400000L : 0);  // One day
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio307577/playlist_790458_617121_307577";
                expander = expander.addTracks(this, R.array.Audio307577_track_files, R.array.Audio307577_track_titles, R.array.Audio307577_track_descriptions, R.array.Audio307577_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio307577.this.getClass().getName();
                // A fixed playlist is built synchronously and bound at once, so no broadcast is
                // awaited.
                playlist = expander.build();
                bindPlaylistToList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307577_track_types, R.array.Audio307577_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio307577_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Stops playback when the activity is really finishing, but not during a recreation for a
     * configuration change, which isConfigChanging marks. A running track-info task is cancelled
     * so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null) {
            if (!isConfigChanging && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Stops playback when the screen pauses with the same rotation captured in onCreate, so a
     * pause that comes with a rotation keeps playing. The scroll position is saved on every pause.
     * isConfigChanging is reset here, and only onRetainCustomNonConfigurationInstance raises it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
                if (display != null) {
                    int currentRotation = display.getRotation();
                    if (lastRotation == currentRotation)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListIndex();
        isConfigChanging = false;
    }

    /**
     * Fills the two track dialogs each time they are shown. For id 2, each section (artist, album,
     * year, stream figures, description) has a heading, a divider and a text, shown only when its
     * value is non-empty. For id 3, showing the progress dialog starts the fetch, which ends by
     * removing dialog 3 and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // dialogView exists only after onCreateDialog(2) has run; without it nothing is
            // filled.
            if (showingTrackInfo && dialogView != null) {
                TextView txtView = (TextView) dialogView.findViewById(R.id.title_text);
                if (txtView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txtView.setText(trackInfoTitle);
                    } else {
                        txtView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = dialogView.findViewById(R.id.artist_heading);
                View line = dialogView.findViewById(R.id.artist_line);
                TextView text = (TextView) dialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = dialogView.findViewById(R.id.album_heading);
                line = dialogView.findViewById(R.id.album_line);
                text = (TextView) dialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = dialogView.findViewById(R.id.year_heading);
                line = dialogView.findViewById(R.id.year_line);
                text = (TextView) dialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = dialogView.findViewById(R.id.shoutcast_heading);
                line = dialogView.findViewById(R.id.shoutcast_line);
                text = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = dialogView.findViewById(R.id.description_heading);
                line = dialogView.findViewById(R.id.description_line);
                text = (TextView) dialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out and the offset refers to the full description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                // A live stream gets stream metadata unless its uri failed last time, in which
                // case the dialog opens with title and description only.
                if (audioItem.type.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {

                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onMetadataError(String html, int errorCode) {
                                // Codes -3 and -1 record the uri in lastBadHtml, so the next
                                // request for this stream skips the network.
                                switch (errorCode) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                            }

                        });
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // File tracks read artist, album and year through a TrackInfoTask. The shared
                    // callback swaps the progress dialog for the details dialog with whatever tags
                    // were found, and blanks them when trackInfo is null.
                    pendingTrackItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);  // Remove "Getting track info" dialog
                            pendingTrackItem = null;
                            trackInfoTitle = audioItem.title;
                            if (trackInfo != null) {
                                trackInfoArtist =  trackInfo.artist;
                                trackInfoAlbum =  trackInfo.album;
                                trackInfoYear =  trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }

                    };
                    // Bundled assets are opened relative to the playlist folder: folder "clips"
                    // and uri "a.mp3" give "clips/a.mp3", and a null or empty folder uses the uri
                    // alone.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetUri = audioItem.uri;
                            String dataSource;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                dataSource = baseFolder + "/" + assetUri;
                            } else {
                                dataSource = assetUri;
                            }
                            // openFd throws IOException for an asset that cannot be opened; that
                            // case is handled just below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(dataSource)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the details dialog is still shown,
                            // posted to the UI thread, with the title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);  // Remove "Getting track info" dialog
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    } else {  // Online audio file
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, such as a dialog 3 restored without one, the progress
                // dialog is removed and the user is told the details are unavailable.
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);  // Remove "Getting track info" dialog
                            Toast.makeText(Audio307577.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    /**
     * Builds each dialog once per id. Dialog 2 inflates the details layout into dialogView, which
     * onPrepareDialog and onSaveInstanceState reach into; both its button and its cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch and removes the dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new Dialog.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Coming back from stop, an expandable playlist is refreshed according to the manager's stored
     * status: re-expanded if it was last EXPANDED, or reloaded with a one-day limit if it was
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);  // One day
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

    /**
     * Runs only when the activity is recreated for a configuration change, so the flag tells
     * onDestroy and onUserLeaveHint to keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate reads back. The scroll offset is taken from
     * the live dialog only while it is showing; otherwise the key is not written and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            View scrollView = dialogView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to SoundboardService once, and registers the three receivers
     * only if they are not yet registered; onStop undoes each one and nulls its field, so start
     * and stop stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceStarted blocks a second bind while one is in flight; the START action and
        // PLAYER_TYPE 1 travel with the bind intent.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, Audio307577.this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * sync task, unbinds, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio307577_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing serviceStarted along with serviceBound lets the next onStart bind again.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * -1 counts as no colour and leaves the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1)
            toolbarColor = backgroundColor;
    }

    /**
     * Leaving through Home or a similar user action stops playback, except during a configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!isConfigChanging && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }        
        }
    }

    /**
     * The indicator needs the refresh menu item; if the menu is not built yet, the request is
     * remembered in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a stop that arrives before the menu exists cancels a
     * pending start.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Registers the current playlist with the manager and asks it to write
     * Audio307577_playlist.json, the file loadPlaylistWithMaxAge reads; completion comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistSave = new Intent("com.ellelor.mlbbnewheroringtones.Audio307577.PlaylistManager.action.SAVE", null, Audio307577.this, Audio307577_PlaylistManager.class);
        playlistSave.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307577_playlist.json");
        Audio307577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSave);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id carries the row position and the group id carries the action (1 ringtone, 2
     * notification, 3 alarm, 4 share), so onContextItemSelected can decode both. The ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Dispatches a context action by group id, with the row position as item id. Groups 1 to 3
     * start the permission chain, taking the write-settings step first when that grant is missing;
     * other groups share, fetch details, download, cancel or delete cached copies, or control
     * playback of that row. An item id of -1 and unknown groups go to the superclass, and every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio307577.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio307577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }                           
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Details: stores the item and opens the progress dialog, whose onPrepareDialog
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);  // Getting track info dialog
                        }
                    }
                    break;
                // Downloads a downloadable non-stream item, directly through the bound cache
                // service or, when it is unbound, by an intent to AudioCacheService; 11 asks for
                // autoplay after the download and 12 does not.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true);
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
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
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
                // Pause (16) and stop (17) act only if this row is the current item of this
                // playlist inside the service, so they cannot interrupt another track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isLoadedInPlayer = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isLoadedInPlayer) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isLoadedInPlayer = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isLoadedInPlayer) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets a row: when it is the service's current item the player is reset too, and
                // in either case the cache progress for its key returns to 0 if a cache service is
                // bound; the list is redrawn only if one of these ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isLoadedInPlayer = false;
                        boolean hadCacheItem = false;
                        isLoadedInPlayer = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isLoadedInPlayer) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            hadCacheItem = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            hadCacheItem = true;
                        }
                        if (hadCacheItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Transport buttons. Play hands the playlist to the service with its current index, or 0 when
     * there is no playlist. Prev and next go through the service when it is playing this playlist
     * and otherwise move only the local cursor and redraw the list. The repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio307577.this, audioService.getClass());
                    audioIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio307577.this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio307577.this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio307577.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio307577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio307577.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio307577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * One Toast is created and reused, so rapid repeat toggles replace its text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (toast == null)
            toast = Toast.makeText(Audio307577.this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Result of the storage request, whose code is the permission type: 1 and 2 keep their number
     * as the sound type and 3 becomes alarm type 4. A denial does nothing, and the pending pair is
     * cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Each run flips the time label between visible and invisible, so two runs make one blink.
     */
    private final Runnable blinkRunnable = new Runnable() {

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

    };

    private BlinkTimer blinkController = new BlinkTimer(blinkRunnable);

    /**
     * Cache-service binding: on connect the service switches to this screen's cache file; on
     * disconnect the bound flag and cacheTask are cleared.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio307577_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTask = null;
        }

    };

    /**
     * Background pass that brings cache entries in line with the playlist and the player,
     * returning whether any entry changed; onPostExecute then redraws the list unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio307577 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // For each item with a cache entry: a pruned entry gets setPruned(uri, false)
                // unless auto-prune is on and the cached file still exists; a QUEUED entry is
                // downloaded when auto-download is on; and a PLAYING or STREAMING entry that is
                // not the item playing from this list is set to STOPPED.
                boolean autoPruneMedia = CachePreferences.isStorageAvailable();
                boolean autoDownloadMedia = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playingCurrentList) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist, each item's isSame check
                        // compares against AudioItem.empty() instead of a playing item.
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item, so a cancel from onStop ends the loop early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean purgeItem = true;
                                    if (autoPruneMedia) {
                                        boolean keepForever = false;
                                        if (activity.audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(uri));
                                                if (file.exists())
                                                    keepForever = true;
                                            }
                                        }
                                        purgeItem = !keepForever;
                                    }
                                    if (purgeItem) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadMedia && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {                        
                                        activity.audioCacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingCurrentList || !isSameItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The item playing from this list takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED when paused; any other
                            // player state leaves the entry as it was.
                            if (playingCurrentList && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the pruned-flag pass runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean purgeItem = true;
                                    if (autoPruneMedia) {
                                        boolean keepForever = false;
                                        if (activity.audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(uri));
                                                if (file.exists())
                                                    keepForever = true;
                                            }
                                        }
                                        purgeItem = !keepForever;
                                    }
                                    if (purgeItem) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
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
            }
            // Boxed for the untyped AsyncTask result and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean changed = ((Boolean) result).booleanValue();
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
