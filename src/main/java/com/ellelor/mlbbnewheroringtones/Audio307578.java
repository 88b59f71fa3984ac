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

import com.ellelor.mlbbnewheroringtones.CacheItem.CacheState;
import com.ellelor.mlbbnewheroringtones.Playlist.RepeatMode;
import com.ellelor.mlbbnewheroringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio307578 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{

    /**
     * Managed-dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog
     * and onPrepareDialog. Id 2 is the details dialog, filled from the trackInfo fields. Id 3 is
     * the indeterminate progress dialog; onPrepareDialog starts the fetch for gettingTrackItem
     * each time this dialog is shown.
     */
    private static final int STREAM_INFORMATION_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    @SuppressWarnings("unused")
    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Together with pendingTrackIndex this remembers a set-as-sound request while a confirm
     * dialog, the write-settings screen or the permission prompt is outstanding. The value is the
     * sound type code (1 ringtone, 2 notification, 3 alarm), and -1 means nothing is pending. The
     * negative and cancel handlers, a failed write-settings check, onRequestPermissionsResult and
     * a completed request all reset both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private PlayerType playerPreference = PlayerType.STREAM;

    /**
     * Created lazily by setRepeatMode and then reused, so each new repeat-mode message replaces
     * the text of the same Toast instead of creating another one.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Toast toast = null;
    @SuppressWarnings("unused")
    private int positionSentinel = -536870913;
    @SuppressWarnings("unused")
    private int durationSentinel = -536870913;

    /**
     * Shows the playlist through an AudioListAdapter. refreshList creates the adapter the first
     * time and swaps its playlist after that, and several handlers call notifyDataSetChanged on it
     * to redraw track states.
     */
    protected RecyclerView          recyclerView;
    /**
     * The playlist this screen shows. It is built in onCreate for static resources or replaced
     * whenever PlaylistManagerReceiver gets a parsed playlist, and the audio service connection
     * may swap in the service's own instance when both describe the same list.
     */
    private Playlist                playlist;
    /**
     * Set only by cacheServiceConnection. Every use is null-checked, and the context actions fall
     * back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService       audioCacheService;
    private boolean                 cacheBound;
    private CacheRefreshTask        cacheRefreshTask;
    /**
     * Obtained from the binder in audioServiceConnection and cleared in onDestroy. Until the
     * connection arrives it is null, and the handlers that need it either skip their work or fall
     * back to acting on the local playlist.
     */
    private AudioService            audioService;
    /**
     * The receivers are null while unregistered. onStart creates and registers each one only when
     * its field is null, and onStop unregisters it and sets the field back to null, so the null
     * state is the registration flag.
     */
    private AudioServiceReceiver    audioServiceReceiver;
    private SetRingtoneReceiver     setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not yet resolved. onCreate fills it from ResourceHelper.getThemeColor, and the
     * share actions pass it to ResourceHelper.getAppName for their fallback text.
     */
    int themeId = -1;
    /**
     * True when the resources describe a playlist that the playlist manager has to expand, rather
     * than one built directly in onCreate. It is saved in the instance state and decides whether
     * onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0. onCreate clears it,
     * and both consumers clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during recreation for a configuration change
     * and cleared in onPause. onDestroy and onUserLeaveHint stop playback only when it is false.
     */
    private boolean configurationRetained;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or unbind.
     * serviceBindRequested records that bindService was called, so onStart does not bind twice and
     * onStop unbinds even if the connection has not arrived yet.
     */
    private boolean serviceBound            = false;
    private boolean serviceBindRequested    = false;

    /**
     * These flags gate the context-menu entries built in onCreateItemContextMenu and handled in
     * onContextItemSelected; shareActionEnabled decides whether onCreateOptionsMenu pins or
     * removes the toolbar share item.
     */
    private boolean ringtoneMenuEnabled     = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled        = true;
    private boolean shareMenuEnabled        = true;
    private boolean shareActionEnabled      = true;

    /**
     * Phase of the blinker: each run shows the time view when this is true, hides it when false,
     * then flips it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean timeBlinkOn = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity. Task callbacks use it to run their dialog work there.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler mainHandler = new Handler();

    /**
     * Last text passed to setStatusText, such as an error message from the audio service. It is
     * saved in the instance state so onCreate can put it back into the title view.
     */
    private String statusText;

    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a pause caused by rotating from one caused by leaving the screen.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int lastRotation = -1;

    /**
     * The trackInfo fields hold what the details dialog shows. showTrackInfo, the
     * TrackInfoCallback in onPrepareDialog or its IOException fallback fill them, onPrepareDialog
     * copies them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    boolean                       showingTrackInfo;
    String                        trackInfoTitle;
    String                        trackInfoAlbum;
    String                        trackInfoArtist;
    String                        trackInfoYear;
    String                        trackInfoShoutcast;
    String                        trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value means the progress dialog is
     * active; onCreate treats a restored non-null value as "details are showing" when choosing the
     * playlist load age.
     */
    AudioItem                     gettingTrackItem;
    /**
     * The running fetch. It is cancelled by the progress dialog's cancel handler and by onDestroy,
     * and cleared when its result arrives.
     */
    TrackInfoTask                 trackInfoTask;
    /**
     * Stream uri whose metadata fetch last failed with error code -1 or -3; isNewHtml compares
     * against it so that stream is not fetched again. It is volatile so that a write made on one
     * thread is seen by reads on another.
     */
    volatile String               lastBadHtml;
    /**
     * Vertical scroll of the details dialog's scroll view. It is saved only while the dialog is
     * showing and is re-applied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The refresh item of the options menu, or null when the menu has not been created or the item
     * was removed. showRefreshAction and hideRefreshAction swap its action view between a progress
     * layout and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists. onCreateOptionsMenu then shows the
     * spinner on the new item; the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Used by saveListIndex to read the first fully visible row and by refreshList to scroll back
     * to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * progressUpdater and the POSITION_CHANGED broadcast update the progress bar only when it is
     * non-null, and onStop clears it. currentTimeView is looked up lazily by id whenever it is
     * needed and still null.
     */
    private SeekBar   progressBar;
    private TextView currentTimeView;

    @SuppressWarnings("FieldCanBeLocal")
    private TextView  trackTitleView;
    /**
     * Inflated once in onCreateDialog for the details dialog and kept so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position.
     */
    private View      trackInfoDialogView;

    private CacheLoader pendingTask;
    /**
     * Keeps the last toolbar color reported by onToolbarSwatchReady; a report of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;

    /**
     * Builds a descriptive label for the audio item.
     * @param item         the audio item
     * @return             a String containing a formatted label for the track
     */
    private String buildTrackLabel(AudioItem item) {
        // The label is the title, then a parenthesised list of whichever of artist, album and year
        // are non-empty, then, for remote items, a space and the uri. For example, title "Intro",
        // artist "A", album "B" and no year give "Intro (A, B)", which is then passed through the
        // listening_to string.
        String label;

        if (item != null)
        {
            label = item.title;

            if (label != null && label.length() > 0)
            {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The nested branches put ", " only between parts that are present. With only
                // album "B" and year "Y" present, the haveAlbum branch builds "Intro (B, Y)"; with
                // only a year it is "Intro (Y)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    label += " (";
                    if (haveArtist)
                    {
                        label += artist;
                        if (haveAlbum)
                        {
                            label += ", " + album;
                        }
                        if (haveYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        label += album;
                        if (haveYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        label += year;
                    }

                    label += ")";
                }

                //  append the URL if the item shows it
                if (item.isRemote())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else
            {
                // Without a title the uri on its own becomes the label, and the remote-uri suffix
                // is not applied, so the uri appears only once.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    label = item.uri;
                }
                else
                {
                    label = "";
                }
            }
        }
        else
        {
            label = "";
        }

        // A non-empty label goes through the listening_to string, while an empty label is returned
        // as "".
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Requests set as sound with Storage permission.
     * @param  requestCode    a request code
     * @param  trackIndex     the track to set as sound
     */
    private void setWithStoragePermission(final int requestCode, final int trackIndex) {

        // The request is stored before anything else because the rationale dialog and
        // onRequestPermissionsResult may run later and need the type and track. The same code is
        // used as the permission request code, so onRequestPermissionsResult can switch on it to
        // pick the sound type.
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            //  permission has not been granted;
            //  explain to user why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirmDialog attaches this one listener to both OK and Cancel, so `which`
                // tells them apart. OK asks the system for the permission; Cancel, or any other
                // button, drops the pending request.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored pendingPermissionType rather than the
                                        // parameter. The two values are equal here because the
                                        // field was set at the top of this method.
                                        ActivityCompat.requestPermissions(
                                                Audio307578.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                Audio307578.this.pendingPermissionType
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio307578.this.pendingPermissionType = -1;
                                        Audio307578.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // Back or a tap outside the dialog arrives here instead of at the click listener,
                // so the pending request is dropped here as well.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio307578.this.pendingPermissionType = -1;
                                Audio307578.this.pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                //  no explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]
                                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            //  permission was granted;
            //  proceed to set the ringtone / alarm / notification
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist from a JSON file.
     * @param  maxAge  maximum age in milliseconds before reloading
     */
    private void loadPlaylist(final long maxAge) {
        // Asks the playlist manager service to load the saved playlist file, subject to the
        // maximum age given. PlaylistManagerReceiver handles the PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED and ERROR broadcasts that come back, and onCreate passes 0 when the
        // details dialog must be rebuilt.
        Intent intent = new Intent(
                "com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.action.LOAD",
                null, this, Audio307578_PlaylistManager.class);

        intent.putExtra(
                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307578_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Callback method informing that there is track info available
     * for the audio item; the dialog is shown on the UI thread.
     *
     * @param item  the audio item
     * @param md    the track metadata (if available)
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata md) {
        // The task and item are cleared on the calling thread before the dialog work is posted, so
        // a cancel on the progress dialog after this point finds no task to cancel. The remaining
        // work runs through mainHandler on the handler's thread.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;

        if (this.mainHandler != null)
        {
            this.mainHandler.post(
                new Runnable()
                {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        String lineBreak =
                                System.getProperty(
                                        "line.separator");

                        // Metadata is used only when it is non-null and is not the shared
                        // StreamMetadata.empty() instance, which the code compares by reference. A
                        // non-empty song title is shown two line breaks below the item title.
                        if (md != null && md != StreamMetadata.empty())
                        {
                            if (md.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = item.title + lineBreak +
                                        lineBreak + md.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }
                            // The statistics text has one line each for online or offline (from a
                            // non-zero status), current and unique listeners, peak listeners,
                            // maximum listeners and bitrate. The lines are joined with the
                            // platform line separator.
                            trackInfoShoutcast =
                                    (md.status != 0 ?
                                            getString(R.string.metadata_status_online) :
                                            getString(R.string.metadata_status_offline)) +
                                            lineBreak +
                                    getString(R.string.metadata_current_listeners,
                                            md.currentListeners,
                                            md.uniqueListeners) +
                                            lineBreak +
                                    getString(R.string.metadata_peak_listeners,
                                            md.peakListeners) +
                                            lineBreak +
                                    getString(R.string.metadata_max_listeners,
                                            md.maxListeners) +
                                            lineBreak +
                                    getString(R.string.metadata_bitrate,
                                            md.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Stream metadata has no artist, album or year, so these are blanked;
                        // otherwise values left over from an earlier file track would appear in
                        // this dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        Audio307578.this.showingTrackInfo = true;

                        // showDialog creates the dialog through onCreateDialog only the first
                        // time, but onPrepareDialog runs on every show and copies the fields set
                        // above into the views.
                        showDialog(STREAM_INFORMATION_DIALOG);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Sets the status text.
     *
     * @param text    the text
     */
    private void setStatusText(String text) {
        // The text is kept in the field even when no view is found, so onSaveInstanceState still
        // saves it. The view is looked up again whenever the field is null, which playTrack and
        // onStop set.
        this.statusText = text;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Displays a confirmation dialog.
     *
     * @param message         the message
     * @param listener        the click listener
     * @param cancelListener  the cancel listener
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves OK and Cancel, and dismissing the dialog with back or outside
        // touch reaches only cancelListener. Callers must therefore handle both the negative
        // button and cancel.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     *  Determines if new HTML is good to try.
     *
     *  @param    html  the HTML
     *  @return   true if the HTML is new, false if not
     */
    private boolean isNewHtml(String html) {
        // A null uri never counts as new. After a fetch for uri U fails with code -1 or -3,
        // lastBadHtml becomes U, and the next details request for U skips the fetch and shows
        // empty metadata.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     *  Determines if the cached file for the URL exists.
     *
     *  @param    url  the item URL
     *  @return   true if the cached file exists, false if not
     */
    private boolean isCachedLocally(String url) {
        // The checks short-circuit, so getFilePath is called only with a connected cache service
        // and a non-empty url; any other input gives false without touching the disk.
        return this.audioCacheService != null && url != null && url.length() > 0 &&
                new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     *  Requests set as sound with Settings Activity.
     *  @param  requestCode    a request code
     *  @param  trackIndex     the track to set as sound
     */
    private void setWithWriteSettingsPermission(final int requestCode,
            final int trackIndex) {

        // The write-settings step comes first. OK opens the system screen for this package with
        // request code 50, and onActivityResult re-checks the permission and continues with
        // setWithStoragePermission, so the order is write settings, then storage, then setAsSound.
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(
                                        Uri.parse("package:" +
                                                "com.ellelor.mlbbnewheroringtones"));

                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio307578.this.pendingPermissionType = -1;
                                Audio307578.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio307578.this.pendingPermissionType = -1;
                        Audio307578.this.pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track where the service's playlist matches the new one.
     *
     * @param newPlaylist  the new playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. If the service has no playlist, the
        // new one is set directly; otherwise the current track is carried over before the service
        // switches. Callers assign this.playlist to the new playlist before calling, so matches()
        // compares the service's list with the new one.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();

                // When the service's list does not match, the method continues only if that list
                // is the same playlist as the new one; a different playlist leaves the service
                // untouched. The service's current index is then re-found in the new list.
                if (!oldPlaylist.matches(this.playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The old index is kept when it is valid in the new list and still holds the
                    // service's current item. Otherwise the item is searched by identity, then by
                    // uri. For example, if the playing item X was at index 3 and a track was
                    // inserted before it, getItem(3) is no longer X, so indexOf finds 4.
                    int trackOrdinal = oldPlaylist.getCurrentIndex();
                    if (trackOrdinal == -1 ||
                            !newPlaylist.isValidIndex(trackOrdinal) ||
                            !AudioItem.areSame(
                                    newPlaylist.getItem(trackOrdinal),
                                    this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackOrdinal = newPlaylist.indexOf(currentItem);
                            if (trackOrdinal == -1)
                            {
                                trackOrdinal = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackOrdinal = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackOrdinal))
                    {
                        newPlaylist.setCurrentIndex(trackOrdinal);
                    }
                }

                // The new playlist inherits the service's playback state, so the list shows the
                // right paused or playing state after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Plays the selected position of the current playlist
     * @param  position      the position (effectively the track number)
     */
    private void playTrack(int position) {

        //  This method assumes a single list.
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        // The current index is set on the activity's playlist before the service receives it. The
        // adapter lookup only confirms that the position has an item; without one, or without a
        // service, nothing is sent.
        AudioItem item = null;
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            // Auto-play is turned off, and the track is chosen by the TRACK_INDEX extra of the
            // play intent.
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, Audio307578.this, this.audioService.getClass());

            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);

            startService(intent);

            // Cleared so that the next setStatusText looks the title view up again.
            this.trackTitleView = null;

            // If the service has not been bound yet, the same play intent is used to bind it.
            // serviceBindRequested is set so onStart will not bind a second time and onStop will
            // unbind.
            if (!this.serviceBound)
            {
                this.serviceBindRequested = true;
                bindService(intent,
                        Audio307578.this.audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Connects to the audio playback service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /**
         * Obtains a reference to the service.
         * @param className    the class name
         * @param binder       the binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through the weak-style reference held by ServiceBinder and
            // cast to AudioService.
            Audio307578.this.audioService =
                    (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio307578.this.serviceBound = true;
            if (Audio307578.this.playlist != null &&
                    Audio307578.this.audioService != null)
            {
                AudioService service = Audio307578.this.audioService;
                Playlist l = service.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as ours, the
                // activity adopts the service's instance and points the adapter at it, so both
                // share one current index and playback state. A different non-empty list is left
                // alone, and an empty or missing one is replaced by ours.
                if (l != null && l.size() != 0)
                {
                    if (Audio307578.this.playlist.isSameAs(l))
                    {
                        Audio307578.this.playlist = l;
                        Audio307578.this.audioService.playerType = 1;
                        Audio307578.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audio307578.this.recyclerView
                                .getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(l);
                        }
                    }
                }
                else
                {
                    Audio307578.this.audioService.setPlaylist(
                            Audio307578.this.playlist);
                    Audio307578.this.audioService.playerType = 1;
                    Audio307578.this.audioService.setAutoPlay(false);
                }
                // A playback request deferred until the service connected is honoured here by
                // starting track 0.
                if (Audio307578.this.refreshPending)
                {
                    Audio307578.this.playTrack(0);
                    Audio307578.this.refreshPending = false;
                }
            }
        }

        /**
         * Frees the reference to the service.
         * @param className    the class name
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio307578.this.serviceBound = false;
        }
    };

    @SuppressWarnings("unused")
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        /**
         * Obtains a reference to the service.
         * @param className    the class name
         * @param binder       the binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the service is told to use this activity's cache data file before
            // any cache queries are made.
            Audio307578.this.audioCacheService =
                    (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio307578.this.cacheBound = true;
            AudioCacheService service = Audio307578.this.audioCacheService;
            service.switchCache("Audio307578_cache.dat");
        }

        /**
         * Frees the reference to the service.
         * @param className    the class name
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingTask is dropped with the connection, but audioCacheService keeps its
            // reference.
            Audio307578.this.cacheBound = false;
            Audio307578.this.pendingTask = null;
        }
    };

    /**
     * Method called when the toolbar theme color is ready.
     *
     * @param color           the color, or -1 if none
     * @param secondaryColor  the second swatch value
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means no swatch color, and the previous toolbarColor is kept.
        if (color != -1)
        {
            this.toolbarColor = color;
        }
    }

    /**
     * Alternately makes the current time view visible and invisible.
     */
    @SuppressWarnings("unused")
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {

            // While the view is null the flag is not flipped, so blinking resumes from the same
            // phase once the view exists. The first run with the flag false hides the view.
            if (Audio307578.this.currentTimeView != null)
            {
                if (Audio307578.this.timeBlinkOn)
                {
                    Audio307578.this.currentTimeView.
                            setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio307578.this.currentTimeView.
                            setVisibility(View.INVISIBLE);
                }

                Audio307578.this.timeBlinkOn =
                        !Audio307578.this.timeBlinkOn;
            }
        }
    });

    /**
     * Updates the display of the current playback position.
     *
     * If the service is playing, it will call itself again
     * after one second.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {

            // A position of -1 means the service has none, so the bar gets -1 and the time view
            // shows "0:00".
            if (Audio307578.this.audioService != null)
            {
                if (Audio307578.this.progressBar != null)
                {
                    int position = Audio307578.this.audioService.getPosition();
                    if (position != -1)
                    {
                        Audio307578.this.progressBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        if (Audio307578.this.currentTimeView == null)
                        {
                            Audio307578.this.currentTimeView =
                                    (TextView)findViewById(R.id.time_current);
                        }
                        if (Audio307578.this.currentTimeView != null)
                        {
                            Audio307578.this.currentTimeView.setText(time);
                        }
                    }
                    else
                    {
                        Audio307578.this.progressBar.setProgress(position);
                        if (Audio307578.this.currentTimeView == null)
                        {
                            Audio307578.this.currentTimeView =
                                    (TextView)findViewById(R.id.time_current);
                        }
                        if (Audio307578.this.currentTimeView != null)
                        {
                            Audio307578.this.currentTimeView.setText("0:00");
                        }
                    }
                    // The updater re-posts itself every 1000 ms only while the service is playing,
                    // so it stops after a pause or stop and has to be posted again to restart.
                    if (Audio307578.this.audioService.isPlaying()) {
                        Audio307578.this.progressBar.postDelayed(
                                Audio307578.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Task to refresh the file caching system
     *
     * This is done in an AsyncTask to avoid performing potentially lengthy
     * disk I/O operations on the UI thread.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads. doInBackground uses it on the
         * worker thread and onPostExecute uses it on the UI thread.
         */
        Audio307578 activity;

        /**
         * Background task method which refreshes the file caching system.
         *
         * @param params   parameters of any type or value (if any)
         * @return Returns true if the caching system status changes
         * (requiring the display to be refreshed), false if not.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever the task writes any cache state, and onPostExecute then
            // redraws the list.
            boolean refreshList = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                CacheState status;
                boolean local;
                boolean currentTrack;
                // Both options are read once per run from CachePreferences.
                boolean keepCached = CachePreferences.isStorageAvailable();
                boolean preloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.audioService != null)
                {
                    // currentTrack is true when the service is playing this activity's list. When
                    // it is false the comparison item is AudioItem.empty(), and the current-track
                    // branch below is skipped, so only the saved check and the reset to STOPPED
                    // can apply.
                    currentTrack = this.activity.playlist.isSameAs(
                            this.activity.audioService.getPlaylist());
                    AudioItem currentItem = (currentTrack ?
                            this.activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    //  Examine the items in the playlist:
                    //
                    //  - If an item is marked saved, mark it unsaved
                    //    unless the keep cached files option is enabled
                    //    and its cached file still exists.
                    //
                    //  - If an item is queued for downloading and the
                    //    preload queued option is enabled, download it.
                    //
                    //  - If an item's status is playing or streaming, but
                    //    it is not the current track, mark the item as
                    //    stopped.
                    //
                    //  - If an item is the current track, mark the
                    //    item paused, streaming, or playing as appropriate.

                    int size = this.activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between items.
                    for (int count = 0; count < size && !this.isCancelled(); count++)
                    {
                        AudioItem item = this.activity.playlist.getItem(count);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean same = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(itemUrl))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUrl);
                                // A saved item stays saved only when keeping cached files is
                                // enabled and its file still exists on disk.
                                if (cacheItem.saved)
                                {
                                    local = (keepCached && this.activity.isCachedLocally(itemUrl));
                                    if (!local) {
                                        this.activity.audioCacheService.setSaved(itemUrl, false);
                                        refreshList = true;
                                    }
                                }

                                status = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. The arguments
                                // are the same as those the SAVE context action passes.
                                if (preloadQueued && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        this.activity.audioCacheService.downloadItem(item.uri,
                                                false, false);
                                    }
                                } else if (status == CacheState.PLAYING ||
                                        status == CacheState.STREAMING)
                                {
                                    // An item marked playing or streaming is set to STOPPED unless
                                    // it is the current item of this list in the service.
                                    if (!currentTrack || !same)
                                    {
                                        this.activity.audioCacheService.setStatus(itemUrl,
                                                CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The current item's state is copied from the service: playing and
                            // streaming give STREAMING, playing alone gives PLAYING, and paused
                            // gives PAUSED. In any other state it is left as is, and every write
                            // here sets refreshList.
                            if (currentTrack && same)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setStatus(itemUrl,
                                                CacheState.STREAMING);
                                        refreshList = true;
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(itemUrl,
                                                CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setStatus(itemUrl,
                                            CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    //  If there is no audio service, just perform the
                    //  first step (above) for the playlist
                    int size = this.activity.playlist.size();
                    // Without an audio service only the saved-file check runs.
                    for (int count = 0; count < size && !this.isCancelled(); count++)
                    {
                        AudioItem item = this.activity.playlist.getItem(count);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            if (this.activity.audioCacheService.containsItem(itemUrl))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.saved)
                                {
                                    local = (keepCached && this.activity.isCachedLocally(itemUrl));
                                    if (!local) {
                                        this.activity.audioCacheService.setSaved(itemUrl, false);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (this.activity.playlist != null)
                {
                    AudioCacheService service = this.activity.audioCacheService;
                }
            }

            // Returned boxed because the task's generic result type is Object; onPostExecute
            // unboxes it.
            return new Boolean(refreshList);
        }

        /**
         * Called when the task is cancelled
         */
        @Override
        protected void onCancelled() {}

        /**
         * Background task post-execute method.
         *
         * @param    result  the result of type Object
         */
        @Override
        protected void onPostExecute(Object result) {

            // A cancelled task leaves the UI alone, and the redraw also needs a list view with an
            // adapter.
            if (!this.isCancelled())
            {
                boolean refreshList = (Boolean)result;
                boolean hasList = (this.activity.recyclerView != null);

                if (refreshList && hasList)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Gets repeat mode.
     * @return Returns the repeat mode
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        // This preferences file is the one setRepeatMode writes, so the mode set by the user is
        // read back here, with OFF as the default.
        SharedPreferences prefs =
                getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String repeatModeName =
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        // The playlist, the service and finally OFF are consulted only when no repeat mode was
        // taken from preferences.
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets shuffle mode.
     * @return Returns the shuffle mode
     */
    private ShuffleMode getShuffleMode() {
        // The mode starts at SEQUENTIAL, and that is what callers such as onCreate, reloadPlaylist
        // and the shuffle indicator receive; the playlist and service are consulted only when the
        // starting value is null.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the current position in the list.
     */
    private void saveListIndex() {

        int listIndex = 0;
        if (this.layoutManager != null)
        {
            // The first fully visible row is saved under "listIndex" in this activity's private
            // preferences, and refreshList scrolls back to it. NO_POSITION, meaning no row is
            // fully visible, is saved as 0, and commit writes it synchronously.
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Handles the playlist manager's broadcasts while the activity is started. LOADED and EXPANDED
     * install the parsed playlist, NOT_LOADED falls back to expanding from resources, and ERROR
     * stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Broadcast received callback method.
         *
         * @param context  the Context of this method
         * @param intent   the Intent received by this method
         */
        @Override
        public void onReceive(android.content.Context context, Intent intent) {

            String action = intent.getAction();
            boolean isCurrent;

            if ("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before this.playlist is replaced, so it records whether the service had
                // no playlist or was playing the old activity list.
                isCurrent =
                    (Audio307578.this.audioService != null &&
                     (Audio307578.this.audioService.getPlaylist() == null ||
                      Audio307578.this.audioService.getPlaylist().
                              isSameAs(Audio307578.this.playlist)));

                // The repeat and shuffle modes are read before the new playlist is installed and
                // then overwrite whatever modes the parsed playlist carries.
                RepeatMode playlistRepeatMode = Audio307578.this.getRepeatMode();
                ShuffleMode playlistShuffleMode = Audio307578.this.getShuffleMode();

                Playlist parsedPlaylist = Audio307578_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null)
                {
                    Audio307578.this.playlist = parsedPlaylist;
                    Audio307578.this.playlist.repeatMode = playlistRepeatMode;
                    Audio307578.this.playlist.shuffleMode = playlistShuffleMode;

                    // The service is updated before the list is refreshed, so a refreshList that
                    // starts track 0 works on the new list. updateServicePlaylist may return early
                    // for a different service list, but the isCurrent block below still hands over
                    // the new list when the service was already following this screen.
                    Audio307578.this.updateServicePlaylist(Audio307578.this.playlist);

                    Audio307578.this.refreshList();

                    // Only a loaded playlist is saved here; the EXPAND request sent by
                    // reloadPlaylist asks the manager to save after expanding.
                    Audio307578.this.savePlaylist();

                    if (isCurrent)
                    {
                        Audio307578.this.audioService.setPlaylist(Audio307578.this.playlist);
                        Audio307578.this.audioService.playerType = 1;
                    }
                }
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                //  reload the playlist from its resources
                Audio307578.this.reloadPlaylist();
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                isCurrent =
                    (Audio307578.this.audioService != null &&
                     (Audio307578.this.audioService.getPlaylist() == null ||
                      Audio307578.this.audioService.getPlaylist().
                              isSameAs(Audio307578.this.playlist)));

                RepeatMode playlistRepeatMode = Audio307578.this.getRepeatMode();
                ShuffleMode playlistShuffleMode = Audio307578.this.getShuffleMode();

                Playlist parsedPlaylist = Audio307578_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null)
                {
                    Audio307578.this.playlist = parsedPlaylist;
                    Audio307578.this.playlist.repeatMode = playlistRepeatMode;
                    Audio307578.this.playlist.shuffleMode = playlistShuffleMode;

                    Audio307578.this.updateServicePlaylist(Audio307578.this.playlist);

                    Audio307578.this.refreshList();

                    if (isCurrent)
                    {
                        Audio307578.this.audioService.setPlaylist(Audio307578.this.playlist);
                        Audio307578.this.audioService.playerType = 1;
                    }
                }

                // The spinner is stopped even if no parsed playlist was available.
                Audio307578.this.hideRefreshAction();
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            Audio307578.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcast received callback method.
         *
         * @param context  the Context of this method
         * @param intent   the Intent received by this method
         */
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // do nothing
        }
    }

    /**
     * Registered in onStart for the service's state, now-playing text, position, track and error
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcast received callback method.
         *
         * @param context  the Context of this method
         * @param intent   the Intent received by this method
         */
        @Override
        public void onReceive(android.content.Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of another list does not change this screen.
            if (Audio307578.this.isPlayingPlaylist())
            {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = Audio307578.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Audio307578.this.progressBar != null)
                    {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int extraSeekPosition =
                                intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        Audio307578.this.progressBar.setProgress(extraSeekPosition);
                        String time =
                                TimeFormatter.format(extraSeekPosition);
                        if (Audio307578.this.currentTimeView == null)
                        {
                            Audio307578.this.currentTimeView =
                                    (TextView)findViewById(R.id.time_current);
                        }
                        if (Audio307578.this.currentTimeView != null)
                        {
                            Audio307578.this.currentTimeView.setText(time);
                        }
                    }
                }
                else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action))
                {
                    String errorString =
                            intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorString != null)
                    {
                        // Shown through setStatusText so the message is also saved across
                        // recreation.
                        Audio307578.this.setStatusText(errorString);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Broadcast received callback method.
         *
         * @param context  the Context of this method
         * @param intent   the Intent received by this method
         */
        @Override
        public void onReceive(android.content.Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Gets whether the current list is playing in the audio service.
     *
     * @return Returns true if the current list is being played, false if not
     */
    private boolean isPlayingPlaylist() {
        // The activity's list counts as playing when the service holds a playlist that isSameAs
        // reports equal; no play state is checked.
        return this.audioService != null &&
                this.playlist != null &&
               this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Tests if setting system settings is allowed.
     *
     * @return true if system settings can be modified, false if not
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API level 23 there is no runtime write-settings permission, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Determines if the device has telephony features, allowing it to
     * set ringtones.
     *
     * @return Returns true if the device has telephony features, false if not
     */
    private boolean hasTelephony() {
        // The method assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE
        // counts as a device that cannot set a ringtone. The result hides the ringtone menu entry
        // and blocks the ringtone path in setAsSound.
        boolean hasTelephony = true;
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null &&
                manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Sets as ringtone, alarm, or notification sound.
     *
     * @param trackIndex     the track to set as sound
     * @param ringtoneType   the ringtone type
     */
    private void setAsSound(int trackIndex, int ringtoneType) {

        // The checks run in order: external storage mounted, a playlist, a valid index with an
        // item, not a live stream, and telephony for ringtones. Each failure shows its own toast;
        // only when all pass is SetRingtoneService started with the item, the playlist folder and
        // the sound type.
        if (Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;

                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the sound type name for the specified type.
     *
     * @param ringtoneType the ringtone type
     */
    private String soundTypeName(int ringtoneType) {

        // Every caller passes one of the three RingtoneManager constants; any other value throws
        // IllegalArgumentException.
        String soundTypeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    /**
     * Gets the analytics event name for the activity type.
     *
     * @return the analytics event name as a lowercase String
     */
    private static String analyticsEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Reloads the playlist (without the JSON file).
     */
    private void reloadPlaylist() {
        Intent intent =
                new Intent("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio307578_PlaylistManager.class);
        // The builder gets no tracks here, only the id, source, modes and owner. The manager is
        // given this empty playlist and the resource ids of the track arrays, and
        // SAVE_AFTER_EXPANDING asks it to write the result to the playlist file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio307578/playlist_790458_617121_307578";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio307578_PlaylistManager.
                setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307578_track_files);
        intent.putExtra(
                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307578_track_titles);
        intent.putExtra(
                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307578_track_descriptions);
        intent.putExtra(
                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307578_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307578_playlist.json");
        intent.putExtra(
                "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Refreshes the list. This method is called after changes to
     * the playlist (such as reloading from a JSON document) so that the
     * changes in the playlist are properly reflected in the display.
     */
    private void refreshList() {

        if (this.recyclerView != null)
        {
            // The adapter is created the first time and only has its playlist swapped after that,
            // so scroll state and the view holders survive reloads.
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio307578));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.
                        getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The list is scrolled back to the row that saveListIndex stored, or to 0 if none was
            // stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex =
                        prefs.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A deferred start plays track 0 only if the service is stopped or is paused on a
            // different list; a pause on this list is left alone. The flag is cleared either way.
            if (this.refreshPending && this.playlist != null && this.audioService != null)
            {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameList))
                {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }

    }

    /**
     * Saves the playlist
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.action.SAVE",
                        null, this, Audio307578_PlaylistManager.class);

        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
                "Audio307578_playlist.json");
        // The playlist is handed to the manager through the static setCurrentPlaylist rather than
        // as an intent extra, so it must be set before the service is started.
        Audio307578_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * onItemClick() method implementation for the PlaylistAdapter
     *
     * @param position  the position of the item which was clicked
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            this.playTrack(position);

            String actionName = analyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Performs actions required when a context menu is created.
     *
     * @param menu                a context menu
     * @param position            the position
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
        // 6 details) and its item id carries the row position, so onContextItemSelected gets both
        // from the MenuItem without extra state. The ringtone entry also needs telephony, and the
        // details entry is always added.
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Indicates whether the toolbar is enabled.
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles color themes for the custom UX library.
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the activity title for analytics purposes.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307578_activity_title);
    }

    /**
     * Gets the activity type for analytics purposes.
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets whether this activity is a detail activity.
     *
     * @return always returns false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the user returns to an expandable playlist, the manager's stored status decides
        // what happens: EXPANDED expands again from resources, SAVED loads the file with a one-day
        // maximum age, and any other status does nothing.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio307578_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * Marks the configuration as retained, so that playback is not
     * stopped when the activity is recreated.
     *
     * @return the value of the parent class's method
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // During recreation for a configuration change this runs before onDestroy, which therefore
        // sees the flag and does not stop playback.
        this.configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState contains the activity's previously saved
     *                           state, or null if there was no previous state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307578_activity_title);

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);

        // Row changes do not alter the RecyclerView's own size.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeId == -1)
        {
            this.themeId = ResourceHelper.getThemeColor(this);
        }

        // The local flag is also set when a details fetch was in progress, because onPrepareDialog
        // will show the dialog again; it makes the playlist load below use a maximum age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    Audio307578.this.showingTrackInfo =
                            savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay equal to the one onSaveInstanceState writes, or the
            // failed stream is forgotten on recreation.
            Audio307578.this.lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            Audio307578.this.gettingTrackItem =
                    (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (Audio307578.this.gettingTrackItem != null)
            {
                showingTrackInfo = true;
            }
            Audio307578.this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            Audio307578.this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            Audio307578.this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            Audio307578.this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            Audio307578.this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            Audio307578.this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            Audio307578.this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is pushed back into the title view straight away.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setStatusText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            this.refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;

        // If the manager is not already loading, this method decides how to get the playlist: an
        // expandable one is requested from the manager, and a static one is built here and shown
        // at once.
        if (!Audio307578_PlaylistManager.isLoading(this))
        {
            //  PlaylistManager is not loading the playlist
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio307578_track_types,
                    R.array.Audio307578_track_files);

            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;

                //  reload at once if track info is being shown
                this.loadPlaylist(showingTrackInfo || this.gettingTrackItem != null ?
                        0 : TimeUnit.DAYS.toMillis(1));
            }
            else
            {
                //  static playlist built from the XML resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio307578/playlist_790458_617121_307578";
                // addTracks returns a builder, and the builder is reassigned to that result before
                // its other fields are set.
                builder =
                        builder.addTracks(this,
                                R.array.Audio307578_track_files,
                                R.array.Audio307578_track_titles,
                                R.array.Audio307578_track_descriptions,
                                R.array.Audio307578_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();

                this.refreshList();
            }
        }
        else
        {
            // While the manager is still busy, its result arrives later through the receiver
            // registered in onStart. Only on a fresh start is expandability computed here; after
            // recreation the saved values are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                        R.array.Audio307578_track_types,
                        R.array.Audio307578_track_files);

                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion already in progress shows the spinner, either at once or through
            // progressPending once the menu exists.
            if (Audio307578_PlaylistManager.isExpanding(this))
            {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //  Load an ad into the ad layout
        LinearLayout adLayout =
                (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The starting rotation is recorded for onPause.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * Saves the per-instance state of the activity.
     *
     * @param outState the Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Put only when non-null, so onCreate reads it back as null otherwise.
        if (Audio307578.this.gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                    Audio307578.this.gettingTrackItem);
        }
        outState.putString("LastBad7Html",
                Audio307578.this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                Audio307578.this.showingTrackInfo);

        // The scroll position is read from the live view only while the details dialog is showing;
        // otherwise the key is absent and onCreate falls back to 0.
        if (Audio307578.this.showingTrackInfo &&
                Audio307578.this.trackInfoDialogView != null)
        {
            View scrollViewView =
                    Audio307578.this.trackInfoDialogView.findViewById(R.id.scrollview);
            if (scrollViewView != null)
            {
                Audio307578.this.trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        Audio307578.this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",
                Audio307578.this.trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                Audio307578.this.trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                Audio307578.this.trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                Audio307578.this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                Audio307578.this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                Audio307578.this.progressPending);
        outState.putBoolean("NeedRefreshAction",
                Audio307578.this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",
                Audio307578.this.playlistExpandable);

        outState.putString("StatusText",
                Audio307578.this.statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id)
        {
            case STREAM_INFORMATION_DIALOG:
                // The view is kept in a field so onPrepareDialog can fill it on each show and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoDialogView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info);
                dialog = builder.setView(this.trackInfoDialogView).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {

                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not saved as open.
                                Audio307578.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio307578.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels the fetch and forgets the item.
                        // removeDialog also drops the managed instance, so it is not restored
                        // after recreation.
                        if (Audio307578.this.trackInfoTask != null)
                        {
                            Audio307578.this.trackInfoTask.cancel(true);
                            Audio307578.this.trackInfoTask = null;
                            Audio307578.this.gettingTrackItem = null;

                            Audio307578.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Inflates the options menu.
     *
     * @param menu The options menu in which you place your items.
     *
     * @return the value of the parent class's method
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When the share action is enabled, it is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (this.shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it. A spinner requested before the
        // menu existed is shown now on the new item.
        if (refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item the menu item that was selected
     *
     * @return true if the selection was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The shuffle items only set a local variable and leave the selection unhandled, so
            // the event goes on to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }

            // Repeat items take effect only with a playlist. A null toast text means no toast,
            // because the checked submenu item already shows the choice.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // The scroll row is saved before reloading so refreshList can scroll back to it
                // after the expanded list arrives.
                this.saveListIndex();
                this.reloadPlaylist();

                String actionNameRefresh = analyticsEventName();
                String activityTitleRefresh = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, Audio307578.this, this.audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share:

                String trackLabel = "";

                // While the service is active, the share text is the service's now-playing text,
                // unless it is empty or equal to the no_track placeholder, followed by the uri for
                // remote items. Otherwise the label comes from the playlist's current item through
                // buildTrackLabel.
                if (this.audioService != null && this.audioService.isActive())
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(this.getString(R.string.no_track)))
                    {
                        trackLabel =
                                this.getString(R.string.listening_to,
                                        trackTitle);
                    }

                    AudioItem playingItem = this.audioService.getCurrentItem();
                    //  append the URL if the item shows it
                    if (playingItem != null && playingItem.isRemote())
                    {
                        if (trackLabel.length() > 0)
                        {
                            trackLabel += " ";
                        }
                        trackLabel += playingItem.uri;
                    }
                }
                else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem playlistItem = this.playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(playlistItem);
                }

                // With nothing else to share, the text names the app, looked up with themeId.
                if (trackLabel.length() == 0)
                {
                    String themeName = ResourceHelper.getAppName(this, this.themeId);
                    trackLabel =
                            this.getString(R.string.listening_to, themeName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        trackLabel);

                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items, and repeat items chosen without a playlist, go to the parent class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the repeat mode and stores it in the preferences.
     * @param  repeatMode  the repeat mode
     * @param  toastText   text to show in Toast message
     */
    private void setRepeatMode(final RepeatMode repeatMode,
                                      final String toastText)
    {
        // The mode is applied to the service and to the playlist, then stored under REPEAT_MODE in
        // the file getRepeatMode reads, so PlaylistManagerReceiver reapplies it to later reloads.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
                        Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        // Only non-empty text is shown, in the reused toast field.
        if (toastText != null && toastText.length() > 0)
        {
            if (toastText != null)
            {
                if (toastText != null && toastText.length() > 0)
                {
                    if (this.toast == null)
                    {
                        this.toast = Toast.makeText(this, "",
                                Toast.LENGTH_SHORT);
                    }
                    if (this.toast != null)
                    {
                        this.toast.setText(toastText);
                        this.toast.show();
                    }
                }
            }
        }
    }

    /**
     * Called when an item in a context menu is selected.
     *
     * @param item a menu item
     * @return true if the menu item selection is handled here,
     * false if not
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        // The item id holds the row position put there by onCreateItemContextMenu, and the group
        // id selects the action.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            switch(item.getGroupId())
            {
                // For each sound type, a device that already allows writing settings goes straight
                // to the storage step; otherwise the write-settings confirmation runs first.
                case 1:
                    if (this.ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.setWithStoragePermission(1, position);
                        }
                        else
                        {
                            this.setWithWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (this.notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.setWithStoragePermission(2, position);
                        }
                        else
                        {
                            this.setWithWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (this.alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.setWithStoragePermission(3, position);
                        }
                        else
                        {
                            this.setWithWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                // The shared text is the row's buildTrackLabel result, or the app-name fallback
                // when that label is empty.
                case 4:
                    if (this.shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        AudioItem shareItem = null;
                        if (this.playlist != null)
                        {
                            shareItem = this.playlist.getItem(position);
                            if (shareItem != null)
                            {
                                String trackLabel = buildTrackLabel(shareItem);

                                if (trackLabel.length() == 0)
                                {
                                    String themeName =
                                            ResourceHelper.getAppName(this, this.themeId);
                                    trackLabel =
                                            this.getString(R.string.listening_to, themeName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        trackLabel);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Details are fetched by onPrepareDialog when the progress dialog is shown, using
                // gettingTrackItem.
                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem infoItem = this.playlist.getItem(position);

                        if (infoItem != null)
                        {
                            boolean isLiveStream =
                                    infoItem.type.isLiveStream();

                            this.gettingTrackItem = infoItem;
                            this.showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;

                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY true goes to AudioCacheService. Live streams and
                // items that cannot be downloaded are skipped.
                case 11:
                    //  DOWNLOAD AND PLAY
                    if (this.playlist != null)
                    {
                        AudioItem item_ = this.playlist.getItem(position);

                        if (item_ != null &&
                                item_.isDownloadable() &&
                                !item_.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadItem(item_.uri,
                                        false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
                                        item_.uri);
                                intent.putExtra(
                                        "com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            String actionNameDownload = analyticsEventName();
                            String activityTitleDownload = getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same path as download-and-play, but with autoplay false, so the file is only
                // cached.
                case 12:
                    //  SAVE
                    if (this.playlist != null)
                    {
                        AudioItem item_ = this.playlist.getItem(position);

                        if (item_ != null &&
                                item_.isDownloadable() &&
                                !item_.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadItem(item_.uri,
                                        false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
                                        item_.uri);
                                intent.putExtra(
                                        "com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    //  CANCEL DOWNLOAD
                    if (this.playlist != null &&
                            this.audioCacheService != null)
                    {
                        AudioItem item_ = this.playlist.getItem(position);
                        if (item_ != null)
                        {
                            this.audioCacheService.cancelDownload(item_.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    this.playTrack(position);

                    String actionNameF = analyticsEventName();
                    String activityTitleF = getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 15:
                    this.playTrack(position);

                    String actionNameR = analyticsEventName();
                    String activityTitleR = getActivityTitleForAnalytics();

                    handled = true;
                    break;

                // Pause and stop are sent only when the service is playing this activity's list
                // and the row is its current track; other rows do nothing.
                case 16:
                    //  PAUSE
                    if (this.audioService != null &&
                            this.playlist != null)
                    {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);

                            final Intent intent = new Intent(
                                    this.audioService.getPauseAction(), null,
                                        Audio307578.this, this.audioService.getClass());

                                startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    //  STOP
                    if (this.audioService != null &&
                            this.playlist != null)
                    {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);

                            final Intent intent = new Intent(
                                    this.audioService.getStopAction(), null,
                                    Audio307578.this, this.audioService.getClass());

                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // For the current track the service position is reset and, with a cache service,
                // the stored progress is set to 0. For other rows only the stored progress is
                // cleared, which needs the cache service. The list redraws only when something
                // changed.
                case 18:
                    //  RESET
                    if (this.audioService != null &&
                        this.playlist != null)
                    {
                        boolean updateDisplay = false;

                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            updateDisplay = true;
                        }
                        else
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                updateDisplay = true;
                            }
                        }

                        if (updateDisplay)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the item's cached file through the bound service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    //  DELETE
                    if (this.playlist != null)
                    {
                        AudioItem item_ = this.playlist.getItem(position);
                        if (item_ != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteItem(item_.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
                                        item_.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Called when an activity you launched exits.
     *
     * @param requestCode  the request code used to start the process
     * @param resultCode   the result code returned by the process
     * @param data         additional data, as an Intent (null if none)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        switch (requestCode)
        {
            // Code 50 comes from the write-settings screen. The grant is re-checked with
            // canWriteSettings rather than read from resultCode, and on success the chain
            // continues to the storage step with the stored request.
            case 50:
                if (this.canWriteSettings())
                {
                    if (this.pendingPermissionType != -1 &&
                            this.pendingTrackIndex != -1)
                    {
                        this.setWithStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed in requestPermissions().
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding
     *                     permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the sound type sent by setWithStoragePermission. Only the first
        // result is checked because a single permission was requested. The pending fields are
        // reset afterwards for every code.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Prepares a dialog for showing.
     * @param id          the ID
     * @param dialog      the dialog
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case GETTING_TRACK_INFO_DIALOG:
                // Runs every time the progress dialog is shown, including after recreation when
                // gettingTrackItem has been restored, so the fetch restarts.
                final AudioItem item = this.gettingTrackItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Streams whose uri has not failed before get a metadata fetch; a stream
                        // that failed before goes straight to showTrackInfo with empty metadata,
                        // which shows its title and description only.
                        if (isNewHtml(item.uri))
                        {
                            this.gettingTrackItem = item;

                            MetadataFetchTask.MetadataCallback metadataCallback =
                                    new MetadataFetchTask.MetadataCallback()
                                    {
                                        @Override
                                        public void onMetadataLoaded(StreamMetadata md) {
                                            Audio307578.this.showTrackInfo(item, md);
                                        }

                                        @Override
                                        public void onMetadataError(String html, int errorCode) {
                                           // Only error codes -3 and -1 record the uri in
                                           // lastBadHtml and block later fetches for it.
                                           switch (errorCode)
                                            {
                                                case -3:
                                                case -1:
                                                    Audio307578.this.lastBadHtml = html;
                                                    break;

                                                default:
                                                    break;
                                            }
                                        }
                                    };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{ item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        this.gettingTrackItem = item;

                        // The callback closes the progress dialog and fills artist, album and year
                        // from the returned info, or blanks them when the info is null; it clears
                        // the statistics text because files have none.
                        TrackInfoCallback infoCallback =
                                new TrackInfoCallback()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo md) {
                                        Audio307578.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Audio307578.this.gettingTrackItem = null;

                                        Audio307578.this.trackInfoTitle = item.title;
                                        if (md != null)
                                        {
                                            Audio307578.this.trackInfoArtist = md.artist;
                                            Audio307578.this.trackInfoAlbum = md.album;
                                            Audio307578.this.trackInfoYear = md.year;
                                        }
                                        else
                                        {
                                            Audio307578.this.trackInfoArtist = "";
                                            Audio307578.this.trackInfoAlbum = "";
                                            Audio307578.this.trackInfoYear = "";
                                        }
                                        Audio307578.this.trackInfoShoutcast = "";
                                        Audio307578.this.trackInfoDescription = item.description;
                                        Audio307578.this.trackInfoScrollY = 0;
                                        Audio307578.this.showingTrackInfo = true;

                                        Audio307578.this.trackInfoTask = null;

                                        Audio307578.this.showDialog(STREAM_INFORMATION_DIALOG);
                                    }
                                };
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask assetTask =
                                    new AssetTrackInfoTask(infoCallback);
                            this.trackInfoTask = assetTask;
                            try
                            {
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"
                                // through AssetManager.openFd.
                                String url = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + '/' + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(url) });
                            }
                            catch (IOException e)
                            {
                                //  Log the stack trace
                                e.printStackTrace();
                                // If the asset cannot be opened, the fetch is abandoned and a
                                // dialog with just the title and description is posted instead.
                                this.trackInfoTask = null;
                                this.gettingTrackItem = null;
                                if (this.mainHandler != null)
                                {
                                    this.mainHandler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run() {
                                                    Audio307578.this.
                                                            removeDialog(
                                                                    GETTING_TRACK_INFO_DIALOG);
                                                    Audio307578.this.gettingTrackItem = null;
                                                    Audio307578.this.trackInfoTask = null;

                                                    Audio307578.this.trackInfoTitle = item.title;
                                                    Audio307578.this.trackInfoArtist = "";
                                                    Audio307578.this.trackInfoAlbum = "";
                                                    Audio307578.this.trackInfoYear = "";
                                                    Audio307578.this.trackInfoShoutcast = "";
                                                    Audio307578.this.trackInfoDescription = item.description;
                                                    Audio307578.this.trackInfoScrollY = 0;
                                                    Audio307578.this.showingTrackInfo = true;

                                                    Audio307578.this.
                                                            showDialog(STREAM_INFORMATION_DIALOG);
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTask =
                                    new RemoteTrackInfoTask(infoCallback);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else if (this.mainHandler != null)
                {
                    // Without an item the progress dialog is removed and a toast shown. Both are
                    // posted, so they run after the current prepare call returns.
                    this.mainHandler.post(
                            new Runnable()
                            {
                                @Override
                                public void run() {
                                    Audio307578.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    Toast.makeText(Audio307578.this,
                                            R.string.unable_to_get_track_info,
                                            Toast.LENGTH_LONG).
                                            show();
                                }
                            }
                    );
                }

                break;

            case STREAM_INFORMATION_DIALOG:
                // Each section (artist, album, year, statistics, description) shows its heading,
                // divider line and text only when the text is non-empty, and sets them GONE
                // otherwise, so earlier content never remains visible. A missing title shows the
                // track_has_no_title string.
                if (this.showingTrackInfo &&
                        this.trackInfoDialogView != null)
                {
                    TextView textView =
                            (TextView)this.trackInfoDialogView.
                            findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (this.trackInfoTitle != null &&
                                this.trackInfoTitle.length() > 0)
                        {
                            textView.setText(this.trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView =
                            this.trackInfoDialogView.
                                    findViewById(R.id.artist_heading);
                    View artistLineTopView =
                            this.trackInfoDialogView.
                                    findViewById(R.id.artist_line);
                    textView =
                            (TextView)this.trackInfoDialogView.
                                    findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null &&
                            this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineTopView != null)
                        {
                            artistLineTopView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineTopView != null)
                        {
                            artistLineTopView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView =
                            this.trackInfoDialogView.findViewById(
                                    R.id.album_heading);
                    View albumLineTopView =
                            this.trackInfoDialogView.
                                    findViewById(R.id.album_line);
                    textView =
                            (TextView)this.trackInfoDialogView.
                                    findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null &&
                            this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineTopView != null)
                        {
                            albumLineTopView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineTopView != null)
                        {
                            albumLineTopView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView =
                            this.trackInfoDialogView.findViewById(R.id.year_heading);
                    View yearLineTopView =
                            this.trackInfoDialogView.findViewById(R.id.year_line);
                    textView =
                            (TextView)this.trackInfoDialogView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineTopView != null)
                        {
                            yearLineTopView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineTopView != null)
                        {
                            yearLineTopView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView =
                            this.trackInfoDialogView.
                                    findViewById(R.id.shoutcast_heading);
                    View shoutcastLineTopView =
                            this.trackInfoDialogView.
                                    findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView)this.trackInfoDialogView.
                                    findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineTopView != null)
                        {
                            shoutcastLineTopView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineTopView != null)
                        {
                            shoutcastLineTopView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView =
                            this.trackInfoDialogView.findViewById(
                                    R.id.description_heading);
                    View descriptionLineTopView =
                            this.trackInfoDialogView.
                                    findViewById(R.id.description_line);
                    textView =
                            (TextView)this.trackInfoDialogView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null &&
                            this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineTopView != null)
                        {
                            descriptionLineTopView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)this.trackInfoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so that it runs after the dialog has laid
                                // out its new text; scrolling at once would be clamped by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                Audio307578.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineTopView != null)
                        {
                            descriptionLineTopView.
                                    setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Prepares a menu for display.
     * @param menu   the menu to display
     *
     * @return the value of the parent class's method
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The repeat item matching the stored mode is checked; OFF, or any mode not listed, checks
        // repeat_mode_off.
        int checkedId = R.id.repeat_mode_off;
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = submenu.findItem(checkedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for when the activity is starting.
     */
     @Override
     protected void onStart() {
         super.onStart();

         // The player preference is read on each start.
         this.playerPreference =
                PodcastPreferences.getPlayerType(this);

         // The bind carries the soundboard START action and player type 1. It happens only when no
         // binding exists or is pending; playTrack may already have requested one.
         if (!this.serviceBound && !this.serviceBindRequested)
         {
             //  bind to the audio service
             this.serviceBindRequested = true;
             Intent intent = new Intent(
                     "com.ellelor.mlbbnewheroringtones.soundboard.action.START",
                     null, this, SoundboardService.class);
             intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
             bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         }

         // Each receiver is registered only when its field is null. onStop unregisters it and
         // nulls the field, so every start registers exactly once.
         if (Audio307578.this.audioServiceReceiver == null)
         {
             IntentFilter audioServiceFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
             audioServiceFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
             audioServiceFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
             audioServiceFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
             audioServiceFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
             audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
             Audio307578.this.audioServiceReceiver = new AudioServiceReceiver();
             if (Audio307578.this.audioServiceReceiver != null) {
                 this.registerReceiver(audioServiceReceiver, audioServiceFilter);
             }
         }

         if (Audio307578.this.setRingtoneReceiver == null)
         {
             IntentFilter ringtoneFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
             ringtoneFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
             ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
             Audio307578.this.setRingtoneReceiver = new SetRingtoneReceiver();
             if (Audio307578.this.setRingtoneReceiver != null) {
                 this.registerReceiver(Audio307578.this.setRingtoneReceiver, ringtoneFilter);
             }
         }

         if (Audio307578.this.playlistManagerReceiver == null)
         {
             IntentFilter playlistFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_LOADED");
             playlistFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
             playlistFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_SAVED");
             playlistFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
             playlistFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307578.PlaylistManager.broadcast.ERROR");
             playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
             Audio307578.this.playlistManagerReceiver = new PlaylistManagerReceiver();
             if (Audio307578.this.playlistManagerReceiver != null) {
                 this.registerReceiver(Audio307578.this.playlistManagerReceiver, playlistFilter);
             }
         }
     }

    /**
     * Called when you are no longer visible to the user.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (this.playlistExpandable &&
                !Audio307578_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }

        // The cache refresh is cancelled so it does not keep working after the activity stops.
        if (this.cacheRefreshTask != null)
        {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        // The binding is released even if only requested. Both flags are cleared so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBindRequested)
        {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Once unregistered, broadcasts sent while the activity is stopped are not seen; the next
        // onStart registers fresh receivers.
        if (Audio307578.this.audioServiceReceiver != null) {
            this.unregisterReceiver(Audio307578.this.audioServiceReceiver);
            Audio307578.this.audioServiceReceiver = null;
        }
        if (Audio307578.this.setRingtoneReceiver != null) {
            this.unregisterReceiver(Audio307578.this.setRingtoneReceiver);
            Audio307578.this.setRingtoneReceiver = null;
        }
        if (Audio307578.this.playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            Audio307578.this.playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        this.progressBar = null;

        this.hideRefreshAction();
    }

    /**
     * Called for Activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Playback is stopped unless the activity is being recreated for a configuration change.
        if (this.audioService != null &&
                !configurationRetained &&
                this.audioService.isPlaying())
        {
            final Intent intent = new Intent(this.audioService.getStopAction(),
                    null, Audio307578.this, this.audioService.getClass());

            this.startService(intent);
        }

        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;

        this.audioService = null;
    }

    /**
     * Called for Activity
     */
    @Override
    protected void onPause() {

        super.onPause();

        //  If playing and the screen was not rotated, stop playing.
        if (this.audioService != null &&
                this.audioService.isPlaying())
        {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null)
            {
                int currentRotation = display.getRotation();
                if (this.lastRotation == currentRotation)
                {
                    this.startService(new Intent(this.audioService.
                                    getStopAction(), null,
                            Audio307578.this, this.audioService.getClass()));
                }
            }
        }

        this.saveListIndex();

        // Cleared here so that only onRetainCustomNonConfigurationInstance, which runs after this,
        // can set it for the coming onDestroy.
        this.configurationRetained = false;
    }

    /**
     * Called for Activity
     */
    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home button or a similar user action stops playback, unless the
        // activity is being recreated for a configuration change.
        if (this.audioService != null &&
                !this.configurationRetained &&
                this.audioService.isPlaying())
        {
            final Intent intent = new Intent(this.audioService.getStopAction(),
                    null, Audio307578.this, this.audioService.getClass());

            this.startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when any player buttons are clicked
     *
     * @param v  the view on which onClick() was asserted
     */
    @Override
    public void onClick(View v) {

        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                //  PLAY
                if (this.audioService != null)
                {
                    // Play hands the service this playlist and asks it to play the playlist's
                    // current index, or index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;

                    final Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, Audio307578.this, this.audioService.getClass());

                    intent.putExtra(
                            "com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX",
                                (this.playlist != null ?
                                        this.playlist.getCurrentIndex() :
                                        0));
                    intent.putExtra(
                            "com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE",
                            1);

                    this.startService(intent);

                    String actionName = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                //  PAUSE
                if (this.audioService != null)
                {
                    final Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, Audio307578.this, this.audioService.getClass());

                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                //  STOP
                if (this.audioService != null)
                {
                    final Intent intent = new Intent(this.audioService.getStopAction(),
                            null, Audio307578.this, this.audioService.getClass());

                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                //  SKIP PREVIOUS
                if (this.isPlayingPlaylist())
                {
                    final Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null, Audio307578.this, this.audioService.getClass());

                    this.startService(intent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                //  SKIP NEXT
                if (this.isPlayingPlaylist())
                {
                    final Intent intent = new Intent(this.audioService.getNextAction(),
                            null, Audio307578.this, this.audioService.getClass());

                    this.startService(intent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator only computes the next mode and its message and does not
                // store either.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = Audio307578.this.getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                // a toast for each new mode.
                switch (repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the refresh action.
     *
     * If the refresh menu item exists, starts its progress display;
     * otherwise sets a flag so that the menu calls this method again
     * once it has been created.
     */
    private void showRefreshAction() {

        if (this.refreshMenuItem != null)
        {
            // Replaces the item's normal view with the refresh_progress layout as its action view.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);

            this.progressPending = false;
        }
        else
        {
            //  This method will be called again by the menu
            //  when it is created:
            this.progressPending = true;
        }
    }

    /**
     * Hides the refresh action.
     *
     * If the refresh menu item exists, stops its progress display.
     */
    private void hideRefreshAction() {

        if (this.refreshMenuItem != null)
        {
            // A null action view puts the item's normal icon back.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        // Cleared even when there is no item, so a menu created later does not show a spinner that
        // is no longer wanted.
        this.progressPending = false;
    }


}
