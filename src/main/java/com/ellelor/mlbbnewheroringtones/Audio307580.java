/*
 * Drives a soundboard screen. It builds or loads a playlist of tracks from resource arrays, shows
 * it in a RecyclerView, and sends play, pause, stop and track changes to a bound player service as
 * Intents. Loading, expanding and saving the playlist are handed to Audio307580_PlaylistManager,
 * which answers through broadcasts handled by PlaylistManagerReceiver; the playlist object itself
 * travels through that manager's static setLoadedPlaylist/getLoadedPlaylist slot. The player
 * service is bound and the receivers registered in onStart, and all of them are released in
 * onStop. Setting a track as a ringtone, notification or alarm sound goes through the
 * write-settings screen and then the storage permission before SetRingtoneService receives the
 * item.
 */
package com.ellelor.mlbbnewheroringtones;

import android.Manifest;
import android.app.AlertDialog;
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

/**
 * The activity implements the adapter's click and context-menu callbacks itself, so list rows call
 * back into onItemClick and onCreateItemContextMenu with a playlist index.
 */
public class Audio307580 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player-service broadcasts into the UI, but only while isCurrentPlaylistPlaying()
	 * holds, so broadcasts about a playlist other than this screen's are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
					int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
					// A state change is applied by redrawing every row through
					// notifyDataSetChanged rather than one item.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
					// seekBar is null after onStop clears it, and in that case position broadcasts
					// are dropped.
					if (seekBar == null) {
						// no-op
					} else {
						// The position extra defaults to 0 when absent; the same value drives both
						// the bar and the time text, formatted by TimeFormatter.
						int seek_position = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seek_position);
						setCurrentTimeText(TimeFormatter.format(seek_position));
					}
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// no-op
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
					// no-op
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
					// Only a non-null message replaces the status text in the track title view.
					if (message != null) {
						showStatusText(message);
					}
				}
			}
		}
	}

	/**
	 * Consumes Audio307580_PlaylistManager results. A loaded or expanded playlist replaces the
	 * activity's list, a failed load triggers an expand, and an ERROR_EXPANDING status stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoplay is decided before playlist is replaced, so it compares the service's
				// playlist with the one this screen showed until now. It is true when the service
				// holds no playlist or is already on this one.
				boolean autoplay = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						autoplay = true;
					}
				}

				// Repeat and shuffle modes come from this activity's own settings and override
				// whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The result arrives through the manager's static slot, not the broadcast Intent.
				// A null result leaves the current playlist untouched.
				Playlist loadedPlaylist = Audio307580_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced first, then the list is redrawn, and then a SAVE is
					// started with the playlist that now carries the applied modes.
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so the list is rebuilt from the track
				// resource arrays through an EXPAND request.
				expandPlaylist();
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as PLAYLIST_LOADED, except that no SAVE is started here, because
				// expandPlaylist already asked the manager to save after expanding. The spinner
				// shown by expandPlaylist is hidden at the end.
				boolean autoplay = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						autoplay = true;
					}
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio307580_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshProgress();
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// no-op
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
				// name. Only ERROR_EXPANDING has an effect: it hides the spinner that
				// expandPlaylist showed.
				String s = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING :
							hideRefreshProgress();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for SetRingtoneService outcomes; both actions are accepted and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no-op
			} else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
				// no-op
			}
		}
	}

	/**
	 * Background pass that reconciles cache-service entries with the playlist and the player
	 * state. It returns Boolean true when any entry changed, and onPostExecute then redraws the
	 * list. The activity field must be assigned before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio307580 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updated = false;
			if (activity.playlist != null
					&& activity.cacheService != null) {
				// When isStorageAvailable() is false, inCache below stays false, so every entry
				// still marked saved is flipped to unsaved.
				boolean deleteUnused = CachePreferences.isStorageAvailable();
				boolean cacheQueued = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When another playlist is playing, currentItem becomes AudioItem.empty(), so
					// isCurrentItem compares against that placeholder instead of the service's
					// track.
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (playlistPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					// Cancellation is checked before each item, so the cancel(true) from onStop
					// ends the pass between items.
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A saved entry stays saved only if its cache file still exists on
								// disk. A null or empty URI counts as missing.
								if (cacheItem.saved) {
									boolean inCache = false;
									if (deleteUnused) {
										if (activity.cacheService == null || uri == null || uri.length() == 0) {
											inCache = false;
										} else {
											String path = activity.cacheService.getFilePath(uri);
											File file = new File(path);
											if (file.exists()) {
												inCache = true;
											}
										}
									}
									if (!inCache) {
										activity.cacheService.setSaved(uri, false);
										updated = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are started as downloads only when auto-download
								// is on and the item is downloadable and not a live stream.
								if (cacheQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any row other than the
									// service's current track of this playlist is reset to
									// STOPPED.
									if (!playlistPlaying || !isCurrentItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// While the current track plays or is paused, its state is rewritten
							// on every pass, so updated is true and the list redraws each time. A
							// stopped track gets no mark here.
							if (playlistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the saved-file check runs, and playback marks
					// are left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.saved) {
									boolean inCache = false;
									if (deleteUnused) {
										if (activity.cacheService == null || uri == null || uri.length() == 0) {
											inCache = false;
										} else {
											String path = activity.cacheService.getFilePath(uri);
											File file = new File(path);
											if (file.exists()) {
												inCache = true;
											}
										}
									}
									if (!inCache) {
										activity.cacheService.setSaved(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
			// onPostExecute() is not called
		}

		@Override
		protected final void onPostExecute(Object result) {
			// isCancelled is checked again because the task can be cancelled after doInBackground
			// has already returned.
			if (!isCancelled()) {
				if (result != null) {
					Boolean b = (Boolean) result;
					boolean updated = b.booleanValue();
					if (updated) {
						if (activity.recyclerView != null) {
							RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int DIALOG_TRACK_INFORMATION = 2;
	private static final int DIALOG_GETTING_TRACK_INFORMATION = 3;

	/**
	 * Permission request codes. The same value routes both onRequestPermissionsResult and the
	 * granted branch of requestStoragePermission to the matching sound type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_SOUND = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult and kept
	 * apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_RINGTONE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Sound type values handed to SetRingtoneService as RINGTONE_TYPE and to soundTypeName, which
	 * throws for any other value.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Context menu group ids. onContextItemSelected picks the action by group, while the menu item
	 * id carries the playlist index. onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int CONTEXT_MENU_ALARM_GROUP = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 11;
	private static final int CONTEXT_MENU_CACHE_GROUP = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_MENU_PLAY_GROUP = 14;
	private static final int CONTEXT_MENU_PLAY_NEXT_GROUP = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int CONTEXT_MENU_STOP_GROUP = 17;
	private static final int CONTEXT_MENU_RESTART_GROUP = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP = 19;

	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Player service reference set by playerConnection; it is null until bound and again after
	 * onDestroy, so callers check it before use.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True between the cache service's connect and disconnect callbacks.
	 */
	private boolean cacheBound;

	/**
	 * On connect, the cache service is switched to this screen's own cache file right after the
	 * reference is taken.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio307580_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private AudioCacheService cacheService;

	private CacheLoader cacheLoader;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog and
	 * onSaveInstanceState look up its children to fill the fields and read the scroll.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info dialog. It is saved with the instance state and restored
	 * by a posted scrollTo once the description is shown.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings hold what the info dialog shows. Fetch callbacks fill them before
	 * showDialog, and they are saved in the instance state so the dialog can be refilled after
	 * recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose details are being fetched. It is set before the progress dialog shows, cleared
	 * when a result arrives or the fetch is cancelled, and saved under "GettingTrackInfo".
	 */
	AudioItem pendingItem;

	/**
	 * Running fetch task, kept so that cancelling the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Written by the stream-metadata error callback and compared in isNewErrorHtml; volatile so a
	 * write from another thread is seen by the reader.
	 */
	volatile String lastErrorHtml;

	/**
	 * True when the track resource arrays make the playlist expandable. The playlist is then
	 * loaded from and saved to Audio307580_playlist.json through the manager instead of being
	 * built in place.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next refreshAdapter or service connection starts playback at track 0;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;

	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause. While it is true, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds it, and null again when the refresh action is removed
	 * from the menu.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can replay
	 * it; saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshPending;

	/**
	 * Whether the options menu keeps the refresh action; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private TextView trackTitleView;

	/**
	 * True while the track-info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private int toolbarColor;

	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate then fills it from the theme.
	 */
	int accentColor = -1;

	/**
	 * Sound-setting request still waiting on permission dialogs; -1 means none.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Holds the playlist index of the chosen item rather than a sound type.
	 * requestStoragePermission stores its index argument here, and setItemAsSound receives it as
	 * the index. -1 means none.
	 */
	private int pendingSoundType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so successive repeat-mode messages replace each other's text instead of
	 * queueing.
	 */
	private Toast toast = null;

	private int textColor = -536870913;

	private int secondaryTextColor = -536870913;

	/**
	 * Switches for the context menu entries; onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean ringtoneOptionEnabled = true;

	private boolean notificationOptionEnabled = true;

	private boolean alarmOptionEnabled = true;

	private boolean shareOptionEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Each tick shows or hides the current-time view according to blinkVisible and then flips the
	 * flag, so the view alternates on successive ticks.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new java.lang.Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Display rotation recorded in onCreate; onPause compares it with the current rotation.
	 */
	private int lastRotation = -1;

	private boolean serviceConnected;

	/**
	 * Set as soon as bindService is called, so onStart does not bind again before
	 * onServiceConnected arrives. onStop clears it together with serviceConnected.
	 */
	private boolean serviceStarted;

	/**
	 * On connect, an empty or missing service playlist is replaced by this screen's playlist
	 * without autoplay. If the service already holds the same playlist, the activity adopts the
	 * service's instance so both share one object, and the adapter switches to it. In any other
	 * case the service's playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceConnected = true;
			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null
							|| currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
		}
	};

	/**
	 * Copies the service position into the seek bar and time text, then posts itself again after
	 * 1000 ms while the service is playing. Once playback stops, the loop ends on its own.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					String currentTimeText = TimeFormatter.format(currentPosition);
					setCurrentTimeText(currentTimeText);
				} else {
					// A position of -1 shows 0:00 as text while the bar still receives -1.
					seekBar.setProgress(currentPosition);
					String currentTimeText = "0:00";
					setCurrentTimeText(currentTimeText);
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts. For example,
	 * title "A", artist empty, album "B", year "2" gives "A (B, 2)". With no title, the URI is
	 * used instead, and if that is also empty the text is empty. A non-empty text is wrapped in
	 * the listening_to string, while an empty one is returned as an empty string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.title;
			if (description == null || description.length() <= 0) {
				String s = item.uri;
				if (s == null || s.length() <= 0) {
					description = "";
				} else {
					description = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}

				if (haveArtist || haveAlbum || haveYear) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else {
						if (haveAlbum) {
							description += album;
							if (haveYear) {
								description += ", " + year;
							}
						} else {
							if (haveYear) {
								description += year;
							}
						}
					}
					description += ")";
				}

				// A remote item also gets its URI appended after a space. For example, title "A"
				// with artist "B" gives "A (B)" followed by a space and the URI. Untitled items
				// take the URI-only branch above instead.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Records the request in the pending fields, then either asks for WRITE_EXTERNAL_STORAGE, with
	 * a rationale dialog first if the user refused before, or applies the sound right away when
	 * the permission is already held. When a system prompt is shown, the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio307580.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// permission has not been granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio307580.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				// provide an additional rationale to the user. This would happen if the user denied the
				// permission previously
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button issues the request with the stored
						// pendingRequestCode. Any other button, and a cancel, clear both pending
						// fields so a stale index is not applied later.
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Audio307580.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case AlertDialog.BUTTON_NEGATIVE :
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							default :
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};
				showPermissionDialog(message, dialogListener, cancelListener);
			} else {
				// request the permission by directly popping up the dialog. This is the case when the permission
				// has not been requested or the user previously denied the permission with never ask again
				// checked
				ActivityCompat.requestPermissions(Audio307580.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// permission has already been granted
			switch (requestCode) {
				// pendingSoundType holds the item index, so it is passed as setItemAsSound's index
				// argument.
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_SOUND :
					setItemAsSound(pendingSoundType, SOUND_TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND :
					setItemAsSound(pendingSoundType, SOUND_TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND :
					setItemAsSound(pendingSoundType, SOUND_TYPE_ALARM);
					break;
				default :
					break;
			}
			// Cleared after applying, so a later permission result does not replay this request.
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Asks the manager service to load the stored JSON playlist, passing maxAgeMillisecs as the
	 * allowed age. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.action.LOAD", null, this, Audio307580_PlaylistManager.class);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307580_playlist.json");
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Called from the metadata callback or directly. The work is posted to the handler, which was
	 * created with the activity on the main thread, so the dialog and field updates run there. The
	 * task and pending item are cleared first so a cancel no longer targets the finished fetch.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem finalItem = item;
			final StreamMetadata finalMetadata = metadata;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
					// Missing or empty metadata leaves only the item title, and the empty
					// shoutcast text makes onPrepareDialog hide that section.
					if (finalMetadata == null || finalMetadata == StreamMetadata.empty()) {
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (finalMetadata.getSongTitle().length() > 0) {
							// With song title "S" on an item titled "T", the title becomes "T",
							// two line separators, then "S".
							trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + finalMetadata.getSongTitle();
						} else {
							trackInfoTitle = finalItem.title;
						}
						// Builds five lines joined by the platform line separator: online or
						// offline status, current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						trackInfoShoutcast = finalMetadata.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, finalMetadata.maxListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, finalMetadata.bitrate);
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFORMATION);
					isNewErrorHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, then stores it under REPEAT_MODE in the
	 * preferences file that loadRepeatMode reads, so the choice outlives playlist reloads and
	 * restarts. commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPreferences
				= getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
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
	 * Both buttons share one listener, which tells them apart by its which argument. Back or
	 * outside-touch cancels go to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, dialogListener);
		builder.setNegativeButton(R.string.cancel, dialogListener);
		builder.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only when html is non-null and differs from lastErrorHtml. A null argument gives false,
	 * and while lastErrorHtml is null any non-null argument counts as new.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean isNewHtml = false;
		if (html != null) {
			if (!html.equals(lastErrorHtml)) {
				isNewHtml = true;
			}
		}
		return isNewHtml;
	}

	/**
	 * Hands the loaded playlist to the player service while keeping the service's current track
	 * selected. Both receiver branches assign playlist first, so here playlist and loadedPlaylist
	 * are the same object.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service holds a playlist that neither matches this one nor is the same as
				// the loaded one, the method returns and leaves the service's playlist in place.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it is valid in the loaded list and
					// points at the same item. Otherwise the current item is looked up by item,
					// then by URI. For example, if the service is at index 4 on track X and the
					// loaded list has X at 2, index becomes 2. If X is absent, index is -1 and no
					// index is set.
					if (index == -1 || !loadedPlaylist.isValidIndex(index) || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the loaded playlist before that
				// playlist replaces the service's one.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, in which case the loaded one is
			// installed as is.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Explains the need first. On OK it opens the system write-settings page for this package with
	 * REQUEST_RINGTONE_WRITE_SETTINGS_PERMISSION, and onActivityResult then resumes with the
	 * storage step. The request code and index stay pending across that screen.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE :
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
						startActivityForResult(intent, REQUEST_RINGTONE_WRITE_SETTINGS_PERMISSION);
						break;
					case AlertDialog.BUTTON_NEGATIVE :
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
					default :
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};
		showPermissionDialog(message, dialogListener, cancelListener);
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can restore it. The view is looked up
	 * lazily, and again after playTrackAt or onStop has cleared the reference.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Selects index in the playlist. If the adapter has an item there and the service is bound, it
	 * installs the playlist and starts the service's play action with TRACK_INDEX. recyclerView
	 * must already exist because its adapter is read without a check. If not yet connected, it
	 * also binds with the same Intent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so that showStatusText looks the title view up again.
			trackTitleView = null;
			if (!serviceConnected) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index with an item,
	 * not a live stream, and for ringtones a phone radio. The first failure shows its own toast.
	 * On success SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three SOUND_TYPE constants to display strings. Any other value throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String soundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case SOUND_TYPE_RINGTONE :
				name = getString(R.string.ringtone);
				break;
			case SOUND_TYPE_NOTIFICATION :
				name = getString(R.string.notification_sound);
				break;
			case SOUND_TYPE_ALARM :
				name = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Yields "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's static slot with a playlist built without tracks, carrying the id,
	 * source, modes and owner class. It then asks the manager to fill it from the four track
	 * resource arrays and to save the result to the JSON file. The receiver hides the spinner
	 * shown here on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307580_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio307580/playlist_790458_617121_307580";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio307580_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307580_track_files);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307580_track_titles);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307580_track_descriptions);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307580_track_types);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307580_playlist.json");
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, or swaps the playlist into the existing one. It then
	 * scrolls to the listIndex that saveListIndex stored in this activity's preferences, or to 0
	 * if none was stored.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307580));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts at track 0 when the service is
				// stopped, or when it is paused on another playlist. A pause on this same playlist
				// is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes, defaulting to
	 * OFF. valueOf throws on an unknown stored name. The fallbacks below apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences
				= getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Stores the first fully visible row so refreshAdapter can scroll back to it. -1, returned
	 * when no row is fully visible (for example with an empty list), is stored as 0.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks the view up lazily and writes the text only if the layout contains it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist is the
	 * same as this one. It gates the service receiver and the prev and next buttons.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Build.VERSION_CODES.M there is no separate write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Returns false only when the telephony manager reports PHONE_TYPE_NONE. A missing manager
	 * counts as having phone service.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}
		return hasPhoneService;
	}

	/**
	 * If the refresh item does not exist yet, only refreshPending is set, and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears refreshPending in both branches, so a spinner requested earlier is not shown after
	 * the operation has ended.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	/**
	 * The playlist reaches the manager through setLoadedPlaylist, not through the Intent, so it
	 * must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.action.SAVE", null, this, Audio307580_PlaylistManager.class);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307580_playlist.json");
		Audio307580_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored.
		if (index >= 0) {
			playTrackAt(index);
			String eventName = getAnalyticsEventName();
			String action = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row index, which onContextItemSelected reads back with
	 * getItemId, while the group id picks the action. The ringtone entry appears only on devices
	 * with phone service, and an invalid index adds no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneOptionEnabled) {
				if (hasPhoneService()) {
					menu.add(CONTEXT_MENU_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationOptionEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmOptionEnabled) {
				menu.add(CONTEXT_MENU_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareOptionEnabled) {
				menu.add(CONTEXT_MENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
			}
			menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio307580_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Soundboard";
		return type;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the return from the write-settings screen is handled. If writing is now allowed and a
	 * request is pending, the flow continues with the storage permission; otherwise the pending
	 * request is dropped. The grant is judged by canWriteSettings, not by resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_RINGTONE_WRITE_SETTINGS_PERMISSION :
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingSoundType != -1) {
						requestStoragePermission(pendingRequestCode, pendingSoundType);
					}
				} else {
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the player control buttons by view id. Play, pause and stop go to the service as
	 * Intents, while prev and next either go to the service or only move this playlist's
	 * selection.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index is the playlist's current index, or 0 when there is no
					// playlist.
					int trackIndex = 0;
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						trackIndex = index;
					}
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					String eventName = getAnalyticsEventName();
					String action = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When this playlist is the one playing, the service changes the track. Otherwise
				// only the local selection moves and the list redraws without playing.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step. message is declared in the OFF case and reused by the later cases,
				// which compiles because the switch body is one scope and each case assigns it
				// before use.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF :
						String message
							= getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK :
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS :
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					default :
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean doneAction = false;
		// The item id is the playlist index set in onCreateItemContextMenu. -1 or an unknown group
		// goes to the superclass.
		int selectedItemIndex = item.getItemId();
		if (selectedItemIndex != -1) {
			int itemGroupId = item.getGroupId();
			switch (itemGroupId) {
				case CONTEXT_MENU_RINGTONE_GROUP :
					doneAction = true;
					if (ringtoneOptionEnabled) {
						// Without the write-settings grant, the settings screen comes first, and
						// onActivityResult later calls requestStoragePermission with the same code
						// and index.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_SOUND, selectedItemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_SOUND, selectedItemIndex);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_GROUP :
					doneAction = true;
					if (notificationOptionEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, selectedItemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, selectedItemIndex);
						}
					}
					break;
				case CONTEXT_MENU_ALARM_GROUP :
					doneAction = true;
					if (alarmOptionEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, selectedItemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, selectedItemIndex);
						}
					}
					break;
				case CONTEXT_MENU_SHARE_GROUP :
					doneAction = true;
					if (shareOptionEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(selectedItemIndex);
							if (selectedItem != null) {
								String message = describeItem(selectedItem);
								// describeItem returns "" when the item has neither title nor
								// URI, so the app name is shared instead.
								if (message.length() == 0) {
									String linkColor = ResourceHelper.getAppName(this, accentColor);
									message = getString(R.string.listening_to, linkColor);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								String text = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							}
						} else {
							String text = getString(R.string.error_no_playlist);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD_GROUP :
					doneAction = true;
					// Download and cache differ only in the true or false passed as downloadItem's
					// third argument and as the AUTOPLAY extra. Without a bound cache service, the
					// request goes to AudioCacheService as an Intent.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedItemIndex);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()
									&& !selectedItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(selectedItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
									startService(intent);
								}
								String eventName = getAnalyticsEventName();
								String action = getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case CONTEXT_MENU_CACHE_GROUP :
					doneAction = true;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedItemIndex);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()
									&& !selectedItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(selectedItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP :
					doneAction = true;
					// Cancelling needs a bound cache service; without one nothing is sent.
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(selectedItemIndex);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP :
					doneAction = true;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedItemIndex);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_TRACK_INFO_GROUP :
					doneAction = true;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedItemIndex);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							// Only records the item and shows the progress dialog; onPrepareDialog
							// then starts the fetch for pendingItem.
							pendingItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFORMATION);
						}
					}
					break;
				case CONTEXT_MENU_PLAY_GROUP :
					doneAction = true;
					playTrackAt(selectedItemIndex);
					String eventName = getAnalyticsEventName();
					String action = getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PLAY_NEXT_GROUP :
					doneAction = true;
					playTrackAt(selectedItemIndex);
					eventName = getAnalyticsEventName();
					action = getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PAUSE_GROUP :
					doneAction = true;
					// Pause, stop and restart act only when this playlist is the service's and the
					// chosen row is its current track.
					if (audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean isPlayable = playlistPlaying && playlist.isCurrentIndex(selectedItemIndex);
						if (playlistPlaying && isPlayable) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_STOP_GROUP :
					doneAction = true;
					if (audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean isPlayable = playlistPlaying && playlist.isCurrentIndex(selectedItemIndex);
						if (playlistPlaying && isPlayable) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_RESTART_GROUP :
					doneAction = true;
					if (audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean isPlayable = playlistPlaying && playlist.isCurrentIndex(selectedItemIndex);
						boolean listChanged = false;
						// Restarting the playing track resets both the service position and the
						// cached progress. For any other row only the cached progress is reset,
						// and the list redraws only when that reset happened.
						if (playlistPlaying && isPlayable) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(selectedItemIndex), 0);
							}
							listChanged = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(selectedItemIndex), 0);
								listChanged = true;
							}
						}
						if (listChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default :
					doneAction = super.onContextItemSelected(item);
					break;
			}
		} else {
			doneAction = super.onContextItemSelected(item);
		}
		return doneAction;
	}

	/**
	 * Sets up the list, restores dialog and refresh state after recreation, and then chooses one
	 * of three paths: ask the manager to load the stored playlist, build it directly from the
	 * resource arrays, or wait for a manager that is still busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio307580_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ResourceHelper.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key names here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// A new load or build is started only when the manager is not already loading or
		// expanding. Otherwise its result arrives later through PlaylistManagerReceiver.
		if (!Audio307580_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio307580_track_types, R.array.Audio307580_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day. A maximum age of 0 is used when a track-info dialog was
				// showing or pending.
				long maxAgeMillisecs = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillisecs = 0L;
				}
				loadPlaylist(maxAgeMillisecs);
			} else {
				// A playlist that is not expandable is built synchronously from the four track
				// arrays, so the list is filled before onCreate returns.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio307580/playlist_790458_617121_307580";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio307580_track_files, R.array.Audio307580_track_titles, R.array.Audio307580_track_descriptions, R.array.Audio307580_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = loadShuffleMode();
				tracksBuilder.repeatMode = loadRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is computed here; after
			// recreation it comes from the saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio307580_track_types, R.array.Audio307580_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio307580_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		// The rotation recorded here is what onPause compares against.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Creates the two managed dialogs. Their content is filled in onPrepareDialog, which runs on
	 * each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFORMATION :
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Cancelling the progress dialog aborts a running fetch. When no task is
						// set, the dialog is dismissed without removeDialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFORMATION :
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState look up its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setView(trackInfoView);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// When enabled, share is forced into the toolbar with its icon; otherwise it is removed
		// from the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops playback unless the activity is being recreated for a configuration change, then
	 * cancels any track-info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doneAction = false;
		int id = item.getItemId();
		// This action only shows the no_current_track toast.
		if (id == R.id.goto_current_track) {
			String message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			doneAction = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved first, so the list returns to it when the expanded
			// playlist is applied.
			saveListIndex();
			expandPlaylist();
			String eventName = getAnalyticsEventName();
			String action = getActivityTitleForAnalytics();
			doneAction = true;
		} else if (id == R.id.share) {
			String message = "";
			// While the service is active, the share text uses its now-playing text unless that
			// equals the no_track string, plus the URI of a remote current item. Otherwise the
			// playlist's current item, if any, is described.
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						message = describeItem(currentItem);
					}
				}
			}
			// With nothing to describe, the text from ResourceHelper.getAppName is wrapped in
			// listening_to.
			if (message.length() == 0) {
				String linkColor = ResourceHelper.getAppName(this, accentColor);
				message = getString(R.string.listening_to, linkColor);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			doneAction = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			doneAction = true;
		} else if (id == R.id.repeat_mode_all) {
			// The repeat entries take effect only with a playlist; without one the selection falls
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				doneAction = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				doneAction = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				doneAction = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode
					= Playlist.ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode
					= Playlist.ShuffleMode.SHUFFLE;
		}
		return doneAction || super.onOptionsItemSelected(item);
	}

	/**
	 * Playback is stopped only when the display rotation still equals the one recorded in
	 * onCreate. When the rotation differs, the pause is taken as part of a rotation and playback
	 * continues.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null) {
			if (audioService.isPlaying()) {
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				if (display != null) {
					int currentRotation = display.getRotation();
					if (lastRotation == currentRotation) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		}
		saveListIndex();
		// Cleared here so that only a retain call made after this pause keeps playback alive
		// through onDestroy.
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the title, or track_has_no_title when it is empty. Artist, album,
	 * year, shoutcast and description are each shown with their heading and divider only when
	 * their text is non-empty. For the progress dialog, starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFORMATION) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView;
					View lineView;
					TextView textView;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new description text has
							// been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFORMATION) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Stream metadata is fetched only when isNewErrorHtml finds the item's URI
					// differs from lastErrorHtml. Otherwise the info dialog opens at once with
					// empty metadata.
					if (isNewErrorHtml(item.uri)) {
						class StreamMetadataCallback implements MetadataFetchTask.MetadataCallback {
							@Override
							public void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onMetadataError(String html, int status) {
								// Error statuses -3 and -1 store the returned html in
								// lastErrorHtml; other statuses are not recorded.
								switch (status) {
									case -3 :
									case -1 :
										lastErrorHtml = html;
										break;
									default :
										break;
								}
							}
						}
						pendingItem = item;
						MetadataFetchTask.MetadataCallback callback = new StreamMetadataCallback();
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// Other items are read from the app's assets or fetched from their URI. Both
					// tasks report to TrackCallback, which fills the fields and replaces the
					// progress dialog with the info dialog.
					class TrackCallback implements TrackInfoCallback {
						@Override
						public void onTrackInfo(TrackInfo details) {
							removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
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
							trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFORMATION);
						}
					}
					pendingItem = item;
					final TrackInfoCallback trackCallback = new TrackCallback();
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(trackCallback);
						trackInfoTask = task;
						try {
							AssetFileDescriptor afd = null;
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets inside a playlist folder are opened as folder/uri; for
							// example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							afd = getAssets().openFd(filePath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
										pendingItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFORMATION);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackCallback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is removed and an error toast is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
							String message
									= getString(R.string.unable_to_get_track_info);
							Toast.makeText(Audio307580.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the submenu entry that matches the stored repeat mode; OFF is the fallback for any
		// other value.
		int repeatMenuItemId = R.id.repeat_mode_off;

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatModeSetting = loadRepeatMode();
				switch (repeatModeSetting) {
					case OFF :
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default :
						repeatMenuItemId = R.id.repeat_mode_off;
				}
				MenuItem repeatMenuItem = repeatModeMenu.findItem(repeatMenuItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_SOUND :
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, SOUND_TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND :
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, SOUND_TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND :
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, SOUND_TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Both pending fields are cleared whatever the outcome, including for codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * For expandable playlists, returning to the screen repeats the manager's last step: an
	 * EXPANDED status expands again, and a SAVED status reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio307580_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Runs before onDestroy on a configuration change; setting retainingInstance keeps onDestroy
	 * from stopping playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The track-info scroll is read from the live view only while the dialog is showing. The other
	 * dialog and refresh values are written under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final AudioItem p = pendingItem;
		if (p != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the soundboard service with its START action and registers the three receivers. Each
	 * step is guarded, so a repeated onStart neither binds nor registers twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type read here is stored; the Intents below still send PLAYER_TYPE 1.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307580.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds the service, unregisters the receivers, drops
	 * view references and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio307580_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding also covers a bind still waiting for its connection callback, since
		// serviceStarted is set at bind time.
		if (serviceConnected || serviceStarted) {
			this.unbindService(playerConnection);
			serviceConnected = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * -1 is ignored, so toolbarColor keeps its previous value.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int item) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * Leaving through user navigation stops playback, except while a configuration-change retain
	 * is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
	}

	/**
	 * Supplies the layout that holds the recycler, the ad container and the player views looked up
	 * elsewhere.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
