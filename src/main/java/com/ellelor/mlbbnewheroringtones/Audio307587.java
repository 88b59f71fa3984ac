/*
 * Shows a soundboard screen that lists audio tracks in a RecyclerView, plays them through a bound
 * audio service and offers per-track actions such as setting a ringtone, notification or alarm
 * sound, sharing and showing track details. The playlist comes either straight from resource
 * arrays or from a playlist manager service that loads, expands and saves it as JSON and answers
 * through broadcasts. onStart binds the audio service and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so everything that reaches the service runs between those
 * two calls. Setting a sound passes through a write-settings check, then a storage permission
 * check, then a start of the ringtone service, with the request code and row index held in fields
 * across the dialogs. Track details use two managed dialogs: a progress dialog whose preparation
 * starts a fetch task, and a detail dialog filled from trackInfo fields that survive recreation
 * through the saved instance state.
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
 * Activity behind one soundboard screen. It is the click, row-click and row-context-menu listener
 * for its own views and list adapter, so all user input arrives in the callbacks below.
 */
public class Audio307587
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Request code for the system "modify system settings" screen; onActivityResult matches it to
     * resume a pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist row index, kept
     * while permission dialogs are open; -1 in either means nothing is pending. Every outcome path
     * (grant, denial, cancel, completion) resets both to -1.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reported as the analytics activity type and lower-cased into the event name, giving
     * "soundboard_event".
     */
    private static final String AUDIO_DESCRIPTOR = "Soundboard";

    /**
     * Sent as the PLAYER_TYPE extra when playing and when binding; its value 1 is the same number
     * written straight into audioService.playerType elsewhere.
     */
    private static final int PLAYER_TYPE_LOCAL = 1;

    /**
     * Managed dialog ids: the detail dialog shows the collected track info, the info dialog is the
     * indeterminate progress shown while that info is fetched.
     */
    private static final int TRACK_DETAIL_DIALOG = 2;
    private static final int TRACK_INFO_DIALOG = 3;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receivers are created and registered in onStart and unregistered and set back to null in
     * onStop; a null field means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    private int defaultMarkerW = -536870913;
    private int defaultMarkerX = -536870913;
    /**
     * audioBound is set only by the connection callback, while serviceStarted is set as soon as
     * bindService is requested, so onStop can unbind even when the connection has not yet arrived.
     */
    private boolean audioBound = false;
    private boolean serviceStarted = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect, takes the service from the ServiceBinder and reconciles playlists: an empty
     * service receives this screen's playlist, while a service holding a matching playlist has its
     * instance adopted here so both sides share one object.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            audioBound = true;
            // Nothing is reconciled before a playlist exists; the playlist broadcasts call
            // syncPlaylist later for that case.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // playerType 1 equals PLAYER_TYPE_LOCAL; auto play is turned off so handing
                    // over the playlist does not start playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // A service playing some other playlist is left untouched here; only a
                    // matching one is shared.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The adapter is pointed at the service's instance too, so the highlighted
                        // row follows the service's current index.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh waits for the service; once it is bound the first track is
                // started and the flag is cleared so it runs once.
                if (needsRefresh)
                {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            audioBound = false;
        }
    };

    /**
     * On connect, takes the cache service from its binder and switches it to this screen's own
     * cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio307587_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping cacheLoader on disconnect keeps it from being used with a service that is
            // gone.
            cacheLoader = null;
        }
    };

    /**
     * Whether the track arrays need expansion by the playlist manager; it decides whether onCreate
     * loads, onStop saves and onRestart reloads, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause; while set, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    private int toolbarColor;
    /**
     * Last error text shown in the track title view; saved and reapplied when the activity is
     * recreated.
     */
    private String statusText;
    /**
     * Contents of the detail dialog: written by applyTrackInfo or a fetch callback, read by
     * onPrepareDialog and written to the saved state, so an open dialog reappears after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context-menu choice until a result
     * arrives, and saved so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingItem;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * Gate the matching context-menu entries; the handlers check the same flags again.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;

    private boolean shareEnabled = true;

    /**
     * -1 means the theme color has not been read; onCreate fills it, and it selects the app name
     * used in share text.
     */
    int colorScheme = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private CacheLoader cacheLoader;
    private TextView trackTitleView;

    /**
     * Uri of the last live stream whose metadata fetch ended with error -1 or -3; isNewHtml
     * compares against it so that stream is not fetched again, and it survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * Fetch task currently running for the info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Builds the share text, wrapped by R.string.listening_to. With artist "A", album "B" and no
     * year it reads "Title (A, B)", followed by the URI if hasShareableUri(). With no title, the
     * URI alone is used; a null item or an empty name gives an empty string, not wrapped.
     */
    private String describeItem(AudioItem item)
    {
        String trackName;
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() == 0)
            {
                // An item without a title falls back to its uri, and an item with neither yields
                // an empty string.
                title = item.uri;
                if (title == null || title.length() == 0)
                    title = "";
                else
                    title = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the present fields are joined with ", ": no artist, album "B" and year
                // "2001" gives "Title (B, 2001)"; year alone gives "Title (2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // For remote items the uri is appended after a space so the shared text points at
                // the stream.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            trackName = title;
        }
        else
            trackName = "";
        // An empty name is returned as-is so callers can detect it and substitute their own
        // fallback text.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Records the request so it survives the permission dialogs, then either starts the assignment
     * at once when storage write access is already granted or asks for it. Request codes 1, 2 and
     * 3 map to ringtone, notification and alarm sound both here and in onRequestPermissionsResult.
     */
    private void setItemWithPermission(int requestCode, final int index)
    {
        pendingRequest = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android reports that a rationale should be shown, the user first sees a confirm
            // dialog; only OK goes on to the system request, and cancel or back clear the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code passed to the system is pendingRequest, which
                                        // onRequestPermissionsResult switches on while reading the
                                        // row from pendingIndex.
                                        ActivityCompat.requestPermissions(Audio307587.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else
        {
            // Codes outside 1 to 3 do nothing here but still clear the pending state below.
            switch (requestCode)
            {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct start so a later permission callback cannot repeat the
            // assignment.
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; onCreate and onRestart pass 86400000 (24 hours), or 0 when a track info dialog
     * must be restored. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.action.LOAD", null, this, Audio307587_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylistState, so load, expand and
        // save all work on one file.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307587_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the detail fields for an item, using live stream metadata when it is available.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // The comparison with StreamMetadata.empty() is by reference, so only that exact instance,
        // or null, counts as having no metadata.
        if (metadata == null || metadata == StreamMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            // With metadata the title reads "item title", a blank line, then the stream's song
            // title, each line break taken from the platform's line.separator property.
            String lineSeparator = System.getProperty("line.separator");
            String streamTitle = metadata.getSongTitle();
            if (streamTitle.length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are cleared so onPrepareDialog hides those rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a fetched result: clears the task and pending item, then posts the dialog switch
     * through the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        // The handler was created on the main thread with the activity, so the posted work runs on
        // the UI thread even when the callback comes from elsewhere.
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed so it is rebuilt, and
                    // its fetch started again, the next time it is shown.
                    removeDialog(TRACK_INFO_DIALOG);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_DETAIL_DIALOG);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores it, so getRepeatMode
     * returns it on later calls.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // This preference file is the one getRepeatMode reads; commit writes it synchronously
        // before the toast.
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null and the repeat indicator passes text, so only the indicator
        // shows a toast.
        if (message != null && message.length() > 0)
            showToastMessage(message, Toast.LENGTH_SHORT);
    }

    /**
     * Reuses one Toast, so quick repeated messages replace each other instead of queueing.
     */
    private void showToastMessage(String message, int duration)
    {
        // The duration is fixed when the toast is first made; later calls only change the text.
        if (toast == null)
            toast = Toast.makeText(this, "", duration);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only while the cache service is bound and a file exists at the path it gives for the
     * uri.
     */
    private boolean isCachedFile(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the last one whose metadata fetch failed.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains the need, then on OK opens the system screen where the user grants this app the
     * right to change system settings. onActivityResult, matched by REQUEST_WRITE_SETTINGS_CODE,
     * rechecks the grant and continues into setItemWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index)
    {
        pendingRequest = requestCode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: data uri takes the user straight to this app's
                                // entry rather than to a list of all apps.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's play
     * position on the same track. If the service has no playlist, the new one is simply handed
     * over.
     */
    private void syncPlaylist(Playlist updatedPlaylist)
    {
        if (audioService != null && updatedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Reconciliation runs only when the service holds something other than this
                // screen's current playlist.
                if (!servicePlaylist.matches((Object)playlist))
                {
                    // A service playing an unrelated playlist keeps it; the new playlist is not
                    // forced on it.
                    if (!servicePlaylist.isSameAs(updatedPlaylist))
                        return;
                    int servicePlayIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it is valid in the new list and
                    // points at the same item the service is playing; otherwise the item is looked
                    // up by identity, then by uri. Example: the service is on index 3, but after
                    // an insertion its track sits at 5 in the new list, so indexOf returns 5.
                    if (servicePlayIndex == -1 || !updatedPlaylist.isValidIndex(servicePlayIndex) || !AudioItem.areSame(updatedPlaylist.getItem(servicePlayIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            servicePlayIndex = updatedPlaylist.indexOf(item);
                            if (servicePlayIndex == -1)
                                servicePlayIndex = updatedPlaylist.indexOfUri(item.uri);
                        }
                        else
                            servicePlayIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it is.
                    if (updatedPlaylist.isValidIndex(servicePlayIndex))
                        updatedPlaylist.setCurrentIndex(servicePlayIndex);
                }
                // Copying the playback state lets the new list show the same playing or paused
                // state.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for the saved state and shows it in the title view, which is looked up
     * lazily and cached.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        // The cached view is dropped in playTrack and onStop, so it is found again after the
        // layout may have changed.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Marks the row as current and, when the service is connected and the adapter has an item at
     * that index, asks the service to play it by index. With no connected service only the index
     * changes.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);
        // The item comes from the adapter, so the index must be a position in the adapter's list.
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play action and class come from the service itself, so the intent reaches the
            // running service.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio307587.this, audioService.getClass());
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            trackTitleView = null;
            // Binds with the same intent when the connection is not up yet, and marks the bind as
            // requested for onStop.
            if (!audioBound)
            {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has a phone; each failure
     * shows a long toast. Otherwise it hands the item, the playlist folder and the sound type to
     * the ringtone service.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Devices reporting no phone type cannot take a ringtone, but notification
                        // and alarm sounds still go ahead.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into the label used in toast messages.
     */
    private String typeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types used by the menu are valid; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Lower-cases the descriptor: "Soundboard" becomes "soundboard_event".
     */
    private static String getEventName()
    {
        return AUDIO_DESCRIPTOR.toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist shell as the manager's current playlist, then asks the manager
     * to expand it from the four track resource arrays and save the result. The spinner stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307587_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio307587/playlist_790458_617121_307587";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before the intent is sent; the shell carries the id, manual source, current shuffle
        // and repeat modes, and the owning class name.
        Audio307587_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307587_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307587_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307587_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307587_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307587_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, which is why the
        // EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and, when a
     * refresh is pending, may start the first track.
     */
    private void refreshList()
    {
        if (recycler != null)
        {
            // The adapter is created once; later calls only swap its playlist, so the adapter
            // keeps its listeners.
            if (recycler.getAdapter() == null)
                recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307587));
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // The row saved by saveListIndex in this activity's own preferences, 0 when none was
            // saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int currentPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(currentPosition);
            }
            if (needsRefresh && playlist != null && audioService != null)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !same): a stopped service always
                // restarts at track 0, a paused one only when it was on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads the stored mode name written by setRepeatMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Each tick shows or hides the time view and then flips titleVisible, so the view alternates
     * between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (titleVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it; prev, next and the service receiver use this to decide between driving the
     * service and changing the list locally.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean titleVisible = false;

    /**
     * Before Android 6.0 (API 23) no grant is needed to change system settings, so this is true
     * there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; false only when it reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null)
            hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Shows a progress view in place of the refresh icon, or records the request until
     * onCreateOptionsMenu finds the menu item.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the pending flag too, so a menu built later does not bring the spinner back.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Publishes the current playlist to the manager, then asks it to write the JSON file; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.action.SAVE", null, Audio307587.this, Audio307587_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307587_playlist.json");
        Audio307587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that brings each playlist entry's cache record in line with storage and the
     * player, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every field the task touches is read through this reference.
         */
        Audio307587 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean keepDownloaded = CachePreferences.isStorageAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean setCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, setCurrentPlaylist is false, so
                    // none of the status updates for the current item below apply.
                    AudioItem current = setCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked between entries, so onStop's cancel stops the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            // Entries absent from the cache only get the status update for the
                            // current item below.
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                // A saved flag is cleared when keeping downloads is off or the
                                // file no longer exists on disk.
                                if (cached.saved && (!keepDownloaded || !activity.isCachedFile(uri)))
                                {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued entries download only with auto download on, and never
                                // for live streams or items that are not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!setCurrentPlaylist || !isCurrentItem))
                                {
                                    // A record still marked playing or streaming that is no longer
                                    // the service's current item is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; any other state leaves
                            // its status as it is.
                            if (setCurrentPlaylist && isCurrentItem)
                                if (activity.audioService.isPlaying())
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                        }
                    }
                }
                else
                {
                    // With no service connected only the saved flags are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).saved &&
                                    (!keepDownloaded || !activity.isCachedFile(uri)))
                            {
                                activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
                changed = false;
            }
            // The flag is boxed for the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or one whose list is gone redraws nothing.
            if (!isCancelled() && changed && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded in onCreate; onPause stops playback only when the rotation is
     * unchanged, so pausing for a rotation keeps the sound playing.
     */
    private int lastRotation = -1;

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles playlist manager replies: loaded or expanded playlists replace the screen's
     * playlist, and a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Loaded, saved, expanded and error replies are handled here; a PLAYLIST_NOT_LOADED
            // reply calls expandPlaylist, which rebuilds the list from the resource arrays.
            if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or is playing the one now being replaced.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's current playlist is the result; a null result leaves everything as
                // it was.
                Playlist newPlaylist = Audio307587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field is already the new list, so syncPlaylist compares the
                    // service against it.
                    syncPlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back right away so the stored file matches what
                    // is shown.
                    savePlaylistState();
                    // A service that was on the old list moves to the new one so it keeps playing
                    // from the screen's list.
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else
            if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except that expansion already saved the playlist, and the
                // spinner is hidden at the end.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio307587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Hidden even when no playlist came back, so the spinner cannot stay forever.
                hideRefreshAction();
            }
            else
            if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name; valueOf throws for any name PlaylistStatus
                // lacks.
                String statusText = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // Only an expansion error hides the spinner; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors playback broadcasts in the UI, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped so they do not touch this list.
            if (isPlayingPlaylist())
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
                    // A state change redraws every row so play and pause marks follow the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action))
                    {
                        if (seekBar != null)
                        {
                            // Position changes move the seek bar and time text only when a seek
                            // bar is set.
                            int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setTimeText(TimeFormatter.format(seekPosition));
                        }
                    }
                    else
                        if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                        }
                        else
                            if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action))
                            {
                            }
                            else
                                if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action))
                                {
                                    // Error messages replace the track title text and are kept for
                                    // recreation.
                                    String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                                    if (errorMessage != null)
                                        setStatusText(errorMessage);
                                }
        }
    }

    /**
     * Created during activity construction on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service's position into the seek bar and time text, rescheduling itself every 1000
     * ms through the seek bar while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known; the time shows "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // Stops rescheduling once playback stops, so the polling does not run forever.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio307587_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return AUDIO_DESCRIPTOR;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the system write-settings screen, continues a pending assignment only if
        // the grant was actually given.
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE)
        {
            if (canWriteSettings())
            {
                // Row 0 is valid; only -1 marks a missing request or index.
                if (pendingRequest != -1 && pendingIndex != -1)
                    setItemWithPermission(pendingRequest, pendingIndex);
            }
            else
            {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id; play, pause and stop go to the service only while
     * it is connected.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the screen's playlist to the service and starts its current index, or 0
            // when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio307587.this, audioService.getClass());
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio307587.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio307587.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next drive the service when it plays this list; otherwise they only
                // move the list's current index and redraw it.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio307587.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio307587.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newShuffleMode;
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
     * Starts the tapped row; negative positions such as NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Despite its name, resourceId is the row index: it becomes each entry's item id while the
     * group id picks the action, and onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int resourceId)
    {
        if (playlist != null && playlist.isValidIndex(resourceId))
        {
            AudioItem item = playlist.getItem(resourceId);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only on devices with a phone, matching the check in
            // startSetRingtone.
            if (ringtoneMenu && hasPhone())
                menu.add(1, resourceId, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenu)
                menu.add(2, resourceId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenu)
                menu.add(3, resourceId, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenu)
                menu.add(4, resourceId, 0, R.string.audio_context_menu_share);
            // Track info is always offered for a valid row.
            menu.add(6, resourceId, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Runs the chosen row action; the item id carries the row index and the group id carries the
     * action number.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success;
        // NO_POSITION means no row was recorded, so the event goes to the superclass.
        final int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION)
        {
            success = true;
            // Groups 1 to 3 set a sound: without the write-settings grant the user is first sent
            // to the system screen, otherwise the storage permission step runs.
            switch (item.getGroupId())
            {
                case 1:
                    if (Audio307587.this.ringtoneMenu)
                        if (canWriteSettings())
                            setItemWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    break;
                case 2:
                    if (Audio307587.this.notificationMenu)
                        if (canWriteSettings())
                            setItemWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    break;
                case 3:
                    if (Audio307587.this.alarmMenu)
                        if (canWriteSettings())
                            setItemWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    break;
                // Shares the row's description as plain text, or the app name when describeItem
                // returns nothing.
                case 4:
                    if (shareMenu)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String message = describeItem(audioItem);
                                // describeItem returns an empty string for an item without text, and
                                // then the app name is shared instead.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ResourceHelper.getAppName(this, colorScheme));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Only marks the pending item and shows the progress dialog; onPrepareDialog then
                // starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Downloads with autoplay: through the bound cache service if present, otherwise
                // via a DOWNLOAD intent to the cache service with AUTOPLAY set to true.
                case 11:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Live streams and items that are not downloadable are skipped.
                            if (cacheService != null)
                                cacheService.downloadItem(audioItem.uri, false, true);
                            else
                            {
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
                // Same as group 11 but without autoplay.
                case 12:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            if (cacheService != null)
                                cacheService.downloadItem(audioItem.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Groups 14 and 15 both play the row.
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
                // Pause and stop act only when the service is playing this list and the row is its
                // current track.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Checks the row against the list's current index, so other rows are
                        // ignored.
                        boolean playingPlaylist = isPlayingPlaylist() && playlist.isCurrentIndex(index);
                        if (playingPlaylist)
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean playingPlaylist = isPlayingPlaylist() && playlist.isCurrentIndex(index);
                        if (playingPlaylist)
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets saved progress to 0, both in the player when the row is playing and in
                // the cache record, then redraws if anything was reset.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean setProgress = false;
                        boolean playingPlaylist = isPlayingPlaylist() && playlist.isCurrentIndex(index);
                        if (playingPlaylist)
                        {
                            setProgress = true;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // Only the row the service is playing has its player position reset.
                            audioService.resetPosition();
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            setProgress = true;
                        }
                        if (setProgress)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // the service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            if (cacheService != null)
                                cacheService.deleteItem(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                    }
                    break;
                // Unknown groups go to the superclass, which decides the return value.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            success = super.onContextItemSelected(item);
        return success;
    }

    /**
     * Sets up the list, restores dialog and status state, then gets a playlist: an expandable one
     * is requested from the manager, a plain one is built directly from resources, and an already
     * running manager load is left to finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307587_activity_title);
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip some
        // layout passes.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The theme color is read only once.
        if (colorScheme == -1)
            colorScheme = ResourceHelper.getThemeColor(this);

        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match those written there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open detail dialog means track info must come back after
            // recreation.
            needTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A new activity never starts a refresh on its own.
        needsRefresh = false;
        if (!Audio307587_PlaylistManager.isLoading(this))
        {
            // The track types and files arrays decide whether the manager must expand the
            // playlist.
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio307587_track_types, R.array.Audio307587_track_files));
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when track info is being restored.
                requestPlaylistLoad(showingTrackInfo || needTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // A plain playlist is built here from the four resource arrays and shown without
                // the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio307587/playlist_790458_617121_307587";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio307587_track_files, R.array.Audio307587_track_titles,
                        R.array.Audio307587_track_descriptions, R.array.Audio307587_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; after recreation the saved values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio307587_track_types, R.array.Audio307587_track_files);
            }
            // While the manager expands, the spinner shows until the expanded broadcast arrives.
            if (Audio307587_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Baseline for the rotation check in onPause.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Builds the two managed dialogs; the Activity keeps each instance until removeDialog is
     * called.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The progress dialog cannot be closed except by cancelling it, which stops the fetch.
            case TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running fetch is cancelled; removing the dialog makes the next
                        // show rebuild it.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            case TRACK_DETAIL_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder
                        builder = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info);
                dialog = builder.setView(trackInfoView).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or by cancel clears the flag so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action with its icon, and keeps the refresh item
     * only when needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Share is enabled, so its item is always shown as an action.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is applied now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Stops playback unless the activity is being recreated, cancels any fetch and drops the
     * service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // During a configuration change retainingInstance is set, so playback continues.
        if (audioService != null && !retainingInstance)
            if (audioService.isPlaying())
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles option items; returning false for an item lets the superclass handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.share:
                String message = "";
                // With an active service the share text is the now-playing text, unless it is the
                // "no track" string, then a space and the uri for remote items.
                if (audioService != null && audioService.isActive())
                {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 &&
                            !description.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, description);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else
                {
                    // Without an active service the playlist's current item is described, if one
                    // is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        message = describeItem(playlist.getCurrentItem());
                }
                // The app name is the fallback when no text was found.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ResourceHelper.getAppName(this, colorScheme));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            // Repeat options need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            // Shuffle options are left to the superclass.
            case R.id.shuffle_mode_off:
                result = false;
                break;
            case R.id.shuffle_mode_on:
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, then expands the playlist again.
            case R.id.refresh:
                {
                    saveListIndex();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the screen is paused without a rotation change, saves the list position
     * and clears retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (audioService != null)
            if (audioService.isPlaying())
            {
                Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    int rotation = display.getRotation();
                    // An unchanged rotation means the pause is not from turning the device.
                    if (lastRotation == rotation)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        // Runs for every pause, playing or not.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Called by the Activity before each showing of a managed dialog: the detail dialog is filled
     * from the trackInfo fields, and showing the progress dialog starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_DETAIL_DIALOG)
        {
            // Each row (heading, divider line and text) is shown only when its field has text and
            // is hidden with GONE otherwise.
            if (showingTrackInfo)
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows a "no title" text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out,
                            // restoring the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
        }
        else
            if (id == TRACK_INFO_DIALOG)
                if (pendingItem != null)
                    if (pendingItem.type.isLiveStream())
                    {
                        // Live streams fetch stream metadata unless this uri failed before, in
                        // which case the dialog shows with empty metadata.
                        final AudioItem item = pendingItem;
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataFetchTask.MetadataCallback listener = new MetadataFetchTask.MetadataCallback()
                            {
                                @Override
                                public void onMetadataLoaded(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onMetadataError(String html, int errorCode)
                                {
                                    // Only errors -1 and -3 record the uri as bad; other errors
                                    // leave it to be tried again.
                                    switch (errorCode)
                                    {
                                        case -3:
                                        case -1:
                                            lastBadHtml = html;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            // The task runs with the stream uri; showTrackInfo takes the result.
                            infoTask = new MetadataFetchTask(listener);
                            String url = item.uri;
                            infoTask.execute(url);
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // Non-stream items get artist, album and year from a track info task; a
                        // null result leaves those fields empty.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // Removing the progress dialog makes the next request rebuild it
                                // and start a new fetch.
                                removeDialog(TRACK_INFO_DIALOG);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                if (info != null)
                                {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                else
                                {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                infoTask = null;
                                showDialog(TRACK_DETAIL_DIALOG);
                            }
                        };
                        // Assets are read through a file descriptor from the app's assets; remote
                        // items are fetched by uri.
                        if (item.isAsset())
                        {
                            infoTask = new AssetTrackInfoTask(listener);
                            try
                            {
                                String assetFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder is prefixed: folder "sounds" and file "a.mp3"
                                // give "sounds/a.mp3"; a null or empty folder uses the file alone.
                                String file = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                infoTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the detail dialog still shows,
                                // with the title and description only.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(TRACK_INFO_DIALOG);
                                            pendingItem = null;
                                            infoTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_DETAIL_DIALOG);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            infoTask = new RemoteTrackInfoTask(listener);
                            String url = item.uri;
                            infoTask.execute(url);
                        }
                    }
                else if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // With no pending item the progress dialog is removed and a toast
                            // reports the failure.
                            removeDialog(TRACK_INFO_DIALOG);
                            Toast.makeText(Audio307587.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
    }

    /**
     * Checks the repeat submenu entry that matches the stored repeat mode before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // OFF, and any mode not listed below, checks the repeat-off entry.
        int checkedItemId = R.id.repeat_mode_off;
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(checkedItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer for request codes 1 to 3 and starts the assignment
     * only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or not.
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and re-syncs with the manager: an expanded status
     * expands again and a saved one reloads with a 24-hour age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio307587_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if (status == PlaylistStatus.SAVED)
                    requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called during a configuration change, before onDestroy, so the flag tells onDestroy to leave
     * playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo)
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service and registers the audio, ringtone and playlist receivers; the
     * fields guard each step so it happens once per start-stop cycle.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Only a bind is made here; playTrack later starts the service with a play intent.
        if (!audioBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, Audio307587.this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null, and onStop sets the field back to
        // null after unregistering.
        if (audioReceiver == null)
        {
            IntentFilter audioReceiverFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioReceiverFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistChangeFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistChangeFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistChangeFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistChangeFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistChangeFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307587.PlaylistManager.broadcast.ERROR");
            playlistChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistChangeFilter);
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio307587_PlaylistManager.isSaving(this))
            savePlaylistState();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also when only a bind request was made, matching onStart and playTrack.
        if (audioBound || serviceStarted)
        {
            unbindService(audioConnection);
            audioBound = false;
            serviceStarted = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the lazy lookups find them again after restart.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and its pending flag, so the next onCreateOptionsMenu will not show
        // it.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the stored toolbar color unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor)
    {
        if (swatchRgb != -1)
            toolbarColor = swatchRgb;
    }

    /**
     * Stops playback when the user leaves the app, unless the activity is being recreated.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !retainingInstance)
            if (audioService.isPlaying())
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
    }

    /**
     * Supplies this screen's layout when the superclass asks for its content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
