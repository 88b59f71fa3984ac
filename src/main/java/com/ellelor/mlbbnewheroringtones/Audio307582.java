/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound playback service,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, or view its
 * details. The track list is either built in onCreate straight from resource arrays or, when those
 * resources are expandable, obtained from a separate playlist manager service that loads, expands
 * and saves a JSON file and answers by broadcast. PlaylistManagerReceiver then adopts the
 * manager's current playlist, hands it to the playback service and rebinds the list adapter. The
 * playback service is bound in onStart and unbound in onStop, and so are the three broadcast
 * receivers. Setting a sound runs as a chain: the write-settings permission, then the storage
 * permission, then a request to the ringtone service, with the pending step and row held in two
 * fields that return to -1 when the chain ends.
 */
package com.ellelor.mlbbnewheroringtones;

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
 * Transport buttons arrive through onClick, row taps through onItemClick, and per-row context
 * menus through onCreateItemContextMenu and onContextItemSelected. bindAdapter passes this
 * activity to the adapter three times, as context, click listener and menu listener.
 */
public class Audio307582 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	//region Inner Classes
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Listens for the ringtone service's two result actions. The receiver is registered in
		 * onStart and unregistered in onStop, and it holds no state of its own.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Mirrors playback broadcasts into this screen's views. It is registered in onStart for five
	 * actions and unregistered in onStop, so it updates nothing while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Playback of a different playlist broadcasts the same actions. Without this guard,
			// that list's position and errors would appear on this screen.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
				int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
				// A state change can move the playing or paused mark from one row to another, so
				// the whole list is redrawn rather than a single row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same extra drives both the seek bar and the elapsed-time text, so the
					// two stay in step. A missing extra resets both to the start.
					int position = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					setupSeekBar();
				}
			} else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
			} else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
				// setStatusText also stores the message in statusText. onSaveInstanceState then
				// carries it over a rotation, and onCreate shows it again.
				String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			scheduleCacheStatusUpdate();
		}
	}

	/**
	 * Reacts to the playlist manager's outcomes. A loaded or expanded list is adopted, a failed
	 * load falls back to expanding from resources, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before the playlist field is replaced, because the comparison
				// must be made against the list the service may already be playing. It is true
				// when the service holds no list or holds this one. It is false when another
				// screen's list is in the service, and that list is then left untouched.
				boolean replacePlaylist = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read before the swap, so the adopted list keeps the repeat and
				// shuffle choices the user has now rather than the ones stored with the file.
				Playlist.RepeatMode repeatModeAhead = getRepeatMode();
				Playlist.ShuffleMode shuffleModeAhead = getShuffleMode();
				// The manager hands its result through a static slot. A null result leaves the
				// current list, the adapter and the service as they are.
				Playlist result = Audio307582_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatModeAhead;
					playlist.shuffleMode = shuffleModeAhead;
					syncServicePlaylist(playlist);
					bindAdapter();
					// Writing the adopted list back through the manager keeps the saved file in
					// step with the modes just applied to it.
					savePlaylistFile();
					if (replacePlaylist) {
						// syncServicePlaylist can return early without handing anything over. This
						// second hand-over makes sure the service gets the new instance whenever
						// replacePlaylist was true.
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updatePlaylistViews();
					setupSeekBar();
					scheduleCacheStatusUpdate();
				}
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the list is rebuilt from the resource arrays through
				// the manager, and the outcome comes back through this same receiver.
				expandPlaylist();
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This is the same adoption as for a loaded list, except that no file save is
				// started from here; expandPlaylist already sent its request with the
				// save-after-expanding extra set.
				boolean replacePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatModeAhead = getRepeatMode();
				Playlist.ShuffleMode shuffleModeAhead = getShuffleMode();
				Playlist result = Audio307582_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatModeAhead;
					playlist.shuffleMode = shuffleModeAhead;
					syncServicePlaylist(playlist);
					bindAdapter();
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					scheduleCacheStatusUpdate();
				}
				// Runs whether or not a list was returned, so the spinner started by
				// expandPlaylist stops on this reply either way.
				stopRefreshAnimation();
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the status extra must hold an exact constant
					// name.
					switch (PlaylistStatus.valueOf(status)) {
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
	 * Reconciles the cache service's records for this playlist with the files on disk and with the
	 * player's state, off the main thread, and reports whether any record changed. The owner field
	 * must be set before execute, because the background pass reads the activity's list and
	 * services through it. onPostExecute then redraws the list once for the whole pass rather than
	 * once per change.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio307582 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needAdapterUpdate = false;
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				// Both settings are read once per pass, so the items in one pass are judged by the
				// same values even if the settings change midway.
				boolean autoDelete = CachePreferences.isStorageAvailable();
				boolean startDownloads = CachePreferences.isAutoDownloadEnabled();
				AudioItem currentItem = null;
				boolean isThisPlaylist = false;
				if (owner.audioService != null) {
					// When another list is playing, the comparison target becomes
					// AudioItem.empty(). A row can count as the current track only for the
					// service's own list.
					isThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					if (isThisPlaylist)
						currentItem = owner.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int i = 0;
					for (int count = owner.playlist.size(); i < count; ++i) {
						// Checked before each item, so cancel(true) from onStop ends the pass
						// early instead of walking the rest of the list.
						if (isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);
							if (owner.cacheService.containsItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A saved mark survives only when autoDelete is on and the cached
								// file still exists. For example, with autoDelete false a saved
								// entry is cleared even though its file is present.
								if ((cacheItem.saved) && (!(autoDelete && owner.cacheFileExists(uri)))) {
									owner.cacheService.setSaved(uri, false);
									needAdapterUpdate = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued entry starts downloading here,
								// but only for a downloadable track that is not a live stream. The
								// other branch turns a stale PLAYING or STREAMING mark into
								// STOPPED on any row that is not the service's current track of
								// this list.
								if ((startDownloads) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLiveStream()))
										owner.cacheService.downloadItem(item.uri, false, false);
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isThisPlaylist) || (!sameTrack))) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needAdapterUpdate = true;
								}
							}
							// The service's current track takes its mark from the player:
							// STREAMING while streaming, PLAYING while playing a local copy, and
							// PAUSED when paused. In any other player state the stored mark is
							// left as it is.
							if ((isThisPlaylist) && (sameTrack)) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needAdapterUpdate = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needAdapterUpdate = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needAdapterUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a playback service there is no current track to mark, so only the
					// saved-flag check runs.
					int i = 0;
					for (int count = owner.playlist.size(); i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if ((owner.cacheService.containsItem(uri)) && (owner.cacheService.getItem(uri).saved)
									&& (!(autoDelete && owner.cacheFileExists(uri)))) {
								owner.cacheService.setSaved(uri, false);
								needAdapterUpdate = true;
							}
						}
					}
				}
			}
			// AsyncTask is used raw here, so the result travels boxed as an Object and
			// onPostExecute casts it back.
			return new Boolean(needAdapterUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needAdapterUpdate = (Boolean) result;
			// No redraw happens after cancellation, when nothing changed, or once the list view
			// has been released.
			if ((!isCancelled()) && (needAdapterUpdate) && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	//endregion Inner Classes
	
	//region Variables
	
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve both as permission request codes and as the phase stored in
	 * pendingPermissionRequest. ensureStoragePermission and onRequestPermissionsResult map them to
	 * the ringtone, notification and alarm sound types.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_STORAGE_PERMISSION_ALARM_SOUND = 3;
	/**
	 * The same file name is passed to the manager for loading and for saving, so a saved list is
	 * the one the next load reads.
	 */
	private static final String FILE_PLAYLIST = "Audio307582_playlist.json";
	private static final String CONTENT_TYPE = "Soundboard";
	/**
	 * Preference key for the first fully visible row. savePosition writes it, and bindAdapter uses
	 * it to scroll back.
	 */
	private static final String TRACK_LIST = "listIndex";
	/**
	 * Managed dialog ids for showDialog: DIALOG_TRACK_INFO shows the details, and DIALOG_PROGRESS
	 * covers the fetch that fills them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. A key
	 * changed on one side only would drop that value on recreation.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_LAUNCHING_EXPANSION_PROCESS = "StartProgressWhenActionReady";
	private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final int DIALOG_PROGRESS = 3;
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
	/**
	 * The repeat mode is stored under this key as the enum constant's name, so renaming a constant
	 * makes valueOf fail on values stored earlier.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Maximum ages handed to the playlist manager when loading the saved file: one day on a plain
	 * start, and zero when a track-info or progress dialog is being restored.
	 */
	private static final int DURATION_DAY_MILLISECS = 86400000;
	private static final int DURATION_ZERO_MILLISECS = 0;

	/**
	 * -1 marks the theme colour as not yet resolved; onCreate fills it once.
	 */
	int themeIndex = -1;
	private View trackInfoView;
	/**
	 * The track-info fields below hold what the info dialog shows. They go through the bundle, so
	 * a rotation recreates the dialog with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose details are being fetched. A non-null value means the progress dialog is up;
	 * it is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * hasNewErrorHtml compares this against a stream's uri to decide whether a metadata fetch
	 * starts again. The metadata error callback writes it.
	 */
	volatile String lastErrorHtml;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause. While it is set,
	 * onDestroy leaves playback running, because the activity is being rebuilt rather than left.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * refreshAnimating records a spinner requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it. refreshNeeded decides whether that item is kept in the
	 * menu at all.
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	/**
	 * Consumed by bindAdapter or onServiceConnected, whichever first has both a list and a
	 * service, and then cleared so the first track is started at most once.
	 */
	private boolean pendingAutoplay;
	private boolean playlistExpandable;
	private String statusText;
	/**
	 * -1 in both fields means no set-as-sound chain is waiting. Otherwise they carry the chosen
	 * phase and row across the permission dialogs and the system settings screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int lastProgressValue = -0x20000001;
	private int lastBufferValue = -0x20000001;
	/**
	 * serviceStartRequested is set as soon as bindService is called, before the connection
	 * arrives. onStart uses it to avoid a second bind, and onStop uses it to unbind even when
	 * onServiceConnected has not run yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These flags decide which entries the context and options menus offer. onContextItemSelected
	 * checks the first four again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each run of the blink runnable, so the elapsed-time view alternates between
	 * visible and invisible.
	 */
	private boolean titleBlinkOn = false;
	private TextView timeCurrentView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * May be swapped for the service's own instance in onServiceConnected, so the rows and the
	 * service share one current index.
	 */
	private Playlist playlist;
	/**
	 * Created on the main thread during construction. Dialog changes requested from fetch
	 * callbacks are posted through it.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;
	private int lastRotation = -1;
	private int toolbarColor;

	/**
	 * Each run flips titleBlinkOn and the time view's visibility. While no time view has been
	 * found, the flag is left unchanged.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null) {
					if (titleBlinkOn)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);
					titleBlinkOn = !titleBlinkOn;
				}
			}
		}
	);

	/**
	 * Connection to the playback service bound in onStart and playTrack. On connect it takes the
	 * service instance from the binder's serviceRef. If the service holds no list or an empty one,
	 * it is given this list. If it holds the same list, its instance is adopted so playback and
	 * rows share state. A different list in the service is left playing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			setupSeekBar();
			// Before the list is built, for instance while the manager is still loading, there is
			// nothing to hand over; the manager's broadcast syncs the service later.
			if ((playlist == null) || (audioService == null))
				return;
			Playlist servicePlaylist = audioService.getPlaylist();
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(scheduleCacheStatusUpdate());
			} else if (playlist.isSameAs(servicePlaylist)) {
				// The service's copy carries the live current index and state, so it replaces the
				// local copy and is pushed into the adapter.
				playlist = servicePlaylist;
				audioService.playerType = 1;
				audioService.setAutoPlay(scheduleCacheStatusUpdate());
				scheduleCacheStatusUpdate();
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
			scheduleCacheStatusUpdate();
			// Autoplay starts from the first row and is then cleared, so a later reconnect does
			// not restart it.
			if (pendingAutoplay) {
				playTrack(0);
				pendingAutoplay = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;

	/**
	 * Connection to the cache service. On connect it switches the service to this screen's cache
	 * file, so the records it returns belong to this list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio307582_cache.dat");
			scheduleCacheStatusUpdate();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A cache request waiting on this connection is dropped, since the service that would
			// answer it is gone.
			pendingCacheRequest = null;
			scheduleCacheStatusUpdate();
		}
	};

	private CacheLoader pendingCacheRequest;

	/**
	 * Refreshes the seek bar and elapsed time from the service's position. While playing, it posts
	 * itself again after 1000 ms, so the chain ends by itself once playback stops, the seek bar is
	 * gone or the service reference is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position. The text then shows 0:00 instead of a
				// formatted -1.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(Audio307582.this.progressUpdater, 1000L);
			} else {
				setupSeekBar();
			}
		}
	};

	//endregion Variables
	
	//region Lifecycle Handlers
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio307582_activity_title);
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		// Fixed size tells the RecyclerView that its own size does not depend on the adapter's
		// contents, so row changes do not force it to re-measure itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeIndex == -1)
			this.themeIndex = ResourceHelper.getThemeColor(this);
		boolean isProgressVisible = false;
		// After recreation, the dialog state, the last stream error, the status text and the
		// refresh flags come back from the bundle. A saved pendingItem means the progress dialog
		// was up.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			this.lastErrorHtml = savedInstanceState.getString(STATE_LAST_ERROR_HTML);
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
			if (this.pendingItem != null)
				isProgressVisible = true;
			this.trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			this.trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			this.trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			this.trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			this.trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			this.trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (this.statusText != null)
				setStatusText(this.statusText);
			this.refreshAnimating = savedInstanceState.getBoolean(STATE_LAUNCHING_EXPANSION_PROCESS);
			this.refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		}
		this.pendingAutoplay = false;
		// When the manager is idle and the resource set is expandable, the saved file is loaded
		// with a maximum age of one day on a plain start and zero when a dialog is being restored.
		// For example, a fresh launch with no bundle asks for 86400000 ms. A resource set that is
		// not expandable is built at once from the four resource arrays and bound.
		if (!Audio307582_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,R.array.Audio307582_track_types, R.array.Audio307582_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				long maxAgeMillisecs = DURATION_ZERO_MILLISECS;
				if ((!this.showingTrackInfo) && (!isProgressVisible))
					maxAgeMillisecs = DURATION_DAY_MILLISECS;
				loadPlaylist(maxAgeMillisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio307582/playlist_790458_617121_307582";
				expander = expander.addTracks(this, R.array.Audio307582_track_files, R.array.Audio307582_track_titles, R.array.Audio307582_track_descriptions, R.array.Audio307582_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				bindAdapter();
			}
		} else {
			// A manager that is already loading or expanding will broadcast its own result. On a
			// fresh start only the flags are set here, and a running expansion gets its spinner
			// back.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,R.array.Audio307582_track_types, R.array.Audio307582_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Audio307582_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this,(LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation lets onPause tell a rotation apart from leaving the screen.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.lastRotation = display.getRotation();
	}

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills them on each show. The info
     * dialog's inflated view is kept in trackInfoView for that purpose, and OK or cancel clears
     * showingTrackInfo so the dialog is not reopened after recreation. Cancelling the progress
     * dialog stops the running fetch and removes the dialog, so a later fetch gets a fresh one.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info).setView(this.trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Nothing is left to cancel once a fetch has finished and cleared infoTask.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						Audio307582.this.removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, this writes the stored track fields into its view. For the progress
	 * dialog, it starts the background fetch for pendingItem, and the fetch's callback later
	 * replaces the progress dialog with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		if (id == DIALOG_TRACK_INFO) {
			TextView textView;
			View heading;
			View line;
			// The view is filled only when the info dialog is meant to be shown and its view
			// exists. The title is shown in every case, with a placeholder when it is empty.
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				textView = ((TextView) this.trackInfoView.findViewById(R.id.title_text));
				if (textView != null) {
					if ((this.trackTitle != null) && (this.trackTitle.length() > 0))
						textView.setText(this.trackTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				// Each optional section (artist, album, year, stream status and description) is
				// shown with its heading and divider only when its text is non-empty. Otherwise it
				// is set to GONE, so it takes no space.
				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null) 
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
					if (heading != null) 
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog has laid out the
						// restored description text.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Live streams fetch server metadata, while files use an asset or remote tag reader.
			// Each successful path ends by swapping the progress dialog for the info dialog.
			final AudioItem item = pendingItem;
			if (item != null)
				if (item.type.isLiveStream()) {
					// A new fetch starts only when the stream's uri differs from lastErrorHtml.
					// Otherwise the dialog shows at once with empty metadata.
					if (hasNewErrorHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {
							@Override
							public final void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public final void onMetadataError(String title, int error) {
								switch (error) {
								// For these two error codes the title is stored in lastErrorHtml,
								// which changes the result of the next hasNewErrorHtml check for
								// that stream.
								case -3:
								case -1:
									lastErrorHtml = title;
									break;
								default:
									break;
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					} else
						showTrackInfo(item, StreamMetadata.empty());
				} else {
					pendingItem = item;
					// Fills the fields from the tag result, using empty strings when no info was
					// read so those sections hide, then swaps the progress dialog for the info
					// dialog.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_PROGRESS);
							pendingItem = null;
							trackTitle = item.title;
							if (info != null) {
								trackArtist = info.artist;
								trackAlbum = info.album;
								trackYear = info.year;
							} else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						infoTask = task;
						AssetFileDescriptor afd;
						try {
							String path = item.uri;
							// Assets sit under the playlist folder when one is set. For example,
							// folder sounds and uri a.mp3 open sounds/a.mp3, while an empty or
							// null folder opens a.mp3.
							String assetFolder = (playlist != null) ? playlist.folder : null;
							if ((assetFolder != null) && (!"".equals(assetFolder)))
								path = assetFolder + "/" + path;
							afd = getAssets().openFd(path);
						} catch (IOException ioException) {
							ioException.printStackTrace();
							afd = null;
						}
						// When the asset cannot be opened, the dialog still shows with the title
						// and description. The swap is posted so it runs after onPrepareDialog
						// returns.
						if (afd != null)
							task.execute(new AssetFileDescriptor[] { afd });
						else {
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										pendingItem = null;
										infoTask = null;
										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
						}
					} else {
						// Non-asset files are read from their uri by the remote task, which
						// reports through the same callback.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			else if (this.handler != null)
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						// With no pending item there is nothing to fetch, so the progress dialog
						// is removed and a long toast explains why.
						Audio307582.this.removeDialog(DIALOG_PROGRESS);
						Toast.makeText(Audio307582.this, R.string.unable_to_get_track_info, 1).show();
					}
				});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read from preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The bind happens once per start and stop cycle; serviceStartRequested covers the gap
		// before the connection arrives.
		if ((!this.serviceBound) && (!this.serviceStartRequested)) {
			this.serviceStartRequested = true;
			Intent startingIntent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
			startingIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
			bindService(startingIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, so a repeated onStart cannot
		// register it twice. onStop unregisters and nulls all three.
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
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On a return to the stopped screen, the manager's recorded status decides what to reload.
		// EXPANDED re-expands from resources, SAVED loads the file with a one-day maximum age, and
		// any other status reloads nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio307582_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DURATION_DAY_MILLISECS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is stored only while a fetch runs. Its presence makes onCreate treat the
		// progress dialog as visible and load the file with a zero maximum age.
		if (this.pendingItem != null)
			outState.putParcelable(STATE_TRACK_INFO_ITEM, this.pendingItem);
		outState.putString(STATE_LAST_ERROR_HTML, this.lastErrorHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The live scroll offset is read only while the info dialog is shown. Otherwise no offset
		// is stored, and onCreate falls back to 0.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, this.trackTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, this.trackAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, this.trackArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, this.trackYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackDescription);
		outState.putBoolean(STATE_LAUNCHING_EXPANSION_PROCESS, this.refreshAnimating);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.refreshNeeded);
		outState.putBoolean(STATE_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as part of a configuration change, so onDestroy keeps playback
		// going; the next onPause resets the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops when the screen pauses with the same rotation it had at creation. A
		// changed rotation means the activity is being rebuilt, and playback continues.
		if ((this.audioService != null) && (this.audioService.isPlaying())) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (this.lastRotation == rotation) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
		}
		// The first visible row is saved on each pause, so bindAdapter can scroll back to it.
		savePosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is persisted unless the manager is already saving, so a stop during an
		// expand-and-save does not start a second write.
		if ((this.playlistExpandable) && (!Audio307582_PlaylistManager.isSaving(this))) {
			savePlaylistFile();
		}
		// Cancelled so its background pass stops reading the list while the screen is stopped.
		if (this.cacheStatusTask != null) {
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never arrived. Both flags
		// are reset so the next onStart binds again.
		if ((this.serviceBound) || (this.serviceStartRequested)) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again after the screen returns.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops playback unless the destroy is part of a configuration change. Any running info
		// fetch is cancelled, and the service reference is released.
		if ((this.audioService != null) && (!this.retainingInstance) && (this.audioService.isPlaying())) {
			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user chooses to leave the screen; playback that is running is stopped
		// then, unless retainingInstance is set.
		if ((this.audioService != null) && (!this.retainingInstance) && (this.audioService.isPlaying()))
			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
	}
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDark) {
		// A primary colour of -1 leaves the stored toolbar colour unchanged.
		if (primaryColor != -1)
			this.toolbarColor = primaryColor;
	}
	//endregion Lifecycle Handlers
	
	//region Event Handlers
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other row is played.
		if (position >= 0) {
			playTrack(position);
			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// On return from the system write-settings screen, a pending chain continues with the
		// storage permission step if the grant is now present. Otherwise the pending chain is
		// discarded.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant result of 0 (PackageManager.PERMISSION_GRANTED) applies the sound type that
		// matches the request code to the pending row. A denial or an empty result sets nothing.
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == 0))
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == 0))
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == 0))
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending chain is cleared after every result, granted or not, so a stale row cannot
		// be applied later.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		// Play hands this list to the service and starts it at the list's current index, or at 0
		// when there is no list.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 1;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
				startService(intent);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the service when it holds this list. Otherwise they only
			// move the list's own selection and redraw the rows, and with no list they show a
			// toast.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, and toasts the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The menu item id carries the row position and the group id carries the action, as set up
		// in onCreateItemContextMenu. An id of -1 does not come from a row menu and goes to the
		// base class.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 set the row as ringtone, notification or alarm sound. The
				// write-settings permission is secured first, then the storage permission, and
				// then setAsSound runs.
				case 1:
					if (this.showRingtoneOption) {
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
						else
							ensureWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
					}
					break;
				case 2:
					if (this.showNotificationOption) {
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, position);
						else
							ensureWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, position);
					}
					break;
				case 3:
					if (this.showAlarmOption) {
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, position);
						else
							ensureWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, position);
					}
					break;
				// Shares a text line built by describeListening, falling back to the app name when
				// the item yields no text.
				case 4:
					if (this.showShareOption) {
						Intent intent;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								String listeningTo = describeListening(audioItem);
								if (listeningTo.length() == 0)
									listeningTo = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeIndex));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 1).show();
							intent = null;
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				// Stores the item and opens the progress dialog; that dialog's onPrepareDialog
				// starts the detail fetch.
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							this.pendingItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Starts a download through the bound cache service, or through a start intent
				// when none is bound. The last downloadItem argument and the AUTOPLAY extra are
				// true here and false in group 12. Live streams and items that are not
				// downloadable are skipped.
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
								startService(intent);
							}
							String eventName = getEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if ((this.playlist != null) && (this.cacheService != null)) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
							this.cacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Both groups play the row.
				case 14:
				case 15: {
					playTrack(position);
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the row is the service's current track in this same
				// list, and they turn autoplay off first.
				case 16:
					if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				// Resets the saved progress to 0. For the service's current track the player
				// position is reset as well. For other rows only the cache record changes, and
				// without a cache service nothing is reset or redrawn.
				case 18:
					if ((this.audioService != null) && (this.playlist != null)) {
						boolean updated;
						if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
							this.audioService.playerType = 1;
							this.audioService.setAutoPlay(false);
							this.audioService.resetPosition();
							if (this.cacheService != null)
								this.cacheService.setProgress(this.playlist.getUri(position), 0);
							updated = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(position), 0);
							updated = true;
						} else {
							updated = false;
						}
						if (updated) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy through the bound service or, when none is bound,
				// through a DELETE start intent.
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the base class result directly, so handled = true is
					// not reached.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the menu only for a valid row, using the row position as the item id of each
		// entry so onContextItemSelected can read it back. The ringtone entry appears only on
		// devices with a phone radio, and the track-info entry is added for any valid row.
		if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}else{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((this.showRingtoneOption) && (isCellularPhone()))
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (this.showNotificationOption)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.showAlarmOption)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.showShareOption)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	//endregion Event Handlers
	
	//region Overrides
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307582_activity_title);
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
	protected String getActivityTypeForAnalytics() {
		return CONTENT_TYPE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean canReach = false;
		canReach = parentChecker.isReachable(this, "material");
		return canReach;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// Share is pinned to the toolbar with its icon when enabled, and removed from the menu
		// otherwise.
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded is set. A spinner requested before the
		// menu existed starts now that the item is known.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating)
				startRefreshAnimation();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int defaultCheckedId = R.id.repeat_mode_off;
		Playlist.RepeatMode mode = null;
		MenuItem droppedView = menu.findItem(R.id.repeat_mode);
		// Checks the repeat submenu entry that matches the stored mode, using OFF for any other
		// value, each time the menu is prepared.
		if (droppedView != null) {
			SubMenu subMenu = droppedView.getSubMenu();
			if (subMenu != null) {
				mode = getRepeatMode();
				switch (mode) {
					case OFF:
					default:
						defaultCheckedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						defaultCheckedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						defaultCheckedId = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemToCheck = subMenu.findItem(defaultCheckedId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			//region Options Items
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh saves the scroll position and then rebuilds the list from resources through
			// the manager.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off: // Default - Off
				if (this.playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.share: {
				// While the service is active, the share text comes from its now-playing text,
				// skipping the no-track placeholder, with a remote item's uri appended. Otherwise
				// it comes from the list's current item. An empty result falls back to the app
				// name.
				String listeningTo = "";
				if ((this.audioService != null) && (this.audioService.isActive())) {
					String trackName = this.audioService.getNowPlayingText();
					if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
						listeningTo = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (listeningTo.length() > 0)
							listeningTo = listeningTo + " ";
						listeningTo = listeningTo + currentItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					listeningTo = describeListening(this.playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to,ResourceHelper.getAppName(this, this.themeIndex));
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(share);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: { // Default - Sequential
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			// Stop is reported as handled even when no service is bound.
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
			//endregion Options Items
		}
	
		return handled || super.onOptionsItemSelected(item);
	}
	//endregion Overrides
	
	//region Events
	
	private void setTimeText(String timeText) {
		if (this.timeCurrentView == null)
			this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
		if (this.timeCurrentView != null)
			this.timeCurrentView.setText(timeText);
	}

	/**
	 * Builds the share line: the title, then whichever of artist, album and year exist, in
	 * parentheses and separated by commas, then the uri for remote items; with no title it uses
	 * the bare uri. For example, title Intro, artist Band and album Live give Intro (Band, Live).
	 * A non-empty result is wrapped in the listening_to string. An empty one is returned as is, so
	 * callers can substitute their own fallback.
	 */
	private String describeListening(AudioItem item) {
		String listeningTo;
		if (item != null) {
			listeningTo = item.title;
			if ((listeningTo != null) && (listeningTo.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					listeningTo = listeningTo + " (";
					if (hasArtist) {
						listeningTo = listeningTo + artist;
						if (hasAlbum)
							listeningTo = listeningTo + ", " + album;
						if (hasYear)
							listeningTo = listeningTo + ", " + year;
					} else if (hasAlbum) {
						listeningTo = listeningTo + album;
						if (hasYear)
							listeningTo = listeningTo + ", " + year;
					} else if (hasYear) {
						listeningTo = listeningTo + year;
					}
					listeningTo = listeningTo + ")";
				}
				if (item.isRemote()) {
					if (listeningTo.length() > 0)
						listeningTo = listeningTo + " ";
					listeningTo = listeningTo + item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					listeningTo = item.uri;
				else
					listeningTo = "";
			}
		} else {
			listeningTo = "";
		}
		listeningTo = (listeningTo.length() > 0) ? getString(R.string.listening_to, listeningTo) : "";
		return listeningTo;
	}

	/**
	 * Stores the phase and row first, because with a permission prompt the result arrives later in
	 * onRequestPermissionsResult. When the permission is already held, the sound is set at once
	 * and the pending fields are cleared.
	 */
	private void ensureStoragePermission(int phase, int trackIndex) {
		this.pendingPermissionRequest = phase;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When a rationale is due, a confirm dialog comes first. Its positive button (-1)
			// requests the permission with the stored phase as request code, and any other choice
			// or a cancel drops the chain.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case -1: // Yes
										ActivityCompat.requestPermissions(Audio307582.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
										break;
									case -2: // No
								    default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			else
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, phase);
		} else {
			switch (phase) {
				case REQUEST_STORAGE_PERMISSION_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to read the saved file, passing maxAgeMillisecs as the age limit.
	 * The outcome comes back through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.action.LOAD", null, this, Audio307582_PlaylistManager.class);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	// Fills the track info fields for a live stream from its metadata
	private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata is compared by identity with the shared empty instance. With real metadata, the
		// song title goes under the station title after a blank line. The status text then lists
		// online state, current and unique listeners, peak, maximum and bitrate, one per line.
		// Artist, album and year are blanked, so those sections hide.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackTitle = item.title + newline + newline + metadata.getSongTitle();
			else
				trackTitle = item.title;
			trackShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the main-thread handler so it
	 * runs after the current callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler == null)
			return;
		this.handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_PROGRESS);
				fillStreamTrackInfo(item, metadata);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				hasNewErrorHtml(item.uri);
			}
		});
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved by savePosition.
	 */
	private void bindAdapter() {
		if (this.recyclerView == null){
			return;
		}
		if (this.recyclerView.getAdapter() == null)
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio307582));
		else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt(TRACK_LIST, 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
		
		// A pending autoplay starts the first track when the service is stopped, or when it is
		// paused on another list; a pause on this list is kept. The flag is cleared in either
		// case.
		if ((this.pendingAutoplay) && (this.playlist != null) && (this.audioService != null)) {
			boolean isPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
			if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlaylist)))
				playTrack(0);
			this.pendingAutoplay = false;
		}
	}

	// Hands the given playlist to the audio service, keeping the current track position if it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService == null) || (newPlaylist == null))
			return;
		Playlist existingPlaylist = this.audioService.getPlaylist();
		if (existingPlaylist != null) {
			Playlist.prepare();
			// When the service's list does not match the current one, the new list is handed over
			// only if it is the same list, and the current index is carried across.
			if (!existingPlaylist.matches((Object) this.playlist)) {
				if (!existingPlaylist.isSameAs(newPlaylist))
					return;
				int index = existingPlaylist.getCurrentIndex();
				// The service's index is kept when it points to the same item in the new list.
				// Otherwise the current item is searched for by item and then by uri. For example,
				// a track that moved from index 3 to 5 continues as index 5, while a track that is
				// no longer found gives -1 and leaves the index unchanged.
				if ((index == -1) || (!newPlaylist.isValidIndex(index)) || (!AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem()))) {
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// Whenever the service already holds a playlist, the new list takes the service's
			// playback state, so it shows the same playing or paused state.
			newPlaylist.playbackState = this.audioService.getPlaybackState();
		}
		this.audioService.setPlaylist(newPlaylist);
		this.audioService.playerType = 1;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", 0);
		// The stored preference wins, with OFF as the default. The playlist and the service are
		// consulted only when no preferences object is returned.
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Applies the mode to the service, the local list and the stored preference, so the next
	 * getRepeatMode reads it back. One Toast is reused, so repeated taps replace its text instead
	 * of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
				0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0) && (toast != null)) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	private void savePosition() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible; 0 is stored in that case, so the restore scrolls
			// to the top.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(TRACK_LIST, listIndex);
					// commit writes synchronously, so the row is stored before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Stores the phase and row, then asks through a confirm dialog. The positive button opens the
	 * system write-settings screen for this package, whose return is handled in onActivityResult
	 * under REQUEST_WRITE_SETTINGS. Any other choice or a cancel drops the chain.
	 */
	private void ensureWriteSettingsPermission(int phase, int trackIndex) {
		this.pendingPermissionRequest = phase;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -1: // Yes
								Intent doWriteIntent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								doWriteIntent.setData(Uri
									.parse("package:com.ellelor.mlbbnewheroringtones"));
								startActivityForResult(doWriteIntent,
									REQUEST_WRITE_SETTINGS);
								break;
							case -2: // No
								default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean isCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A phone type other than 0 (TelephonyManager.PHONE_TYPE_NONE) means the device has a
		// phone radio. A missing TelephonyManager is also treated as a phone.
		return (tm == null) || (tm.getPhoneType() != 0);
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant, so the check passes.
		return (Build.VERSION.SDK_INT < 23?true: Settings.System.canWrite(this));
	}

	private void startRefreshAnimation() {
		// With the menu item present, the spinner is shown at once. Otherwise refreshAnimating
		// records the request for onCreateOptionsMenu.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
		this.refreshAnimating = false;
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.action.SAVE", null, this, Audio307582_PlaylistManager.class);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		// The list travels through the manager's static slot, which is set before the service
		// starts so the save reads this list.
		Audio307582_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void setStatusText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

	/**
	 * Marks the row as current, reads the item from the adapter at the same position, and asks the
	 * service to play that index with autoplay off. If the adapter has no item or no service is
	 * bound, nothing is played.
	 */
	private void playTrack(int position) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null){
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 1;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
				startService(intent);
				this.trackTitleView = null;
				// If the service is not bound yet, the play intent also serves as the bind intent.
				if (!this.serviceBound) {
					this.serviceStartRequested = true;
					bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Needs mounted external storage, a list and a valid row. Live streams are refused, and so are
	 * ringtones on devices without a phone radio. Otherwise the item, the playlist folder and the
	 * sound type go to the ringtone service, whose broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex))
					item = this.playlist.getItem(trackIndex);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), 1)
								.show();
					} else if ((!isCellularPhone()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					} else {
						Intent svc = new Intent(this, SetRingtoneService.class);
						svc.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
						svc.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						svc.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(svc);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		 else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), 1)
					.show();
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	private String soundTypeName(int soundType) {
		String msg = null;
		// Only the three RingtoneManager types have names, and any other value throws. The callers
		// here pass only those three.
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				msg = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				msg = getString(R.string.notification_sound);
				break;
		  	case RingtoneManager.TYPE_RINGTONE:
		    	msg = getString(R.string.ringtone);
		    	break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return msg;
	}

	private static String getEventName() {
		// Yields soundboard_event.
		String eventName = CONTENT_TYPE.toLowerCase() + "_event";
		return eventName;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument: -1 for
		// positive and -2 for negative.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private static boolean setupSeekBar() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	private static boolean scheduleCacheStatusUpdate() {
		return false;
	}

	private static boolean updatePlaylistViews() {
		return false;
	}

	boolean cacheFileExists(String uri) {
		// False when no cache service is bound or the uri is null or empty; otherwise it checks
		// that a file exists at the service's path for the uri.
		return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getFilePath(uri)).exists());
	}

	private boolean hasNewErrorHtml(String title) {
		// True for any non-null value that differs from lastErrorHtml, including when
		// lastErrorHtml is still null. A null argument gives false.
		boolean changed = (title != null) && (!title.equals(this.lastErrorHtml));
		return changed;
	}

	private void expandPlaylist() {	
		// Seeds the manager's static slot with a list built from an expander that carries this
		// screen's id, modes and owner but has no tracks added. It then sends the four resource
		// array ids and the file name with SAVE_AFTER_EXPANDING set to true. The spinner starts
		// here, and PlaylistManagerReceiver stops it when the expansion reply or error arrives.
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307582.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio307582_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio307582/playlist_790458_617121_307582";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio307582_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307582_track_files);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307582_track_titles);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307582_track_descriptions);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307582_track_types);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	//endregion Events
}
