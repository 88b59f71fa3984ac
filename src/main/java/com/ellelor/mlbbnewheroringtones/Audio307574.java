/*
 * Shows a list of audio tracks and lets the user play them, share them, read track details and set
 * them as ringtone, notification or alarm sound. The list comes from a Playlist that is either
 * built at once from resource arrays or loaded and expanded by Audio307574_PlaylistManager, which
 * answers with broadcasts. Playback runs in a bound AudioService, and audioConnection hands the
 * playlist to that service when the binding arrives. The field playlist, the audioService
 * reference and the pendingType/pendingTrackIndex pair are shared by the callbacks, receivers and
 * permission steps. onStart binds and registers the receivers, and onStop undoes both, so the pair
 * must stay balanced.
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

public class Audio307574 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Shows the playlist through an AudioListAdapter, which refreshAdapter creates the first time
	 * and later updates. playTrack and several click paths dereference it, so it must be set by
	 * onCreate before they run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starts at -1, and onCreate fills it from ResourceHelper.getThemeColor. The share paths later
	 * pass it to ResourceHelper.getAppName to build the fallback message.
	 */
	int stationId = -1;

	/**
	 * Set by onToolbarSwatchReady, which ignores a header color of -1.
	 */
	private int toolbarColor;
	private int unsetColorA = -536870913;
	private int unsetColorB = -536870913;

	/**
	 * Cancelled and cleared in onStop so that a running pass over the cache does not outlive the
	 * visible activity.
	 */
	private CacheStatusTask cacheTask;

	/**
	 * Request kind for a pending sound assignment: 1 ringtone, 2 notification, 3 alarm, or -1 when
	 * nothing is pending. It is always set and reset together with pendingTrackIndex, and the same
	 * number also serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The list this screen shows. It is replaced by the playlist manager broadcasts and shared
	 * with the audio service through setPlaylist.
	 */
	private Playlist playlist;
	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private String statusText;

	/**
	 * Set by the connection callbacks. Together with bindRequested it decides whether onStop must
	 * call unbindService.
	 */
	private boolean audioBound = false;
	private boolean cacheBound;
	/**
	 * True from the moment bindService is called until onStop, so a binding that has been asked
	 * for but not yet connected is still released, and onStart does not bind twice.
	 */
	private boolean bindRequested = false;

	private static boolean firstRun = true;
	private Toast toast = null;
	private TextView titleView;

	/**
	 * Static, so one checker serves every instance; isParentReachable delegates to it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. When true, the list
	 * goes through the playlist manager (load, expand, save); when false, onCreate builds it
	 * directly. It is kept in the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While set, onDestroy
	 * and onUserLeaveHint leave playback running, because the activity is only being recreated.
	 */
	private boolean retainingConfig;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; showShareAction decides whether the toolbar share item
	 * is kept.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * When true, the next refreshAdapter or service connection starts track 0 and then clears the
	 * flag. onCreate resets it.
	 */
	private boolean pendingRefresh;

	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Flipped on each blinkToggle tick so that the time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private CacheLoader cacheLoader;
	/**
	 * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
	 * a rotation apart from leaving the screen.
	 */
	private int screenRotation = -1;
	/**
	 * The toolbar refresh item. It is null before the menu exists or when refresh was removed, and
	 * show/hideRefreshIndicator then only touch progressPending.
	 */
	private MenuItem refreshItem;

	/**
	 * Records that a refresh spinner was requested before the menu item existed.
	 * onCreateOptionsMenu applies it, and it is kept across recreation.
	 */
	private boolean progressPending;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * These fields are the text shown in the track info dialog; they are written by the fetch
	 * callbacks and kept across recreation through the saved state.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running track-info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask loadTask;
	/**
	 * Item whose details are being fetched. The progress dialog's onPrepareDialog reads it to
	 * start the fetch, and it is saved as a Parcelable so that the fetch can resume after
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Written by the metadata fetch error callback and read by isNewErrorHtml; volatile makes a
	 * write from any thread visible to the next read.
	 */
	volatile String lastErrorHtml;

	/**
	 * On connection the service gets this playlist if it has none or an empty one, or gives back
	 * its own copy when both are the same list, so that the adapter and the service share one
	 * current index. A service playing a different list is left untouched.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder must be a ServiceBinder; the reference it yields can be null, which the
			// check below handles.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					audioService.setPlaylist(playlist);

					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

					if (audioListAdapter != null) {

						audioListAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh requested before the service was bound is carried out here, once the
				// service exists to play track 0.
				if (pendingRefresh) {
					playTrack(0);

					pendingRefresh = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {

			audioBound = false;
		}
	};

	/**
	 * When this connection delivers the cache service, it switches the service to this activity's
	 * own cache file before any cache call is made.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.switchCache("Audio307574_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			// Dropping the loader with the service keeps it from being used against a service that
			// is gone.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick applies the current blinkVisible value to the time label and then flips it, so the
	 * label alternates between visible and invisible.
	 */
	private BlinkTimer blinkToggle = new BlinkTimer(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, then reposts itself after 1000
	 * ms while the service is playing. Once playback pauses or stops, the updates end until the
	 * task is posted again.
	 */
	private Runnable progressTask = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					String currentTime = "0:00";
					int seekPosition = audioService.getPosition();

					// A position of -1 leaves the label at "0:00" instead of formatting it.
					if (seekPosition != -1) {

						currentTime = TimeFormatter.format(seekPosition);
					}

					seekBar.setProgress(seekPosition);

					// Looked up lazily because the label can be missing from the layout or dropped
					// in onStop.
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(currentTime);
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressTask, 1000);
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" using only the parts present, plus the uri for remote
	 * items; e.g. title "A", artist "B", year "2" gives "A (B, 2)". Without a title only the uri
	 * is used, and a non-empty result is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {

		String trackLabel = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {

				trackLabel = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {

					trackLabel += " (";

					if (hasArtist) {
						trackLabel += artist;

						if (hasAlbum)
							trackLabel += ", " + album;

						if (hasYear)
							trackLabel += ", " + year;
					}
					else if (hasAlbum) {
						trackLabel += album;

						if (hasYear)
							trackLabel += ", " + year;
					}
					else if (hasYear)
						trackLabel += year;

					trackLabel += ")";
				}

				if (item.isRemote()) {

					if (trackLabel.length() > 0)
						trackLabel += " ";

					trackLabel += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {

				trackLabel = item.uri;
			}
		}

		// An empty label is returned as is, without the wrapping.
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Records the request, then either runs it at once when WRITE_EXTERNAL_STORAGE is already
	 * granted or asks for the permission with the type as request code. onRequestPermissionsResult
	 * finishes the job. When the system wants a rationale, a dialog comes first: OK requests the
	 * permission, while Cancel, back or any other button clears the pending pair.
	 */
	private void requestStoragePermission(int type, int trackIndex) {

		pendingType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Audio307574.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio307574.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = Audio307574.this.getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int result) {

						switch (result) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio307574.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingTrackIndex  = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dlg) {

						pendingType = -1;
						pendingTrackIndex  = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			}
			else {

				ActivityCompat.requestPermissions(Audio307574.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {

			// Maps the request kinds to RingtoneManager constants: 1 becomes TYPE_RINGTONE (1), 2
			// becomes TYPE_NOTIFICATION (2) and 3 becomes TYPE_ALARM (4).
			switch (type) {
				case 1:
					setAsSound(trackIndex, 1);
					break;
				case 2:
					setAsSound(trackIndex, 2);
					break;
				case 3:
					setAsSound(trackIndex, 4);
					break;
			}

			// The request is finished here, so the pair is reset and a later permission result
			// cannot replay it.
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON copy, passing how old that copy may
	 * be in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {

		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.action.LOAD", null, this, Audio307574_PlaylistManager.class);

		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307574_playlist.json");

		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service is playing this activity's playlist, so
	 * events about another list are ignored. A state change redraws the rows, a position change
	 * moves the seek bar and time label, and an error message replaces the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingPlaylist()) {

				if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {

					String stateStr = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
					int pType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {

						// The position comes from the broadcast, so this path works without
						// calling the service.
						int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(seekPosition));
						}
					}
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {

				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {

					String message = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");

					if (message != null) {
						showTrackTitle(message);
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
	 * Applies playlist manager results. A loaded list replaces the current one and is saved; an
	 * unloaded list triggers a rebuild from resources; an expanded list replaces the current one
	 * and stops the refresh spinner; an ERROR_EXPANDING status also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced: true when the service has no list or
				// is on this one, and only then is the new list pushed to the service below.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Repeat and shuffle are read from the current settings before the swap and
				// applied to the loaded list, so a reload keeps what the user chose.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio307574_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					// Only the loaded branch saves from here; the expansion request already asks
					// the manager to save after expanding.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio307574_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				hideRefreshIndicator();
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");

				if (statusStr != null) {
					// valueOf throws IllegalArgumentException when the status string is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
					}
				}
			}
		}
	}

	// Moves the service's current track and position over to the new playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's list does not match the activity's current playlist, the
				// index is carried over only if the service list is the same list as newPlaylist.
				// Otherwise the method returns and the service keeps its own list.
				if (!servicePlaylist.matches((Object) playlist)) {

					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Example: the service has index 3, but in the new list its current item moved
					// to 4. Index 3 fails areSame, indexOf finds 4, and 4 becomes the new current
					// index.
					int localCurrent = servicePlaylist.getCurrentIndex();

					// The service's stored index may not hold its current item in the new list, so
					// the item is looked up in the new list by item first and then by uri; -1 means
					// it was not found.
					if (localCurrent == -1 || !newPlaylist.isValidIndex(localCurrent) || !AudioItem.areSame(newPlaylist.getItem(localCurrent), audioService.getCurrentItem())) {
						AudioItem localCurItem = audioService.getCurrentItem();

						if (localCurItem != null) {
							localCurrent = newPlaylist.indexOf(localCurItem);

							if (localCurrent == -1)
								localCurrent = newPlaylist.indexOfUri(localCurItem.uri);
						}
						else
							localCurrent = -1;
					}

					if (newPlaylist.isValidIndex(localCurrent))
						newPlaylist.setCurrentIndex(localCurrent);
				}

				// The playback state is copied even when the index was not moved, so the new list
				// reports the state the service already has.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Completion path for stream metadata. The task references are cleared at once, and the dialog
	 * work is posted to handler, which was created with the activity and so runs on its thread.
	 * Null or empty metadata shows only the item title; otherwise the song title is added after a
	 * blank line, and the status, listener counts and bitrate fill the stream section. Artist,
	 * album and year are cleared for streams.
	 */
	private void onTrackInfoLoaded(AudioItem item, StreamMetadata metadata) {

		loadTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(3);

					String delim = System.getProperty("line.separator");

					if (metadata == null || metadata == StreamMetadata.empty()) {

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {

						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// separators, then "Tune".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + delim + delim + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delim +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delim +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + delim +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// The progress dialog is removed first, then the info dialog is shown with the
					// fields set above; onPrepareDialog reads them.
					showDialog(2);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener
	 * instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		(new android.support.v7.app.AlertDialog.Builder(Audio307574.this)).setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A null argument gives false, as does a string equal to the last stored error text; any other
	 * non-null string gives true.
	 */
	private boolean isNewErrorHtml(String html) {

		boolean isNew = (html != null && !html.equals(lastErrorHtml));
		return isNew;
	}

	/**
	 * Background pass over the playlist that brings cache records in line with the files on
	 * storage and with what the service is playing. It returns a Boolean telling onPostExecute
	 * whether the list must be redrawn. The field activity must be assigned before execute,
	 * because every read goes through it.
	 */
	final class CacheStatusTask extends AsyncTask {

		Audio307574 activity;

		@Override
		protected final Object doInBackground(Object[] args) {

			boolean updateAdapter = false;

			if (activity.playlist != null && activity.cacheService != null) {

				// When storage is not available, savedExists stays false, so every saved record in
				// the list gets its saved flag cleared.
				boolean saveOnSdCard = CachePreferences.isStorageAvailable();
				boolean queueOnDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, the empty item is used so that no row
					// counts as the current track.
					AudioItem curItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int numItems = activity.playlist.size();

					for (int i = 0; i < numItems; ++i) {

						// Checked once per item so that cancel(true) from onStop ends the pass
						// between items.
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {

							String filename = audioItem.uri;
							boolean isSameTrack = audioItem.isSameAs(curItem);

							if (activity.cacheService.containsItem(filename)) {

								CacheItem cacheItem = activity.cacheService.getItem(filename);
								boolean isSaved = cacheItem.saved;
								boolean savedExists = false;

								if (isSaved) {

									if (saveOnSdCard) {

										if (activity.cacheService != null && filename != null && filename.length() > 0) {

											File file = new File(activity.cacheService.getFilePath(filename));
											savedExists = file.exists();
										}
									}

									if (!savedExists) {

										activity.cacheService.setSaved(filename, false);
										updateAdapter = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued entries start downloading, but
								// only downloadable non-live items.
								if (queueOnDownload && state == CacheItem.CacheState.QUEUED) {

									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.downloadItem(audioItem.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

									if (!playingPlaylist || !isSameTrack) {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										updateAdapter = true;
									}
								}
							}

							// The current track's record is then set from the live service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (playingPlaylist) {

								if (isSameTrack) {

									if (activity.audioService.isPlaying()) {

										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
											updateAdapter = true;
										}
										else {
											activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
											updateAdapter = true;
										}
									}
									else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
										updateAdapter = true;
									}
								}
							}
						}
					}
				}
				else {

					int numItems = activity.playlist.size();

					for (int i = 0; i < numItems; ++i) {

						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {

							String filename = audioItem.uri;

							if (activity.cacheService.containsItem(filename)) {

								CacheItem cacheItem = activity.cacheService.getItem(filename);
								boolean isSaved = cacheItem.saved;
								boolean savedExists = false;

								if (isSaved) {

									if (saveOnSdCard) {

										if (activity.cacheService != null && filename != null && filename.length() > 0) {

											File file = new File(activity.cacheService.getFilePath(filename));
											savedExists = file.exists();
										}
									}

									if (!savedExists) {

										activity.cacheService.setSaved(filename, false);
										updateAdapter = true;
									}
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

			// The boxed result carries the redraw decision to onPostExecute, which runs on the UI
			// thread.
			return new Boolean(updateAdapter);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {

			boolean updateAdapter = ((Boolean)result).booleanValue();

			// A cancelled task does not touch the list even when changes were found.
			if (!isCancelled() && updateAdapter) {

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
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays that
	 * row.
	 */
	@Override
	public void onItemClick(int position) {

		if (position >= 0) {
			playTrack(position);

			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();

		}
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the row position;
	 * onContextItemSelected decodes both. The ringtone entry appears only on devices with
	 * telephony, and track info is always offered.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);

			if (item != null)
				menu.setHeaderTitle(item.title);
			else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationOption)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmOption)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareOption)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Publishes an empty base playlist with a fixed id and the current modes to the manager, then
	 * sends EXPAND with the resource ids of the file, title, description and type arrays, asking
	 * for the result to be saved. The finished list returns through the PLAYLIST_EXPANDED
	 * broadcast, and the spinner is shown until then.
	 */
	private void expandPlaylist() {

		Context appContext = getApplicationContext();

		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.action.EXPAND", null, appContext, Audio307574_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.playlistId = "Audio307574/playlist_790458_617121_307574";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist expansionBase = builder.build();

		Audio307574_PlaylistManager.setPlaylist(expansionBase);

		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307574_track_files);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307574_track_titles);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307574_track_descriptions);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307574_track_types);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307574_playlist.json");
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the row saved by saveListIndex, or row 0 when none was saved. A pending refresh plays
	 * track 0 when the service is stopped, or paused on another list.
	 */
	private void refreshAdapter() {

		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307574));
			}
			else {
				AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

				if (audioListAdapter != null) {

					audioListAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null) {

				boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
					playTrack(0);

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, defaulting to OFF.
	 * valueOf throws on a stored string that is not a mode name. The playlist and service
	 * fallbacks are only reached when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}

		if (repeatMode == null) {

			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Gives SEQUENTIAL, the starting value, as the shuffle mode for lists built or reloaded here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}


		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row under "listIndex", with 0 when no row is fully visible.
	 * commit writes synchronously so that the value is in place before refreshAdapter reads it.
	 */
	private void saveListIndex() {

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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
	 * Moves the playlist cursor, looks the row up through the adapter, hands the list to the
	 * service and sends the play action with the index. startService keeps playback going beyond
	 * the binding. Nothing plays when the adapter has no item there or no service is held,
	 * although the cursor has already moved.
	 */
	private void playTrack(int index) {

		if (playlist != null) {

			playlist.setCurrentIndex(index);
		}

		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem audioItem = null;

		if (audioListAdapter != null)
			audioItem = (AudioItem)audioListAdapter.getItem(index);

		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropped so that the next showTrackTitle looks the view up again.
			titleView = null;

			// Binding with the same intent also connects a service that was only started, so later
			// calls can reach it.
			if (!audioBound) {

				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * True only when a service is held and its playlist is the same list as this one.
	 */
	private boolean isPlayingPlaylist() {

		boolean isPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

		return isPlaying;
	}

	/**
	 * From API 23 on, writing system settings needs the special grant that
	 * Settings.System.canWrite reports; below that it is always true.
	 */
	private boolean canWriteSettings() {

		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Records the request and explains why settings access is needed. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * from there. Cancel or back clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {

		pendingType = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int result) {

				switch (result) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dlg) {

				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Defaults to true when no telephony manager is returned; otherwise false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {

		boolean hasServ = true;
		TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telMan != null) {
			int phoneType = telMan.getPhoneType();

			hasServ = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasServ;
	}

	/**
	 * Sends the chosen item, the playlist folder and a RingtoneManager type to SetRingtoneService.
	 * It first requires mounted external storage, a playlist, a valid index and a non-live item,
	 * and refuses a ringtone on a device without telephony. Each refusal shows a toast.
	 */
	private void setAsSound(int index, int type) {

		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {

			if (playlist != null) {

				AudioItem audio = null;

				if (playlist.isValidIndex(index)) {
					audio = playlist.getItem(index);
				}

				if (audio != null) {

					if (audio.type.isLiveStream()) {

						String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {

						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", audio);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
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

			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other type throws, so
	 * callers must pass one of those three.
	 */
	private String getSoundTypeName(int type) {

		String name = "";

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

	/**
	 * With a menu item present, the spinner replaces its icon; without one, progressPending
	 * remembers the request for onCreateOptionsMenu.
	 */
	private void showRefreshIndicator() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Clears the remembered request as well, so that a later menu creation does not bring the
	 * spinner back.
	 */
	private void hideRefreshIndicator() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressPending = false;
	}

	/**
	 * The playlist is handed to Audio307574_PlaylistManager.setPlaylist before the SAVE intent is
	 * sent; the intent itself carries only the file name.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.action.SAVE", null, this, Audio307574_PlaylistManager.class);

		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307574_playlist.json");

		Audio307574_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The text is kept in statusText so that onSaveInstanceState can restore it after recreation,
	 * even when the view is not found.
	 */
	private void showTrackTitle(String title) {

		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio307574_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Soundboard";
	}

	private static String getEventName() {

		return "Soundboard".toLowerCase() + "_event";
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

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// The grant is read again with canWriteSettings instead of from resultCode. When it is
		// granted and a request is pending, the storage permission step follows; otherwise the
		// request is dropped.
		if (requestCode == 50) {
			boolean allowed = canWriteSettings();

			if (allowed) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingType, pendingTrackIndex);
				}
			}
			else {
				pendingType = -1;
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
	 * Handles the transport buttons and the repeat indicator. Play sends the playlist's current
	 * index, or 0 without a playlist. Previous and next go through the service while it plays this
	 * list; otherwise they only move the local cursor and redraw so that the highlighted row
	 * changes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
					startService(intent);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();

				}
			}
			else if (id == R.id.pause) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {

				if (isPlayingPlaylist()) {

					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null) {

					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {

				if (isPlayingPlaylist()) {

					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message = null;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);

				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}


			}
			else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode repeat = getRepeatMode();
				String message = null;

				switch (repeat) {
					case OFF: {


						repeat = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);

						setRepeatMode(repeat, message);
						break;
					}
					case ONE_TRACK:


						repeat = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);

						setRepeatMode(repeat, message);
						break;
					case ALL_TRACKS:


						repeat = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);

						setRepeatMode(repeat, message);
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist and the shared preference that getRepeatMode
	 * reads, so the choice survives restarts. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {

		if (audioService != null)
			audioService.setRepeatMode(repeat);

		if (playlist != null)
			playlist.repeatMode = repeat;

		SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			if (message != null && message.length() > 0) {
				// One Toast is reused, so repeated taps change the text of the same toast.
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
	 * The item id is the row position and the group id the action, both set in
	 * onCreateItemContextMenu. Sound assignments first get write-settings access if needed, then
	 * storage permission. Share sends a text label. Track info opens the progress dialog whose
	 * preparation starts the fetch. Download, cancel, play, pause, stop, rewind and delete act on
	 * that row's uri, and anything else goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;
		int index = item.getItemId();

		if (index != -1) {

			switch (item.getGroupId()) {
				case 1:

					if (showRingtoneOption) {

						// Without write-settings access, the settings screen comes first, and its
						// result later leads into the storage permission step.
						if (canWriteSettings())
							requestStoragePermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;
				case 2:

					if (showNotificationOption) {

						if (canWriteSettings())
							requestStoragePermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;
				case 3:

					if (showAlarmOption) {

						if (canWriteSettings())
							requestStoragePermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;
				case 4:

					if (showShareOption) {
						Intent intent = null;

						if (playlist != null) {

							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String message = buildTrackLabel(audioItem);

								// An item that yields no label falls back to the app name in the
								// listening_to text.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							boolean isCacheable = !audioItem.type.isLiveStream();

							// The fetch itself starts in onPrepareDialog for dialog 3, which reads
							// pendingItem.
							pendingItem = audioItem;

							showDialog(3);
						}
					}
					break;
				case 11:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable()) {

							// Download goes through the bound cache service when one is held;
							// otherwise an intent starts the cache service with the uri and the
							// autoplay flag.
							if (!audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(audioItem.uri, false, true);
								}
								else {
									Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
									startService(intent);
								}

								String eventName = getEventName();
								String activityTitle = getActivityTitleForAnalytics();

							}
						}
					}
					break;
				case 12:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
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
					}
					break;
				case 13:

					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {

							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:

					playTrack(index);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();

					break;
				case 15:

					playTrack(index);

					eventName = getEventName();
					activityTitle = getActivityTitleForAnalytics();

					break;
				case 16:

					// Pause and stop act only when the row is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {

						if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:

					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {

						if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:

					if (audioService != null && playlist != null) {
						boolean updateAdapter = false;

						// For the current track of the playing list, the service position is reset
						// along with the cached progress; for any other row, only the cached
						// progress is set to 0.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.resetPosition();

							if (cacheService != null) {

								cacheService.setProgress(playlist.getUri(index), 0);
							}

							updateAdapter = true;
						}
						else if (cacheService != null) {

							cacheService.setProgress(playlist.getUri(index), 0);
							updateAdapter = true;
						}

						if (updateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the list, restores the saved state, then obtains the playlist. When the manager is
	 * not already loading, an expandable list is loaded from its saved copy, and any other list is
	 * built directly from the resource arrays. When the manager is busy, its broadcasts deliver
	 * the result later. The order matters: the flags restored from state feed the load decision.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio307574_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean pendingTrackInfo = false;

		if (stationId == -1) {

			stationId = ResourceHelper.getThemeColor(this);
		}

		// These keys match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				showTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		if (!Audio307574_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio307574_track_types,
					R.array.Audio307574_track_files);

			if (playlistExpandable) {

				refreshNeeded = true;

				// A max age of 0 is passed while the info dialog is open or a fetch is pending;
				// otherwise 86,400,000 ms, which is 24 hours.
				long maxAge = (showingTrackInfo || pendingTrackInfo ? 0L : 86400000L);

				loadPlaylistWithMaxAge(maxAge);
			}
			else {

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.playlistId = "Audio307574/playlist_790458_617121_307574";
				builder = builder.addTracks(this, R.array.Audio307574_track_files,
						R.array.Audio307574_track_titles, R.array.Audio307574_track_descriptions,
						R.array.Audio307574_track_types);

				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				// The local shadows the field until it is assigned to this.playlist just below.
				Playlist playlist = builder.build();

				this.playlist = playlist;

				refreshAdapter();
			}
		}
		else {

			// Only a fresh start recomputes the flags; after recreation the restored values stand.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio307574_track_types,
						R.array.Audio307574_track_files);
			}

			if (Audio307574_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));


		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Recorded for onPause, which compares it with the rotation at that time.
		if (display != null)
			screenRotation = display.getRotation();
	}

	/**
	 * Dialog 2 shows track details in an inflated view kept in trackInfoView; OK or cancel clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops the
	 * running fetch and removes the dialog, so the next showDialog(3) builds a fresh one and
	 * prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_info)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dlg, int result) {

								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dlg) {

								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:

				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						if (loadTask != null) {

							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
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
	 * Keeps the share item as an always-shown action with its icon, or removes it. It keeps the
	 * refresh item only when refreshNeeded, and then applies a spinner requested earlier. With
	 * refresh removed, refreshItem is null, so the indicator methods only change progressPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
				showRefreshIndicator();
		}
		else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}


		boolean superResult = super.onCreateOptionsMenu(menuInflater, menu, false);
		return superResult;
	}

	/**
	 * Stops playback unless the activity is only being recreated for a configuration change, then
	 * cancels any track-info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (audioService != null && !retainingConfig) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		if (loadTask != null) {

			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	/**
	 * Items not handled here, including both shuffle entries, return false from the switch and go
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.stop:

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.repeat_mode_single:

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.refresh:
				// The scroll position is saved first so that refreshAdapter can restore it once
				// the expanded list arrives.
				saveListIndex();
				expandPlaylist();

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();

				break;
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				StringBuilder messageBuilder = new StringBuilder();
				String realMessage = null;

				// While the service is active, the now-playing text is used unless it equals the
				// no_track string, and the uri is added for a remote current item. Otherwise the
				// label of the playlist's current item is used. An empty result falls back to the
				// app name.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						messageBuilder.append(getString(R.string.listening_to, nowPlaying));
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {

						if (messageBuilder.length() > 0)
							messageBuilder.append(" ");

						messageBuilder.append(currentItem.uri);
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					messageBuilder.append(buildTrackLabel(playlist.getCurrentItem()));
				}

				realMessage = messageBuilder.toString();

				if (realMessage.length() == 0) {
					realMessage = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, realMessage);
				startActivity(intent);
				break;
			default:
				handled = false;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Stops playback on leaving the screen, but a pause caused by rotation leaves it running.
	 * Example: created at ROTATION_0 and now at ROTATION_90, 0 differs from 90, so stop stays
	 * false. The scroll position is then saved and retainingConfig cleared.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		if (audioService != null) {
			if (audioService.isPlaying()) {

				boolean stop = false;

				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

				if (display != null) {
					int rotation = display.getRotation();
					stop = (screenRotation == rotation);
				}

				if (stop) {

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		saveListIndex();

		retainingConfig = false;
	}

	/**
	 * Dialog 2 gets its sections filled: the title is always shown, with a fallback text, and
	 * artist, album, year, stream and description each show their heading, divider and text only
	 * when the value is non-empty, otherwise all three are GONE. Dialog 3 starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {

					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {

							// Posted so that the saved scroll offset is applied after the dialog
							// has laid out its text.
							scrollView.post(new Runnable() {

								@Override
								public void run() {

									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {

					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {

			final AudioItem item = pendingItem;

			if (item != null) {

				// Live streams get stream metadata. When isNewErrorHtml rejects the uri, the
				// dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {

					if (isNewErrorHtml(item.uri)) {

						pendingItem = item;

						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {

							@Override
							public void onMetadataLoaded(StreamMetadata metadata) {

								onTrackInfoLoaded(item, metadata);
							}

							@Override
							public void onMetadataError(final String errorHtml, final int errorCode) {

								// For error codes -1 and -3, the error text is kept in
								// lastErrorHtml.
								switch (errorCode) {
									case -3:
									case -1:

										lastErrorHtml = errorHtml;
										break;
								}
							}
						});

						loadTask = task;
						task.execute(new String[]{item.uri});
					}
					else {

						onTrackInfoLoaded(item, StreamMetadata.empty());
					}
				}
				else {

					pendingItem = item;

					// Shared by the asset and remote tasks: it closes the progress dialog and
					// fills title, artist, album, year and description, using empty strings when
					// no info came back. It then opens dialog 2.
					TrackInfoCallback callback = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo info) {

							removeDialog(3);
							pendingItem = null;

							trackInfoTitle = item.title;

							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}

							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;

							loadTask = null;

							showDialog(2);
						}
					};

					if (item.isAsset()) {

						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						loadTask = task;

						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Asset paths are relative to the playlist folder; for example, folder
							// "sounds" and uri "a.mp3" open "sounds/a.mp3".
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;

							AssetFileDescriptor fd = getAssets().openFd(url);

							task.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException e) {

							e.printStackTrace();

							loadTask = null;
							pendingItem = null;

							if (handler != null) {

								handler.post(new Runnable() {

									@Override
									public void run() {

										removeDialog(3);
										pendingItem = null;
										loadTask = null;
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
					}
					else {

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						loadTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {

				if (handler != null) {

					handler.post(new Runnable() {

						@Override
						public void run() {

							removeDialog(3);

							Toast.makeText(Audio307574.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode. An unmatched mode leaves the
	 * index at -1, so no entry is found or checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		int index = -1;
		MenuItem item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();

				switch (repeat) {
					case OFF:
						index = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						index = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						index = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(index);

				if (item != null) {
					item.setChecked(true);

				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the kinds 1 to 3 from requestStoragePermission. On grant, the pending
	 * row is applied with the matching RingtoneManager type, and 3 maps to TYPE_ALARM (4). The
	 * pending pair is cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists only, the ads are refreshed and the manager's last status decides what
	 * follows. EXPANDED runs a fresh expansion; SAVED reloads the saved copy if it is at most 24
	 * hours old.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus status = Audio307574_PlaylistManager.loadStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {

				loadPlaylistWithMaxAge(86400000L);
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
	 * Marks the coming destruction as a configuration change, which onDestroy and onUserLeaveHint
	 * check before stopping playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
	 * view only while the info dialog is showing; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds to SoundboardService once (bindRequested blocks a second bind
	 * until onStop) and registers the three receivers that are not yet registered. Each
	 * registration here is matched by an unregister in onStop.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound) {
			if (!bindRequested) {

				bindRequested = true;

				Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
				intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");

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

		if (ringtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307574.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * releases the binding, unregisters the receivers and drops the cached views. The spinner is
	 * hidden so that a later menu does not show it.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable && !Audio307574_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Checking bindRequested as well releases a binding whose connection has not arrived yet.
		if (audioBound || bindRequested) {
			unbindService(audioConnection);

			audioBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int bodyColor) {

		if (headerColor != -1)
			toolbarColor = headerColor;
	}

	/**
	 * When the user leaves for another app, playback is stopped unless the activity is being
	 * recreated for a configuration change.
	 */
	@Override
	protected void onUserLeaveHint() {

		if (audioService != null) {
			if (!retainingConfig) {
				if (audioService.isPlaying()) {

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}
}
