/*
 * Shows a playlist of audio tracks in a list, drives playback through a bound playback service,
 * and lets the user set tracks as ringtone, notification or alarm sound, share them, manage cached
 * downloads and view track details. The playlist is either built at once from four resource arrays
 * or loaded and expanded by Audio307583_PlaylistManager, which answers through broadcasts handled
 * by PlaylistManagerReceiver. Setting a sound runs as a chain: context menu, write-settings check,
 * storage permission, then SetRingtoneService, with pendingPermissionType and
 * pendingPermissionPosition carrying the request between steps. Track details use two managed
 * dialogs: the progress dialog's prepare step starts a fetch task whose callback fills the
 * trackInfo fields and then shows the detail dialog. onStart binds the service and registers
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
 * The activity passes itself to AudioListAdapter as context, row click listener and context menu
 * listener, so row taps arrive in onItemClick and menus in onCreateItemContextMenu.
 */
public class Audio307583 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static ParentChecker sParentChecker = new ParentChecker();

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills the
	 * dialog for each id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * -1 means not yet set; onCreate fills it from ResourceHelper.getThemeColor, and the share
	 * fallbacks pass it to ResourceHelper.getAppName.
	 */
	int regionId = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	
	/**
	 * True while the detail dialog should be visible; both of its dismiss paths clear it, and it
	 * is saved across recreation so onPrepareDialog knows to fill the view again.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the activity is kept across a configuration change; onDestroy and onUserLeaveHint
	 * stop playback only while it is false, and onPause clears it.
	 */
	private boolean retainingInstance;
	/**
	 * Records a refresh animation requested while no refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean progressStartPending;
	private boolean refreshAvailable;
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts as soon as both the playlist and the service are
	 * available, whichever arrives last; onServiceConnected and refreshTrackList both check it.
	 */
	private boolean pendingAutoStart;
	
	private Playlist playlist;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	private String statusText;
	private View trackInfoView;

	/**
	 * -1 means no request in progress. The type is 1 for ringtone, 2 for notification and 3 for
	 * alarm, and it is also used as the permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * Maximum age passed to loadPlaylist on a normal create and on restart; a create that must
	 * show track info passes 0 instead.
	 */
	private static final long FREQ_PLAY_ALT = 86400000L;
	/**
	 * Vertical scroll of the detail dialog, read from the view in onSaveInstanceState and applied
	 * again by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched; it is saved under "GettingTrackInfo" so a recreated
	 * progress dialog can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written by the metadata error callback; isNewHtml returns false for a value equal to it,
	 * which makes onPrepareDialog skip the fetch and show empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo strings feed the detail dialog; a null or empty value hides that row's
	 * heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private int toolbarColor;
	
	/**
	 * serviceStartRequested is set before bindService so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * A non-null receiver means it is registered; onStart registers each one only when null and
	 * onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private CacheLoader playlistLoader;

	private CacheRefreshTask cacheRefreshTask;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;

	/**
	 * Created with the thread that builds the activity, so runnables posted from task callbacks
	 * run on that thread's queue.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation seen in onCreate; onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int lastRotation = -1;

	/**
	 * Connects the activity to the playback service and reconciles playlists: if the service
	 * already holds a non-empty playlist equal by isSameAs, the activity adopts the service's
	 * object so both share one index and state; if the service has none or an empty one, it
	 * receives ours; a different non-empty playlist is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service in serviceRef; this cast assumes the
			// bound service is an AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				final Playlist remotePlaylist = audioService.getPlaylist();
				if (remotePlaylist != null && remotePlaylist.size() != 0) {
					if (playlist.isSameAs(remotePlaylist)) {
						// Replacing the local object, and pointing the adapter at it, keeps row
						// highlighting in step with the index the service moves.
						playlist = remotePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							final AudioListAdapter playlistAdapter = (AudioListAdapter)adapter;
							playlistAdapter.setPlaylist(remotePlaylist);
						}
					}
				}
				else {
					// The service had nothing to play, so it takes over this activity's list with
					// autoplay off; playback waits for a play request.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// The flag is cleared after playTrack so a second connection does not restart the
				// first track.
				if (pendingAutoStart) {
					playTrack(0);
					pendingAutoStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at a file named after this activity,
	 * "Audio307583_cache.dat", so each activity keeps its own cache records; disconnection also
	 * drops playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio307583" + "_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Toggles the current time display on every tick
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkVisible is the state to apply on this tick and is then flipped; starting
				// from false, ticks go invisible, visible, invisible and so on.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
	 * while the service reports playing, so the chain ends when playback stops or seekBar is
	 * cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means none is known; the bar still gets -1 and the label
					// reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(Audio307583.this, TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText(Audio307583.this, "0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (station, album, year) uri", leaving out empty parts and the parentheses when
	 * all three are empty. For example, title "A" with only year "2000" gives "A (2000)". Without
	 * a title, only the uri is used. A non-empty result is wrapped in the listening_to string,
	 * while an empty one is returned as an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				text += title;

				final String station = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasStation = station != null && station.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				// Separators go only between parts that exist, so station "S" and year "Y" without
				// album give "T (S, Y)" for title "T".
				if (hasStation || hasAlbum || hasYear) {
					text += " (";
					if (hasStation) {
						text += station;
						if (hasAlbum) {
							text += ", " + album;
							if (hasYear) {
								text += ", " + year;
							}
						}
						else if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else {
						if (hasYear) {
							text += year;
						}
					}
					text += ")";
				}
				
				// Remote items also carry their uri after a space, for example "A (2000) "
				// followed by the uri, so the shared text points at the stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the type and position first because the rationale dialog and the permission result
	 * arrive later and read them back. With storage permission already granted it sets the sound
	 * at once and clears the pending values; otherwise it asks, either after a rationale dialog or
	 * directly.
	 */
	private void requestStorageAndSet(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		if (ContextCompat.checkSelfPermission
				(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio307583.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									// Any answer other than OK clears the pending request so no
									// later result acts on it.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
							}
						});
			} else {
				// The request code equals the type (1, 2 or 3), which is how
				// onRequestPermissionsResult picks the sound type when the answer comes back.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Types map to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
			// 3 to TYPE_ALARM; any other value does nothing.
			switch (type) {
				case 1:
					setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAs(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file for this activity with the
	 * given maximum age; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
	 * makes the receiver expand the list from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.action.LOAD",
				null,
				this,
				Audio307583_PlaylistManager.class);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307583" + "_playlist.json");
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the activity's trackInfo fields from stream metadata. Metadata is used only when
	 * non-null and not the very object returned by StreamMetadata.empty(); otherwise only the item
	 * title and description remain. Artist, album and year are cleared in every case, so the
	 * detail dialog hides those rows for streams.
	 */
	static void applyTrackInfo(Audio307583 activity, AudioItem item, StreamMetadata info) {
		if (info != null && info != StreamMetadata.empty()) {
			final String nl = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				// With a song title the dialog title reads the item title, a blank line and the
				// song, for example "Radio", empty line, "Song".
				activity.trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.title;
			}

			final StringBuilder sb = new StringBuilder();
			// A non-zero status is shown as online; the five lines give status, current and unique
			// listeners, peak, maximum and bitrate, joined by the platform line separator.
			sb.append(
					info.status != 0
							? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline));
			sb.append(nl);
			sb.append(activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(nl);
			sb.append(activity.getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(nl);
			sb.append(activity.getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(nl);
			sb.append(activity.getString(R.string.metadata_bitrate, info.bitrate));
			activity.trackInfoShoutcast = sb.toString();
		}
		else {
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
		}

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the pending fetch and posts the dialog change to handler, where the progress dialog
	 * is removed, fields are filled and showingTrackInfo is set before showDialog so
	 * onPrepareDialog finds the flag true and fills the view.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(Audio307583.this, item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Applies a repeat mode to the service and the local playlist, then stores its name under
	 * "REPEAT_MODE" in the preferences file that getRepeatMode reads, so the choice survives
	 * restarts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getSharedPreferences(
				"com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());

				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		// A null or empty message shows nothing, which the options menu uses; one Toast object is
		// reused so quick taps replace its text instead of queueing several toasts.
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
	 * Both buttons share one click listener, so callers switch on the button constant; the cancel
	 * listener covers back presses and touches outside.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, onClickListener)
				.setNegativeButton(R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Returns false when the cache service is not connected or the name is null or empty;
	 * otherwise it asks the service for the file path and checks that the file exists.
	 */
	static boolean hasCachedFile(Audio307583 activity, String fileName) {

		boolean exists = false;

		if (activity.cacheService != null && fileName != null && fileName.length() > 0) {
			final String cachePath = activity.cacheService.getFilePath(fileName);
			final File cachedFile = new File(cachePath);
			exists = cachedFile.exists();
		}

		return exists;
	}

	/**
	 * Returns false for null and for a value equal to lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = html != null && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Keeps the text so onSaveInstanceState can store it, and looks the title view up again
	 * whenever the cached reference has been cleared, as playTrack and onStop do.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; its result arrives in onActivityResult with request code 50, which continues
	 * to the storage step.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent
										= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
	}
	
	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service's
	 * playlist is not the activity's current one but isSameAs the new one, the current index is
	 * carried over or looked up again; if it is neither, the method returns without handing over.
	 * Otherwise the playback state is copied and the service gets the new list.
	 */
	static void syncPlaylist(Audio307583 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			final Playlist remotePlaylist = activity.audioService.getPlaylist();
			if (remotePlaylist != null) {
				Playlist.prepare();
				if (!remotePlaylist.matches((Object)activity.playlist)) {
					if (!remotePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's index is kept only if it is valid here and points at the item
					// actually playing; otherwise the playing item is searched by identity, then
					// by uri. For example, index 3 whose item now sits at 5 becomes 5.
					int currentIndex = remotePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !playlist.isValidIndex(currentIndex)
							|| !AudioItem.areSame(playlist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
						final AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(item.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.playbackState = activity.audioService.getPlaybackState();
			}
			// Reached also when the service has no playlist, so a first load is always handed
			// over.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 1;
		}
	}
	
	/**
	 * Selects a track and asks the service to play it: the index is set locally, the service
	 * receives the playlist with autoplay off, and a play intent carries the index. Nothing starts
	 * when the adapter has no item there or the service is not connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			final AudioListAdapter playlistAdapter = (AudioListAdapter)adapter;
			item = (AudioItem)playlistAdapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
				startService(intent);

				// Cleared so the next status text looks the title view up again.
				trackTitleView = null;

				// Binding after startService keeps a connection to the service now that playback
				// has been requested.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(
							intent,
							playbackConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Sends one playlist item to SetRingtoneService as ringtone, notification or alarm sound,
	 * after checking that external storage is mounted, the item exists, it is not a live stream,
	 * and, for ringtones, that the device has a phone; each failed check shows a toast instead.
	 */
	private void setTrackAs(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						// Notification and alarm sounds skip the phone check; only ringtones need
						// one.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; every caller in this class
	 * passes one of the three handled constants, and any other value throws.
	 */
	private String ringtoneTypeName(int type) {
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

	/**
	 * Lowercases the fixed label and appends a suffix, giving "soundboard_event".
	 */
	private static String getEventName() {
		final String event = "Soundboard";
		return event.toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager service. The
	 * descriptor with id, source, modes and owner class is stored as the manager's current
	 * playlist before the intent is sent, and the manager is told to save the result.
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the refresh animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio307583_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio307583/playlist_790458_617121_307583";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio307583_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307583_track_files);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307583_track_titles);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307583_track_descriptions);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307583_track_types);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307583" + "_playlist.json");
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * position saved by saveListPosition. A pending autostart runs only when the service is
	 * connected; otherwise it waits for onServiceConnected.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307583);
				recyclerView.setAdapter(adapter);
			}
			else {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					final AudioListAdapter playlistAdapter = (AudioListAdapter)adapter;
					playlistAdapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingAutoStart && playlist != null) {
				if (audioService != null) {
					final boolean remotePlaylistActive
							= playlist.isSameAs(audioService.getPlaylist());
					// Track 0 starts if the service is stopped, or paused on some other playlist;
					// a paused copy of this playlist is left for the user to resume.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !remotePlaylistActive))
					{
						playTrack(0);
					}
					pendingAutoStart = false;
				}
			}
		}
	}

	/**
	 * Reads the stored mode, defaulting to OFF; Enum.valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name. The playlist and service are consulted only if no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		final SharedPreferences prefs = getSharedPreferences(
				"com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * The result is SEQUENTIAL in every case, because mode starts non-null before the check.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row under "listIndex" in this activity's own preferences;
	 * when no row is fully visible, for example on an empty list, 0 is stored.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Static helper that looks the time label up lazily and caches it on the activity; nothing is
	 * shown if the layout lacks the view.
	 */
	static void setCurrentTimeText(Audio307583 activity, String s) {
		if (activity.currentTimeView == null) {
			activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
		}
		if (activity.currentTimeView != null) {
			activity.currentTimeView.setText(s);
		}
	}

	/**
	 * True only when the service is connected and holds a playlist that isSameAs the local one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Below Android M write access needs no user grant, so it is reported as true; from M on the
	 * system setting decides.
	 */
	private boolean canWriteSettings() {
		boolean enabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			enabled = Settings.System.canWrite(this);
		}
		return enabled;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
	 * without calling, gives false.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		final boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * Starts the refresh animation, or flags it to start when the menu is next shown.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			// The refresh item's icon is replaced by the refresh_progress layout until
			// stopRefreshAnimation clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

			progressStartPending = false;	// Started it now so no need to start it when menu is next shown
		}
		else {
			progressStartPending = true;	// Not in menu currently, flag to start it when menu is next shown
		}
	}

	/**
	 * Stops the refresh animation and clears the pending start flag.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			// A null action view gives the item its normal icon back.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressStartPending = false;
	}

	/**
	 * Stores the current playlist in the manager and asks it to write the playlist file;
	 * PLAYLIST_SAVED needs no handling here.
	 */
	private void savePlaylist() {
		Intent i = new Intent(
				"com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.action.SAVE",
				null,
				this,
				Audio307583_PlaylistManager.class);
		i.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307583" + "_playlist.json");
		Audio307583_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu: the group id encodes the action and the item id the row position, which
	 * onContextItemSelected reads back. An invalid position gives an empty menu; the ringtone
	 * entry also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307583_activity_title);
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
		// Checked through the shared ParentChecker with the key "material".
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
						requestStorageAndSet(pendingPermissionType, pendingPermissionPosition);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// getCurrentIndex may be -1 when nothing is selected; that value is passed on
					// as is.
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode oldMode = getShuffleMode();
				Playlist.ShuffleMode newMode;
				String toastMessage;
				if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				}
				else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				final Playlist.RepeatMode mode = getRepeatMode();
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
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		final int position = item.getItemId();

		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				// Set as ringtone
				case 1:
					if (ringtoneEnabled) {
						// Without write access the request detours through the settings screen;
						// onActivityResult resumes it.
						if (canWriteSettings()) {
							requestStorageAndSet(1, position);
						}
						else {
							requestWriteSettings(1, position);
						}
					}
					break;

				// Set as notification sound
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(2, position);
						}
						else {
							requestWriteSettings(2, position);
						}
					}
					break;

				// Set as alarm sound
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(3, position);
						}
						else {
							requestWriteSettings(3, position);
						}
					}
					break;

				// Share
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = describeTrack(audioItem);
								// describeTrack returns "" when the item has neither title nor
								// uri, so this fallback names regionId instead.
								if (shareText.length() == 0) {
									shareText = getString(
											R.string.listening_to,
											ResourceHelper.getAppName(this, regionId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

				// Track info
				case 6:
					// Only records the item and opens the progress dialog; onPrepareDialog starts
					// the matching fetch task.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.type.isLiveStream()) {
								pendingItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
							else {
								pendingItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					break;

				// Download and play
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Live streams and items that cannot be downloaded are skipped; the
						// AUTOPLAY extra is true here and false for download only.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true);
							}
							else {
								final Intent intent = new Intent(
										"com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Download only
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, false);
							}
							else {
								final Intent intent = new Intent(
										"com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Stop downloading
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Play
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause
				case 16:
					// Pause acts only when the service plays this playlist and the row is its
					// current track, so a menu on another row does nothing.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// Stop
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// Reset download progress
				case 18:
					// Resets the stored download progress to 0; for the track now playing the
					// service position is reset too, and the list is redrawn only when something
					// changed.
					if (audioService != null && playlist != null) {
						boolean invalidatedDisplay = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							invalidatedDisplay = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							invalidatedDisplay = true;
						}
						if (invalidatedDisplay) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete cached file
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								final Intent intent = new Intent(
										"com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String statusText = null;
		AudioItem gettingTrackInfoItem = null;
		
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio307583_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (regionId == -1) {
			regionId = ResourceHelper.getThemeColor(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Restoring pendingItem lets a recreated progress dialog start the fetch again in
			// onPrepareDialog.
			pendingItem = gettingTrackInfoItem;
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

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every create; nothing in this class sets it back to true.
		pendingAutoStart = false;

		if (!Audio307583_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio307583_track_types,
					R.array.Audio307583_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// When track info was being shown or fetched, a maximum age of 0 is passed instead
				// of FREQ_PLAY_ALT.
				loadPlaylist(showingTrackInfo || gettingTrackInfoItem != null ? 0 : FREQ_PLAY_ALT);
			}
			else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio307583/playlist_790458_617121_307583";
				final Playlist.PlaylistExpander tracksBuilder = builder.addTracks(
						this,
						R.array.Audio307583_track_files,
						R.array.Audio307583_track_titles,
						R.array.Audio307583_track_descriptions,
						R.array.Audio307583_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio307583_track_types,
						R.array.Audio307583_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio307583_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Remembered so onPause can tell a rotation from leaving the screen.
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info);
				dialog = builder
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean handled;

		final MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.soundboard_list_options_menu, menu);

		// Apply style to share item
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only when the playlist can be refreshed.
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			// Replays an animation requested before this menu existed, for example during onCreate
			// while the manager was expanding.
			if (progressStartPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(mi, menu, false);
		
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioService != null) {
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else handled = false;
				break;

			case R.id.shuffle_mode_off:
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				handled = false;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isActive()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null
							&& nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playingItem.uri;
					}
				}
				else if (playlist != null) {
					final int selectedTrackIndex = playlist.getCurrentIndex();
					if (selectedTrackIndex != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = describeTrack(currentItem);
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, regionId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;

			default:
				handled = false;
				break;
		}

		// Items not handled here go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (audioService != null) {
			if (audioService.isPlaying()) {
				final WindowManager window = (WindowManager)getSystemService(WINDOW_SERVICE);
				final Display display = window.getDefaultDisplay();

				if (display != null) {
					final int rotation = display.getRotation();

					if (lastRotation == rotation) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
			}
		}

		saveListPosition();

		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Set title
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Set album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// Set year

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// Set shoutcast

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Set description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has been laid out; an
						// earlier scrollTo could be ignored.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}

		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (!item.type.isLiveStream()) {
					pendingItem = item;
					// The callback replaces the progress dialog with the details; a null result
					// still shows the title and description with empty tag rows.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo details) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingItem = null;
							trackInfoTitle = item.title;
							if (details != null) {
								trackInfoArtist = details.artist;
								trackInfoAlbum = details.album;
								trackInfoYear = details.year;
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
							pendingTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						pendingTask = task;
						try {
							String assetFilePath = item.uri;
							final String assetDir = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder, so folder
							// "sounds" and uri "a.mp3" open "sounds/a.mp3".
							if (assetDir != null && !"".equals(assetDir)) {
								assetFilePath = assetDir + "/" + assetFilePath;
							}
							final AssetFileDescriptor assetFileDescriptor
									= getAssets().openFd(assetFilePath);
							task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										pendingItem = null;
										pendingTask = null;
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				else {
					// A uri equal to the stored bad value skips the network fetch and shows empty
					// metadata, which applyTrackInfo turns into title and description only.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.MetadataCallback metadataCallback = new MetadataFetchTask.MetadataCallback() {
							@Override
							public final void onMetadataLoaded(StreamMetadata info) {
								showTrackInfo(item, info);
							}

							@Override
							public final void onMetadataError(String html, int result) {
								// Remember HTML that could not be parsed so it is not fetched again
								if (result == MetadataFetchTask.ERROR_BAD_STATUS_PAGE || result == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
								{
									lastBadHtml = html;
								}
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
			}
			else {
				// With no item to fetch, for example after recreation without a saved item, the
				// progress dialog is removed and a toast explains why.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio307583.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// ONE_TRACK and ALL_TRACKS change the checked item. Every other mode checks the off entry.
		int defaultItemId = R.id.repeat_mode_off;

		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						defaultItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						defaultItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = submenu.findItem(defaultItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio307583_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(FREQ_PLAY_ALT);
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
		retainingInstance = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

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

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START",
					null,
					this,
					SoundboardService.class);
			intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);

			bindService(
					intent,
					playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio307583_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		if (serviceBound || serviceStartRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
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

		trackTitleView = null;
		seekBar = null;
		// Also clears progressStartPending, so a refresh started before stopping does not restart
		// its animation on the next menu.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		// A primary colour of -1 leaves the previous toolbar colour in place.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				startService(
						new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}
	
	/**
	 * Turns playlist manager broadcasts into activity state. Loaded and expanded playlists replace
	 * the local one but keep the current repeat and shuffle modes, are synced with the service and
	 * redrawn; a load that fails falls back to expansion; an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = null;
			String action = intent.getAction();

			if ("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced: the service should take the new
				// list when it has none or holds a copy of the old local one.
				boolean remotePlaylistActive = false;
				if (audioService != null) remotePlaylistActive = audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist);
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio307583_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Audio307583.this, playlist);

					refreshTrackList();

					// A loaded playlist is saved again here; an expanded one is not, since
					// expandPlaylist already asked the manager to save.
					savePlaylist();
					if (remotePlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean remotePlaylistActive = false;
				if (audioService != null) remotePlaylistActive = audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist);
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio307583_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Audio307583.this, playlist);

					refreshTrackList();

					if (remotePlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307583.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status text that is not a
					// PlaylistStatus name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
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
	 * Reacts to playback broadcasts only while the service is playing this activity's playlist:
	 * state changes redraw the list, position changes move the seek bar and time label, and errors
	 * show their message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingPlaylist()) {
				if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
					int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(Audio307583.this, TimeFormatter.format(seekPosition));
					}

				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setStatusText(errorText);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache records with the files and the playback service off the main thread;
	 * the activity field must be set before execute. It reports through a Boolean whether any
	 * record changed, and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio307583 activity;

		@Override
		protected final Object doInBackground(Object[] unused) {
			boolean needsAdapterUpdate = false;

			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cachingEnabled = CachePreferences.isStorageAvailable();
				final boolean autoCachingEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					final boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in for the current item when another playlist is
					// playing, so no row matches it.
					final AudioItem currentItem = isPlayingPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					final int playlistSize = activity.playlist.size();

					// isCancelled is checked on every pass, so a cancel from onStop ends the loop
					// early.
					for (int pl = 0; pl < playlistSize && !isCancelled(); ++pl) {
						final AudioItem item = activity.playlist.getItem(pl);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.containsItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.saved) {
									// A record marked saved is unmarked when caching storage is
									// unavailable or its file no longer exists.
									if (!(cachingEnabled && hasCachedFile(activity, uri))) {
										activity.cacheService.setSaved(uri, false);
										needsAdapterUpdate = true;
									}
								}

								final CacheItem.CacheState state = cacheItem.state;

								if (autoCachingEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Only the track the service is playing from this playlist may
									// stay PLAYING or STREAMING; any other such record becomes
									// STOPPED.
									if (!isPlayingPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needsAdapterUpdate = true;
									}
								}
							}

							// The current item's record is set from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, unchanged otherwise.
							if (isPlayingPlaylist && isCurrentItem) {
								final boolean isPlaying = activity.audioService.isPlaying();
								if (isPlaying) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needsAdapterUpdate = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needsAdapterUpdate = true;
									}
								}
								else {
									final boolean isPaused = activity.audioService.isPaused();
									if (isPaused) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										needsAdapterUpdate = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a connected service only the saved-file check runs.
					final int size = activity.playlist.size();

					for (int pl = 0; pl < size && !isCancelled(); ++pl) {
						final AudioItem item = activity.playlist.getItem(pl);
						if (item != null) {
							final String uri = item.uri;

							if (activity.cacheService.containsItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.saved) {
									if (!(cachingEnabled && hasCachedFile(activity, uri))) {
										activity.cacheService.setSaved(uri, false);
										needsAdapterUpdate = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(needsAdapterUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final boolean needsAdapterUpdate = ((Boolean)result).booleanValue();

			if (!isCancelled() && needsAdapterUpdate) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
