/*
 * Runs a soundboard screen: a list of audio tracks defined by resource arrays, played through a
 * bound SoundboardService, with per-track actions to set a track as ringtone, notification or
 * alarm sound, to share it, or to show its details. The playlist is either built at once from the
 * arrays or loaded and expanded by Audio307593_PlaylistManager, which answers through broadcasts
 * handled by PlaylistManagerReceiver. Each new playlist goes to the RecyclerView adapter and,
 * through syncActivePlaylist, to the audio service. The service takes commands as started-service
 * intents and reports state back by broadcast. onStart binds the service and registers the
 * receivers, and onStop undoes both.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The list adapter calls back into this activity for row taps and for context-menu creation, and
 * the player buttons in the layout use it as their click listener.
 */
public class Audio307593 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    //
    // -----------------------------------------------------------------------------------------------------------------
    //      AppAnalytics
    // -----------------------------------------------------------------------------------------------------------------
    //
    private static String getEventName() {
        // Lower-cases the literal, so the result is "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      PlaylistManagerReceiver
    // -----------------------------------------------------------------------------------------------------------------
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the playlist manager's replies for the actions registered in onStart. LOADED
         * and EXPANDED both take the manager's new playlist, keep the current repeat and shuffle
         * modes, and push the list to the adapter and the player. NOT_LOADED falls back to a fresh
         * expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced. It is true when the service is bound and
                // either holds no playlist or holds one that isSameAs the old list, meaning the
                // player was following this screen's list and should follow the new one too.
                boolean needUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before the swap so that the new list keeps the user's
                // settings rather than whatever modes the manager's copy was built or saved with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                //
                Playlist newPlaylist = Audio307593_PlaylistManager.getPlaylist();
                // A null result from the manager leaves the old playlist, the rows and the player
                // untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the active playlist if it needs it
                    syncActivePlaylist(playlist);
                    // refreshList hands the new list to the adapter and scrolls back to the saved
                    // list index.
                    refreshList();
                    // Written back through the manager, so the stored copy carries the modes
                    // applied above.
                    savePlaylist();

                    // Re-points the player at the new list when the flag computed above was set.
                    // playerType 1 is the value this activity uses on every service call and play
                    // intent.
                    if (needUpdate) {
                        Audio307593.this.audioService.setPlaylist(playlist);
                        Audio307593.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so an expansion from the resource arrays is
                // started instead, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same test as for LOADED, again taken before the playlist field changes.
                boolean needUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                //
                Playlist newPlaylist = Audio307593_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the active playlist if it needs it
                    syncActivePlaylist(playlist);
                    // There is no savePlaylist here, because expandPlaylist asks the manager to
                    // save after expanding by passing SAVE_AFTER_EXPANDING.
                    refreshList();

                    if (needUpdate) {
                        Audio307593.this.audioService.setPlaylist(playlist);
                        Audio307593.this.audioService.playerType = 1;
                    }
                }
                // Ends the spinner that expandPlaylist or onCreate started, whether or not a
                // playlist arrived.
                stopRefreshAnimation();
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException on any other text, and a missing extra skips the
                // switch.
                String errorString = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        // The refresh animation is only started around expansion, so only a failed
                        // expansion needs to stop it here.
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

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      SetRingtoneReceiver
    // -----------------------------------------------------------------------------------------------------------------
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; the body
         * compares the action string but changes no state and shows nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      AudioServiceReceiver
    // -----------------------------------------------------------------------------------------------------------------
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts on player broadcasts only while the service's playlist isSameAs this screen's list,
         * so updates about another list's playback never touch these rows, the seek bar or the
         * status line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String category = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

                    // A state change can alter which row shows as playing or paused, so every row
                    // is rebound.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is cleared in onStop, so position updates are ignored until it is
                    // set again.
                    if (seekBar != null) {
                        // The extra defaults to 0 when absent, and the same value drives both the
                        // seek bar and the formatted time, so the two stay in step.
                        int playbackSecs = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playbackSecs);

                        // The text view is looked up lazily and cached, the same way
                        // showStatusText handles the title view.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(playbackSecs));
                        }
                    }
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Now-playing text is not shown here.
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
                    // The message replaces the track title line and is kept in statusText, so
                    // onSaveInstanceState carries it over to a recreated activity.
                    String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      AudioCacheServiceReceiver
    // -----------------------------------------------------------------------------------------------------------------
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      RefreshCacheStateTask
    // -----------------------------------------------------------------------------------------------------------------
    //

    final class RefreshCacheStateTask extends AsyncTask {

        /**
         * Parent activity.
         */
        Audio307593 activity;

        /**
         * Reconciles cache records with the files on disk and with the player, on AsyncTask's
         * background thread. With a bound player it also corrects each track's cache state: queued
         * items start downloading when auto-download is on, stale PLAYING or STREAMING marks
         * become STOPPED, and the item the player holds is marked STREAMING, PLAYING or PAUSED.
         * Without a player only the saved flag is checked. The result says whether any record
         * changed, so onPostExecute can skip a needless list refresh.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing can be reconciled without a list or a cache service, so false is returned
            // and no refresh follows.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }

            boolean cacheEnabled = CachePreferences.isStorageAvailable();
            boolean queueWhenReceivedOnWiFiOnly = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // The player's current item only counts when the player is on this list; otherwise
                // each row below is compared against AudioItem.empty().
                boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem playerItem = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                int numTracks = activity.playlist.size();

                // isCancelled is checked on every track, so a cancel(true) from onStop ends the
                // loop early instead of finishing the whole list.
                for (int track = 0; track < numTracks && !isCancelled(); track++) {
                    AudioItem item = activity.playlist.getItem(track);
                    // Null entries are skipped and do not count as a change.
                    if (item == null) {
                        continue;
                    }
                    String cacheUri = item.uri;
                    boolean isPlayerItem = item.isSameAs(playerItem);

                    if (activity.cacheService.containsItem(cacheUri)) {
                        // Item is in the cache
                        CacheItem cacheItem = activity.cacheService.getItem(cacheUri);

                        if (cacheItem.saved) {
                            // Item is cached
                            if (!cacheEnabled || !activity.isCachedFileAvailable(cacheUri)) {
                                // If caching is disabled or the local copy is not available,
                                // delete the cached file.
                                //
                                activity.cacheService.setSaved(cacheUri, false);
                                // Any record edit sets changed, which onPostExecute turns into a
                                // single adapter refresh instead of one per track.
                                changed = true;
                            }
                        }

                        // Check on the item's state
                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, a QUEUED item that can be downloaded and is not a
                        // live stream is started now. The two false arguments are the same ones
                        // the CACHE context action passes, not the DOWNLOAD one.
                        if (queueWhenReceivedOnWiFiOnly && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadItem(item.uri, false, false);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark is kept only when this list is the
                            // player's list and this row is its current item; every other row with
                            // such a mark is set to STOPPED.
                            if (!isActivePlaylist || !isPlayerItem) {
                                // The active playlist isn't active or this isn't its player item.
                                // Set our state as stopped.
                                //
                                activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Separate "if" because we might have just cleared the state
                    if (isActivePlaylist && isPlayerItem) {
                        // Runs whether or not the item had a cache record. Streaming is tested
                        // before plain playing, and a player that is neither playing nor paused
                        // leaves the record as it was.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                //
                // Expedited state refresh when the playback service isn't present.
                //
                int numTracks = activity.playlist.size();
                // Same saved-flag check as above. There are no state updates here because there is
                // no player to compare against.
                for (int track = 0; track < numTracks && !isCancelled(); track++) {
                    AudioItem item = activity.playlist.getItem(track);
                    if (item == null) {
                        continue;
                    }
                    String cacheUri = item.uri;

                    if (activity.cacheService.containsItem(cacheUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(cacheUri);

                        if (cacheItem.saved) {
                            // Item is cached
                            if (!cacheEnabled || !activity.isCachedFileAvailable(cacheUri)) {
                                // If caching is disabled or the local copy is not available,
                                // delete the cached file.
                                //
                                activity.cacheService.setSaved(cacheUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task is declared with raw Object types, and onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches the Boolean built in doInBackground.
            Boolean changed = (Boolean) result;

            // Cancelled
            if (isCancelled()) {
                return;
            }

            // doInBackground always returns a non-null Boolean, so the unboxing has a value;
            // recyclerView is tested because the adapter lives on it.
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      Analytics
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource that onCreate uses for the toolbar title.
        return getString(R.string.Audio307593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label; getEventName builds its event name from the same word.
        return "Soundboard";
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onCreate
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public void onCreate(Bundle inState) {
        // recyclerView is looked up right after this call, so the layout from setContentView()
        // must already be in place; a null recycler would throw on the next line.
        super.onCreate(inState);
        setToolbarTitle(R.string.Audio307593_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, which fits a list
        // whose data is swapped through setPlaylist.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved, and the field initializer sets it, so the theme lookup runs
        // once per instance.
        if (themeColor == -1) {
            themeColor = ResourceHelper.getThemeColor(this);
        }
        boolean trackInfoPending = false;

        // Restores the fields written by onSaveInstanceState. The keys must match that method's
        // exactly, including "LastBad7Html".
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastBadHtml = inState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog means track info will be shown again, and
            // that changes the load age chosen below.
            trackInfoPending = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            // Re-shows the last player error on the title line.
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressPending = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is never carried across recreation. refreshList and the service connection
        // only act when this flag is true.
        pendingAutoPlay = false;

        // While the manager is busy, its result arrives later through PlaylistManagerReceiver, so
        // no new load or build is started here.
        if (!Audio307593_PlaylistManager.isLoadingOrExpanding(this)) {
            // We haven't expanded the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307593_track_types, R.array.Audio307593_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved version may be up to a day old, unless track info is being shown.
                //
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Simple file list
                //
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id string that expandPlaylist gives its seed list.
                builder.playlistId = "Audio307593/playlist_790458_617121_307593";
                builder = builder.addTracks(this, R.array.Audio307593_track_files, R.array.Audio307593_track_titles, R.array.Audio307593_track_descriptions, R.array.Audio307593_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A list built here is never saved through the manager, because onStop only saves
                // expandable lists.
                playlist = builder.build();

                refreshList();
            }
        } else {
            // We've already expanded the playlist
            //
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307593_track_types, R.array.Audio307593_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A load in progress shows no spinner; only an expansion in progress does.
            if (Audio307593_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is the value onPause compares against before deciding whether
        // to stop playback.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onResume
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onResume() {
        super.onResume();
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onStart
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceStarting prevents a second bindService while the first bind is still pending.
        // Both flags are cleared in onStop after unbinding.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action and PLAYER_TYPE 1 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if needed, and audioConnection receives it.
            Intent audioIntent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
            audioIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters them and nulls the
        // fields, so the next onStart registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onRestart
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists can go stale, so lists built from the arrays need no reload when
        // the user returns.
        if (playlistExpandable) {
            AdManager.refresh();

            // The manager's last status picks how to refresh. Any status other than EXPANDED or
            // SAVED leaves the current list as it is.
            PlaylistStatus status = Audio307593_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load a saved version of the playlist if it is no more than a day old.
                loadPlaylist(86400000L);
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onPause
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onPause() {
        super.onPause();

        // Stop playback unless the pause comes from a rotation
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    // Stop goes out as a started-service intent for the action the service itself
                    // names, the same pattern used for every player command here.
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
        }
        // Saved on every pause so that refreshList can scroll back to the same row.
        saveListIndex();
        // Reset here so that only a later onRetainCustomNonConfigurationInstance can set it before
        // onDestroy reads it. That call comes after onPause when the activity is recreated for a
        // configuration change.
        retainingInstance = false;
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onUserLeaveHint
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves through Home or a similar action; playback stops unless a
        // configuration change has been flagged.
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onStop
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since an expansion started here
        // already saves when it finishes.
        if (playlistExpandable && !Audio307593_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background pass, and the field is nulled once the task is
        // cancelled.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding is needed even while the bind is still starting, because bindService has
        // already been called.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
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

        // The cached view references are dropped. With seekBar null, position broadcasts and the
        // progress updater leave the seek bar alone.
        trackTitleView = null;
        seekBar = null;

        // Ends any spinner and clears progressPending, so a later menu creation does not restart
        // it.
        stopRefreshAnimation();
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onBackPressed
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onDestroy
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onDestroy() {
        // A retained instance means a configuration change, so playback continues into the new
        // activity; otherwise a playing service is stopped.
        super.onDestroy();

        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
        }

        // Any running track info fetch is cancelled and forgotten, together with the item it was
        // for.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // Only the reference is dropped here; onStop has already unbound the service.
        audioService = null;
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onRetainCustomNonConfigurationInstance
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags this destruction as a configuration change, which makes onDestroy leave playback
        // running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onSaveInstanceState
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending. When the key is absent, onCreate reads a null
        // item.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the open dialog's view just before saving; otherwise
        // the last stored value is saved.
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

        // The spinner's pending flag is kept, so a recreated menu can restart the animation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onRestoreInstanceState
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      setContentView
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout; onCreate and the receivers look up recycler,
        // track_title and time_current in it.
        setContentView(R.layout.audio_main);
    }
    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onToolbarSwatchReady
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 marks that no colour was supplied, in which case the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      isToolbarEnabled
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      getHandleCustomWindowColor
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      getParentClassNamesArray
    // -----------------------------------------------------------------------------------------------------------------
    //

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      isDetailActivity
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onCreateOptionsMenu
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Items that are not wanted on this screen are removed after inflating rather than hidden.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When sharing is on, the share item is always shown as an action with its icon.
        if (shareButtonEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share item
            menu.removeItem(R.id.share);
        }

        // Refresh is only offered for expandable lists. Keeping the item in refreshMenuItem lets
        // the spinner be attached to it, and a spinner requested before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // Remove the Refresh item and initialize the menu item tracker to null
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater, with false as its boolean
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onPrepareOptionsMenu
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu item that matches the stored mode; the OFF case keeps the
        // default repeat_mode_off id.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                // getRepeatMode reads preferences, so the check shows the last saved choice even
                // when no playlist exists.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onOptionsItemSelected
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled case leaves handled true, and unhandled ones reach the superclass through
        // the final return.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, because the expanded list resets the adapter
                // and refreshList then restores the position.
                saveListIndex();
                expandPlaylist();

                // Log data
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This action only ever shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the player: first its now-playing text, unless empty or equal
                // to no_track, then the URI of a remote current item. Without an active player the
                // list's current item is described, and with neither the app name is used.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            case R.id.repeat_mode_off:
                RepeatMode repeatOff = RepeatMode.OFF;
                // Repeat choices need a loaded list; without one the item is passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(repeatOff, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                RepeatMode repeatSingle = RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatSingle, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                RepeatMode repeatAll = RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatAll, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle mode is not applied; the item is left to the superclass.
                ShuffleMode shuffleOn = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleOff = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            // The stop intent is sent whenever the service is bound, regardless of its state.
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            default:
                handled = false;
        }

        // The superclass only sees items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onCreateDialog
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Builds the two managed dialogs this screen uses; their contents are filled in
        // onPrepareDialog each time they are shown.
        switch (id) {
            case DL_TRACK_INFO:
                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads for the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing showingTrackInfo stops onPrepareDialog from filling the
                                // view and keeps the dialog from being restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DL_GETTING_TRACK_INFO:
                // Indeterminate progress dialog shown while onPrepareDialog runs the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleans up only when a fetch was started. removeDialog discards the
                        // dialog, so the next showDialog creates and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DL_GETTING_TRACK_INFO);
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

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onPrepareDialog
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        // Both dialogs are filled here rather than in onCreateDialog, since a managed dialog is
        // created once but prepared on every showDialog.
        if (id == DL_TRACK_INFO) {
            // Nothing is filled unless the info flag is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv;
            View heading;
            View line;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A null or empty title shows track_has_no_title instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream stats, description) shows its
            // heading, divider line and text only when the value is non-empty. Otherwise all three
            // are GONE, so no empty heading is left.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);

                    tv.setVisibility(View.VISIBLE);

                    // After setting the desired text, restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted to the view's queue so the scroll runs after this pass has set
                        // the text. trackInfoScrollY is 0 for a new dialog and the saved value
                        // after recreation.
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
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DL_GETTING_TRACK_INFO) {
            // gettingTrackItem was set by the track info context action or restored from saved
            // state.
            final AudioItem item = gettingTrackItem;
            // Without an item the dialog cannot be filled, so it is removed and a message shown,
            // posted to run after the current show finishes.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DL_GETTING_TRACK_INFO);
                            Toast.makeText(Audio307593.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }

            // Live streams get stream metadata instead of tag data.
            if (item.type.isLiveStream()) {
                // The fetch is skipped when the item's URI equals lastBadHtml, the text stored by
                // an earlier fetch error. In that case empty metadata gives a dialog with only the
                // title and description.
                if (hasNewBadHtml(item.uri)) {

                    gettingTrackItem = item;
                    MetadataFetchTask.MetadataCallback shoutcastInfoCallback = new MetadataFetchTask.MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onMetadataError(String badHtml, int status) {
                            // Only statuses -3 and -1 record the returned text in lastBadHtml; any
                            // other error status changes nothing here.
                            switch (status) {
                                case -3:
                                case -1:
                                    lastBadHtml = badHtml;
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    // The task is kept in trackInfoTask so that cancelling the progress dialog can
                    // cancel it.
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(shoutcastInfoCallback);
                    trackInfoTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[]{item.uri});

                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                // Recorded again so that onSaveInstanceState keeps it until the callback clears
                // it.
                gettingTrackItem = item;

                // Shared by the asset and remote tasks. It removes the progress dialog, fills the
                // info fields from the item and any tag data, and opens the info dialog; a null
                // trackInfo leaves artist, album and year empty.
                TrackInfoCallback callback = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        removeDialog(DL_GETTING_TRACK_INFO);
                        gettingTrackItem = null;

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

                        trackInfoTask = null;

                        showDialog(DL_TRACK_INFO);
                    }
                };
                // Assets are opened by path under the playlist's folder.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String trackFileName = item.uri;
                        String assetFolderPath = playlist != null ? playlist.folder : null;
                        // A non-empty folder is added as a prefix: folder "sounds" and URI "a.mp3"
                        // give "sounds/a.mp3". A null or empty folder leaves the URI as it is.
                        if (assetFolderPath != null && !"".equals(assetFolderPath)) {
                            trackFileName = assetFolderPath + "/" + trackFileName;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(trackFileName);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DL_GETTING_TRACK_INFO);
                                    gettingTrackItem = null;
                                    trackInfoTask = null;

                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DL_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read from its URI by a remote task.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onContextItemSelected
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position was placed in the item id by onCreateItemContextMenu, and the group id
        // selects the action.
        boolean handled = true;
        // The item ID carries the track position.
        //
        int position = item.getItemId();
        // -1 means no row, so the superclass handles the item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // onCreateItemContextMenu adds items only in the ringtone, notification, alarm, share and
        // track info groups.
        switch (item.getGroupId()) {

            // Plays the chosen row, the same as a tap on the list.
            case ITEM_MENU_GROUP_PLAY:
                playTrack(position);

                // Log data
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Handled exactly like PLAY; no clip position is passed to playTrack.
            case ITEM_MENU_GROUP_PLAY_FROM_CLIP_POS:
                playTrack(position);

                // Log data
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case ITEM_MENU_GROUP_PAUSE:
                // Playback may be asynchronous, so make sure requested track is the one in progress
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case ITEM_MENU_GROUP_STOP:
                // Playback may be asynchronous, so make sure requested track is the one in progress
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the player's current item the position is reset and the cache progress zeroed.
            // For any other item only the cache progress is zeroed, and that needs the cache
            // service. Rows are rebound only when something was reset.
            case ITEM_MENU_GROUP_DELETE:
                if (audioService != null && playlist != null) {
                    boolean deleteTarget;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // The item is the current one, so reset the player before deleting it
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        deleteTarget = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        deleteTarget = true;
                    } else {
                        deleteTarget = false;
                    }
                    if (deleteTarget) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // The live-stream choice is made later in onPrepareDialog. gettingTrackItem must be
            // set before showDialog, because the prepare step reads it.
            case ITEM_MENU_GROUP_TEXT_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        gettingTrackItem = audioItem;
                        showDialog(DL_GETTING_TRACK_INFO);
                    }
                }
                break;

            case ITEM_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Live streams and items that cannot be downloaded are ignored. A bound
                        // cache service is called directly; without it the same request goes to
                        // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            // Log data
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case ITEM_MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same as DOWNLOAD, except that the cache call's last argument and the
                        // AUTOPLAY extra are false.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case ITEM_MENU_GROUP_CLEAR_CACHE:
                // Needs the bound cache service; cancelDownload is called with the item's URI.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case ITEM_MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // A direct call when the cache service is bound, otherwise a DELETE intent
                        // carrying the URI.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case ITEM_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    shareTrack(position);
                }
                break;
            case ITEM_MENU_GROUP_RINGTONE:
                // Permission to write system settings is checked first. If it is held, the storage
                // permission check follows; if not, the user is sent to the settings screen and
                // onActivityResult resumes the request.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        // Request Settings Permission, then return here
                        //
                        requestSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case ITEM_MENU_GROUP_NOTIFICATION:
                // Same two-step permission path as the ringtone, with the notification request
                // code.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        // Request Settings Permission, then return here
                        //
                        requestSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case ITEM_MENU_GROUP_ALARM:
                // Same two-step permission path again, with the alarm request code.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSIONS_REQUEST_SET_ALARM, position);
                    } else {
                        // Request Settings Permission, then return here
                        //
                        requestSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, position);
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }
    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onRequestPermissionsResult
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] s, int[] ints) {
        // The request code is the PERMISSIONS_REQUEST value passed to requestPermissions, which
        // selects the sound type. pendingRingtoneType holds the track index stored by
        // checkPermissionThenSet.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // Only the first result is checked, since a single permission was requested; a
                // denial simply drops the request.
                if (ints.length > 0 && ints[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (ints.length > 0 && ints[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                if (ints.length > 0 && ints[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, s, ints);
                break;
        }

        // The pending request is cleared after every result, including codes the superclass
        // handles.
        pendingRequestType = PENDING_NULL;
        pendingRingtoneType = -1;
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onCreateItemContextMenu
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuId) {
        // Entries are added only for a valid row. The row position goes into each item's id so
        // onContextItemSelected can recover it.
        if (playlist != null && playlist.isValidIndex(menuId)) {
            AudioItem menuItem = playlist.getItem(menuId);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is added only when isNonPhoneDevice returns true, which
                // happens when there is no TelephonyManager or its phone type is not
                // PHONE_TYPE_NONE.
                if (isNonPhoneDevice()) {
                    menu.add(ITEM_MENU_GROUP_RINGTONE, menuId, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(ITEM_MENU_GROUP_NOTIFICATION, menuId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ITEM_MENU_GROUP_ALARM, menuId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ITEM_MENU_GROUP_SHARE, menuId, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid row.
            menu.add(ITEM_MENU_GROUP_TEXT_INFO, menuId, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onClick
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public void onClick(View view) {
        // Dispatches on view id to the player controls and the shuffle and repeat indicators.
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is switched to this list before playing, starting at the current
                // index, or at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
                startService(playIntent);

                // Log data
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the player on this list the service moves the track. Otherwise only the list's
            // selection moves and the rows are rebound.
            if (isPlaylistActive()) {
                Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(backIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(forwardIntent);
            } else if (playlist != null) {
                // Advances with the MANUAL reason; any wrap-around at the end of the list is
                // decided inside Playlist.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggled mode is computed but not applied
            ShuffleMode shuffleMode = getShuffleMode();
            int msgId = R.string.audio_shuffle_is_on;
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                msgId = R.string.audio_shuffle_is_on;
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                msgId = R.string.audio_shuffle_is_off;
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new mode and
            // showing a toast that names it.
            int msgId = R.string.repeat_is_off;
            RepeatMode newMode;
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    newMode = RepeatMode.ONE_TRACK;
                    msgId = R.string.repeating_current_song;
                    setRepeatMode(newMode, getString(msgId));
                    break;
                case ONE_TRACK:
                    newMode = RepeatMode.ALL_TRACKS;
                    msgId = R.string.repeating_all_songs;
                    setRepeatMode(newMode, getString(msgId));
                    break;
                case ALL_TRACKS:
                    newMode = RepeatMode.OFF;
                    msgId = R.string.repeat_is_off;
                    setRepeatMode(newMode, getString(msgId));
                    break;
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      onItemClicked
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Log data
        getEventName();
        getActivityTitleForAnalytics();
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      Internal methods
    // -----------------------------------------------------------------------------------------------------------------
    //

    private View trackInfoView;
    /**
     * The track info dialog's contents, kept as fields so onSaveInstanceState can save them and
     * onPrepareDialog can fill the view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it stays non-null from the request until a callback or a
     * cancel clears it.
     */
    AudioItem gettingTrackItem;
    /**
     * True while the info dialog should be showing; onPrepareDialog fills nothing when it is
     * false.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch, kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text stored from a failed stream metadata fetch; hasNewBadHtml compares item URIs against
     * it.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate resolves the theme colour.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Last status line text, saved across recreation.
     */
    private String statusText;
    private void showStatusText(String text) {
        // Stored before being shown, so the text survives even when the view is not there yet.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Null input gives false; otherwise the result is true whenever the value differs from
     * lastBadHtml, including when lastBadHtml is null.
     */
    private boolean hasNewBadHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String uri) {
        // All four tests must pass. Short-circuiting keeps getFilePath from being called on a null
        // service or with an empty URI.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Shows stream info for a live item. Task state is cleared at once, and the dialog work is
     * posted through the handler, which was created with the activity, so it runs on the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DL_GETTING_TRACK_INFO);
                    // With metadata the title gets the song title after a blank line: "Station"
                    // and "Song" give "Station", two line separators, then "Song". The stream
                    // section lists status, listeners, peak, maximum and bitrate, one per line.
                    // Otherwise only the item title is shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A metadata status of 0 shows offline; any other value shows online.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items carry no tag data, so artist, album and year are cleared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DL_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Brings the player's playlist in line with a newly loaded list without losing the player's
     * current track.
     */
    private void syncActivePlaylist(Playlist newPlaylist) {
        // Nothing to sync without a bound player or a list.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null) {
            Playlist.prepare();
            // At both call sites playlist already refers to newPlaylist, so this compares the
            // player's list with the new one. When they match, only the playback state is copied.
            if (!activePlaylist.matches((Object) playlist)) {
                // When the player is on some other list, it keeps that list and nothing is
                // changed.
                if (!activePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int activeTrack = activePlaylist.getCurrentIndex();
                // If the active list's current index is missing or points, in the new list, to an
                // item other than the one the player has, the new list is searched first by item
                // and then by URI. A URI match covers items that were rebuilt with the same source.
                if (activeTrack == -1 || !newPlaylist.isValidIndex(activeTrack) || !AudioItem.areSame(newPlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
                    // The shared active playlist doesn't have the correct active track
                    // so look for the correct track and set it
                    //
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null) {
                        activeTrack = newPlaylist.indexOf(playerItem);
                        if (activeTrack == -1) {
                            activeTrack = newPlaylist.indexOfUri(playerItem.uri);
                        }
                    } else {
                        activeTrack = -1;
                    }
                }
                // An index that is still -1 or out of range leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(activeTrack)) {
                    newPlaylist.setCurrentIndex(activeTrack);
                }
            }
            // Carries the player's playback state over to the new list before the new list
            // replaces the old one in the service.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Reached when the player had no list, or had the same list as the new one; in both cases
        // the player now uses newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    /**
     * Selects the row in the list, then asks the service to play it. The list index changes even
     * when the adapter has no item or the service is not bound, and in those cases nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item == null || audioService == null) {
            return;
        }
        // Every play from this screen sets auto-play off, and TRACK_INDEX tells the service which
        // track to play.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Makes showStatusText look the view up again.
        trackTitleView = null;

        // If the service is not bound yet, the play intent doubles as the bind intent, so
        // audioConnection receives the service.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    private void savePlaylist() {
        // The list is handed to the manager through its static setter, not the intent. The file
        // name is the same one loadPlaylist and expandPlaylist pass.
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.action.SAVE", null, this, Audio307593_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307593_playlist.json");
        Audio307593_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {

        // Called after each new playlist; a null recyclerView skips everything, including
        // auto-play.
        if (recyclerView != null) {
            // Create the data adapter if necessary, or reset the adapter data
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as click and context-menu
                // listener; later calls only swap its playlist.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307593));
            } else {
                AudioListAdapter expandAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (expandAdapter != null) {
                    expandAdapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list index position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Uses index 0 when nothing has been saved; the value is written by saveListIndex.
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Auto-play starts track 0 when the player is stopped or paused on another list. A
            // player paused on this list is left for the user to resume.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                boolean autoPlay =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !playlistIsActive);

                if (autoPlay) {
                    playTrack(0);
                }

                // Cleared after the check whether or not playback started, so auto-play is tried
                // only once.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the mode from shared preferences under REPEAT_MODE, defaulting to OFF. valueOf throws
     * IllegalArgumentException on an unknown name, and the playlist, player and OFF fallbacks are
     * reached only when prefs is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Applies the mode to the player and the list, stores it, and shows the message when one is
     * given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One toast is reused, so repeated taps replace its text rather than queueing new
                // toasts.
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
     * Returns SEQUENTIAL on every call, because the local starts non-null and the fallbacks below
     * are not reached.
     */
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

    private void expandPlaylist() {
        // Starts an expansion by the manager. A seed playlist with this screen's id, source and
        // modes is handed over through the static setter, and the intent names the four track
        // arrays and the save file.
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307593_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio307593/playlist_790458_617121_307593";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio307593_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307593_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307593_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307593_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307593_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307593_playlist.json");
        // Asks the manager to save when expansion ends; onStop skips its own save while this is
        // running.
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner, or marks it pending if the refresh item is not in the menu yet.
        startRefreshAnimation();
    }

    /**
     * maxAge is in milliseconds and is passed as MAX_AGE_MILLISECS; callers pass one day or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307593.PlaylistManager.action.LOAD", null, this, Audio307593_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307593_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when both the player and the list exist and the player's playlist isSameAs this
     * one. The receivers and the prev and next buttons rely on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null ?
                playlist.isSameAs(audioService.getPlaylist()) :
                false);
    }

    /**
     * ringtoneIndex is a track position and target a RingtoneManager TYPE constant. The checks run
     * in order: storage mounted, list present, index valid, not a live stream, and for ringtones
     * isNonPhoneDevice true. The first failure shows its toast; success hands item, folder and
     * type to SetRingtoneService.
     */
    private void setAsSound(int ringtoneIndex, int target) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(ringtoneIndex)) {
                    item = playlist.getItem(ringtoneIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String currentRingtoneTypeName = getRingtoneTypeName(target);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, currentRingtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if (!isNonPhoneDevice() && target == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(Audio307593.this, SetRingtoneService.class);
                        setIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", target);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String currentRingtoneTypeName = getRingtoneTypeName(target);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, currentRingtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws, and the
     * callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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

    private boolean canWriteSettings() {
        // From API 23 the user must grant writing settings explicitly; before that the method
        // returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is anything but
     * PHONE_TYPE_NONE.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the text "title (artist, album, year) link", leaving out empty parts. With no title
     * it falls back to the URI alone. A non-empty result is wrapped in the listening_to string,
     * while an empty one, as for a null item, is returned as an empty string.
     */
    private String describeItem(AudioItem item) {
        // For example, title "Song", artist "Band", album "Live" and no year give "Song (Band,
        // Live)". A remote item then gets a space and its URI, and the result is wrapped in
        // listening_to.
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                description = item.title;

                // The bracket lists artist, album and year in that order, comma-separated, and
                // skips the empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Shares one row as plain text through ACTION_SEND; a row with neither title nor URI falls
     * back to the app name.
     */
    private void shareTrack(int position) {
        Intent shareIntent = null;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String description = describeItem(item);
                // describeItem returns an empty string when there is nothing to describe.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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

    /**
     * Without the menu item the request is remembered in progressPending, which
     * onCreateOptionsMenu consumes.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the plain refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // Save the current scroll position in the list
            //
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      checkPermissionThenSet
    // -----------------------------------------------------------------------------------------------------------------
    //

    private void checkPermissionThenSet(int type, int index) {
        // Pend this request, then check permission.
        pendingRequestType = type;
        // Type and index are stored first, because the permission result arrives later in
        // onRequestPermissionsResult and the rationale dialog's listener reads pendingRequestType.
        pendingRingtoneType = index;
        // WRITE_EXTERNAL_STORAGE must be held before setAsSound runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user confirms first. The request
            // code is the pending type, so onRequestPermissionsResult can tell the three sound
            // types apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // ...then tell the user why the permission is required
                String prompt;
                prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio307593.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = PENDING_NULL;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = PENDING_NULL;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested at once with the type as
                // request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // ...otherwise if the permission is pre-granted run the action as it would be in a "just-granted" scenario
            switch (type) {
                // The permission is already held, so the sound is set immediately and the pending
                // request cleared, just as onRequestPermissionsResult would do.
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = PENDING_NULL;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One pending sound request at a time: its request code, PENDING_NULL when there is none, and
     * the track index, -1 when there is none.
     */
    private int pendingRequestType = PENDING_NULL;
    private int pendingRingtoneType = -1;

    /**
     * Explains the need, then opens the system screen for writing settings. The result comes back
     * to onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int type, int index) {
        // Pend this request, then ask for the settings permission.
        pendingRequestType = type;
        pendingRingtoneType = index;

        // ...then tell the user why the permission is required
        String message;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app's own package.
                        requestIntent.setData(Uri.parse("package:" + "com.ellelor.mlbbnewheroringtones"));
                        startActivityForResult(requestIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = PENDING_NULL;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = PENDING_NULL;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant result, so canWriteSettings is checked again. If
        // writing is now allowed, the stored request resumes with the storage permission check.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // Retry a pending request now that settings may be written
                //
                if (pendingRequestType != PENDING_NULL && pendingRingtoneType != -1) {
                    checkPermissionThenSet(pendingRequestType, pendingRingtoneType);
                }
            } else {
                pendingRequestType = PENDING_NULL;
                pendingRingtoneType = -1;
            }
        }

        // Every result, including other request codes, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ask the user a question in the form of a yes/no button prompt.
     * (The answer is handled by the dialog listeners.)
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // back or a touch outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      AudioService support
    // -----------------------------------------------------------------------------------------------------------------
    //

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    //
    // The name of the cache data persistence file to use for this activity.
    //
    private static final String CACHE_FILENAME = "Audio307593_cache.dat";

    /**
     * Default value until onStart reads the stored player type.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * The current {@link Toast} pop-up.
     */
    private Toast toast = null;

    // A handler for executing timed tasks.
    //
    private final Handler handler = new Handler();

    // Updates the seek bar and the current time while playing.
    //
    private Runnable progressUpdater = new Runnable() {

        // Polls the bound player once a second, sending the position to the seek bar and the time
        // text. It reposts itself only while the player is playing, so it stops on its own after a
        // pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 still reaches the seek bar, and the time then reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

        private void setTimeText(String text) {

            if (timeCurrentView == null) {
                timeCurrentView = (TextView) findViewById(R.id.time_current);
            }

            if (timeCurrentView != null) {
                timeCurrentView.setText(text);
            }
        }
    };
    /**
     * When set, the first chance to play starts track 0; onCreate clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. True means the
     * activity is being recreated, so onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    /**
     * Whether the list comes from the manager; decided in onCreate from the track arrays and saved
     * across recreation.
     */
    private boolean playlistExpandable;

    /**
     * serviceBound becomes true once audioConnection receives the service, and serviceStarting
     * runs from bindService until onStop. onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // The audio framework
    //
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, cache actions go to AudioCacheService as intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private RefreshCacheStateTask cacheStateTask;
    //
    private Playlist playlist;

    //
    // General UI support
    //
    private TextView trackTitleView;
    /**
     * Looked up lazily and cached.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private int initialFlagsA = 0xDFFFFFFF;
    private int initialFlagsB = 0xDFFFFFFF;

    private boolean progressPending; // Start the refresh animation once the refresh menu item exists
    /**
     * True when the refresh menu item should be kept; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the menu keeps the refresh item, null otherwise.
     */
    private MenuItem refreshMenuItem;

    // Which context menu entries and menu buttons are offered
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Display rotation captured in onCreate, -1 before that; onPause reads it.
     */
    private int lastRotation = -1;

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      Service connections
    // -----------------------------------------------------------------------------------------------------------------
    //

    //
    // Service connection.
    //
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is a ServiceBinder whose serviceRef yields the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Set the playlist prior to calling play()
            if (playlist != null && audioService != null) {
                // An empty player takes this list. A player already on the same list keeps its own
                // instance, and this screen and the adapter adopt it so both share one current
                // index. A player on another list is left alone.
                Playlist activeList = audioService.getPlaylist();
                if (activeList == null || activeList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(activeList)) {
                    playlist = activeList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(activeList);
                    }
                }

                // Auto-play requested before binding finished runs here, once the service is
                // available.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // switchCache points the service at this screen's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Any pending cache load is dropped along with the connection.
            pendingLoad = null;
        }
    };

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      BlinkTimer
    // -----------------------------------------------------------------------------------------------------------------
    //

    private boolean blinkVisible = false;
    /**
     * Each run toggles the visibility of the current time. Since blinkVisible starts false, the
     * first run hides the view and the next one shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      Request codes and menu groups
    // -----------------------------------------------------------------------------------------------------------------
    //

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Permission request codes for the three sound types, passed to requestPermissions and matched
     * in onRequestPermissionsResult and checkPermissionThenSet.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * Marks that no sound request is pending.
     */
    private static final int PENDING_NULL = -1;

    // Ringtone
    private static final int ITEM_MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids that onContextItemSelected switches on, while each item's id holds
     * the row position.
     */
    private static final int ITEM_MENU_GROUP_NOTIFICATION = 2;
    private static final int ITEM_MENU_GROUP_ALARM = 3;
    private static final int ITEM_MENU_GROUP_SHARE = 4;

    static final private int ITEM_MENU_GROUP_TEXT_INFO = 6;
    // Offline
    static final private int ITEM_MENU_GROUP_DOWNLOAD = 11;
    static final private int ITEM_MENU_GROUP_CACHE = 12;
    static final private int ITEM_MENU_GROUP_CLEAR_CACHE = 13;
    // Playback
    static final private int ITEM_MENU_GROUP_PLAY = 14;
    static final private int ITEM_MENU_GROUP_PLAY_FROM_CLIP_POS = 15;
    static final private int ITEM_MENU_GROUP_PAUSE = 16;
    static final private int ITEM_MENU_GROUP_STOP = 17;
    static final private int ITEM_MENU_GROUP_DELETE = 18;
    static final private int ITEM_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog both switch on them.
     */
    private static final int DL_TRACK_INFO = 2;
    private static final int DL_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //
    // -----------------------------------------------------------------------------------------------------------------
    //      pendingLoad
    // -----------------------------------------------------------------------------------------------------------------
    //

    private CacheLoader pendingLoad;

}
