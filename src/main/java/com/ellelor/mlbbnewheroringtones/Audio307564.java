/*
 * Shows a fixed list of audio tracks, plays them through a bound audio service, keeps a download
 * cache's per-track state in step with playback, and lets a track be set as ringtone, notification
 * or alarm sound. The playlist is built in place from resource arrays, or, when those arrays mark
 * it expandable, it is loaded or expanded by Audio307564_PlaylistManager, which replies with
 * broadcasts. The receivers then swap in the new playlist, hand it to the service and refresh the
 * adapter. `playlist`, `service`, `cacheService` and the pending-request fields are shared by
 * callbacks that arrive in any order, so nearly every path null-checks them. onStart binds the
 * service and registers receivers, and onStop undoes both.
 */
package com.ellelor.mlbbnewheroringtones;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the adapter's click and context-menu listener: the adapter reports a row as
 * a track index, and that index is later used as the context menu item id.
 */
public class Audio307564 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	private static boolean sFirstRun = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when the track resources must go through the playlist manager. It selects load/expand
	 * rather than building the list in place, and makes onStop request a save.
	 */
	private boolean playlistIsExpandable;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Broadcasts, clicks and menu actions can
	 * arrive before binding completes, so every use checks it for null.
	 */
	private AudioService service;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int toolbarSwatch;
	private String statusText;
	/**
	 * -1 means nothing is pending. While a permission dialog or the write-settings screen is open,
	 * these hold the context menu group id and the track index, because the answer arrives later
	 * in onRequestPermissionsResult or onActivityResult.
	 */
	private int pendingRequestType = -1;
	private int pendingIndex = -1;
	int appNameResId = -1;
	/**
	 * Replaced in every onStart by the player type read from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private AudioServiceReceiver serviceReceiver;

	/**
	 * Ignores every service broadcast unless the service is playing this activity's playlist, so
	 * events from another list never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (isPlayingPlaylist())
			{
				if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action))
				{
					final String state =
							intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
					final int playerType =
							intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
					// Any state change redraws all rows, so each row's playback indicator follows
					// the service.
					final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seek bar reference is cleared in onStop; when it is missing, only
					// refreshPlayerControls runs and the position is dropped.
					if (seekBar != null)
					{
						int position = intent.getIntExtra(
								"com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						// The current-time view is looked up on first use and then cached in the
						// field.
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(
									R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView
									.setText(TimeFormatter.format(position));
						}
					}
					else
					{
						refreshPlayerControls();
					}
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action))
				{
					refreshNowPlaying();
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra(
							"com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
					// setTrackTitle also stores the text in statusText, so the error survives
					// recreation through onSaveInstanceState.
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			refreshCacheInfo();
		}
	}

	/**
	 * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Decided before `playlist` is replaced, by comparing the service's list with the
				// outgoing one. The service takes the new list only when it holds no list or holds
				// the older copy of this one; a different list keeps playing untouched.
				boolean updateService = false;
				if (service != null)
				{
					Playlist p = service.getPlaylist();
					if (p == null || p.isSameAs(playlist))
					{
						updateService = true;
					}
				}
				// Captured first so the fresh list carries the user's current repeat and shuffle
				// modes, not whatever the manager built it with.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newList = Audio307564_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after the field is reassigned, because syncServicePlaylist compares the
					// service's list with `playlist`.
					syncServicePlaylist(playlist);
					updateList();
					// A freshly loaded list is written back through requestPlaylistSave, which
					// also publishes it as the manager's current playlist.
					requestPlaylistSave();
					if (updateService)
					{
						service.setPlaylist(playlist);
						service.playerType = 1;
					}
					refreshPlaylistInfo();
					refreshPlayerControls();
					refreshCacheInfo();
				}
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// When no usable saved list exists, the list is rebuilt by expanding it from the
				// resources.
				expandPlaylist();
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action))
			{
				// Mirrors the LOADED branch without a save here, since the EXPAND request already
				// asks the manager to save after expanding.
				boolean updateService = false;
				if (service != null)
				{
					Playlist p = service.getPlaylist();
					if (p == null || p.isSameAs(playlist))
					{
						updateService = true;
					}
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newList = Audio307564_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					if (updateService)
					{
						service.setPlaylist(playlist);
						service.playerType = 1;
					}
					refreshCacheInfo();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshIndicator();
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action))
			{
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String status = intent.getStringExtra(
						"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					// Only a failed expansion stops the spinner; other error states leave the
					// indicator as it is.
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

	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService cacheService;
	boolean showingTrackInfo;
	private boolean cacheConnected;

	// True unless the text is null or equals the last recorded error.
	private boolean isNewError(String html)
	{
		if (html != null && !html.equals(lastErrorHtml))
			return true;
		return false;
	}

	/**
	 * Builds share text from tags. For example, title "Song", artist "A", album "B" and no year
	 * give "Song (A, B)"; title "Song" with only album "B" gives "Song (B)". The result is wrapped
	 * in the listening_to string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean haveArtist = (artist != null &&
						artist.length() > 0);
				final boolean haveAlbum = (album != null &&
						album.length() > 0);
				final boolean haveYear = (year != null &&
						year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlaying += " (";
					if (haveArtist)
					{
						nowPlaying += artist;

						if (haveAlbum)
						{
							nowPlaying += ", " + album;
						}

						if (haveYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						nowPlaying += album;

						if (haveYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				// Remote items also carry their URI, separated by a space, so the shared text
				// points at the stream.
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				// Without a title the URI alone is used and the artist, album and year are
				// ignored.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					nowPlaying = item.uri;
				else
					nowPlaying = "";
			}
		}

		// An empty result stays empty instead of being wrapped, so callers can fall back to the
		// app name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Reports true when no TelephonyManager is available, so only a device that reports
	 * PHONE_TYPE_NONE counts as having no phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		boolean phone = true;
		if (telephonyManager != null)
			phone = (telephonyManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE);
		return phone;
	}

	/**
	 * Second step of "set as", after write-settings access. The request code passed to
	 * requestPermissions is the context menu group id, so onRequestPermissionsResult can tell
	 * which sound type was asked for; the track index waits in pendingIndex.
	 */
	private void requestSetAs(int requestType, int index)
	{
		pendingRequestType = requestType;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(Audio307564.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// permission not granted - do we need to display our
			// reasons for wanting this?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Audio307564.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Shows the rationale first. OK asks the system, while Cancel or back clears the
				// pending request so nothing is set later.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestType was set to requestType on entry, so
										// this request code matches the one the direct branch
										// uses.
										ActivityCompat.requestPermissions(
												Audio307564.this,
												new String[]
												{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestType);
										break;

									default:
										pendingRequestType = -1;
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
								pendingRequestType = -1;
								pendingIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(Audio307564.this,
						new String[]
						{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestType);
			}
		}
		else
		{
			// Permission is already held, so the action runs at once. The group ids 1, 2 and 3 map
			// to ringtone types 1, 2 and 4.
			switch (requestType)
			{
				case CONTEXT_MENU_GROUP_ID_SET_AS_RINGTONE:
					setAs(index, RINGTONE_TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_GROUP_ID_SET_AS_NOTIFICATION:
					setAs(index, RINGTONE_TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_GROUP_ID_SET_AS_ALARM:
					setAs(index, RINGTONE_TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared so a later onActivityResult cannot replay this request.
			pendingRequestType = -1;
			pendingIndex = -1;
		}

		return;
	}

	/**
	 * The result carries only the request code, so the track index comes from pendingIndex. An
	 * empty grantResults array means the request was cancelled, and nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_GROUP_ID_SET_AS_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingIndex,
							RINGTONE_TYPE_RINGTONE);
				}
				break;
			}

			case CONTEXT_MENU_GROUP_ID_SET_AS_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingIndex,
							RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}

			case CONTEXT_MENU_GROUP_ID_SET_AS_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// Pending state is cleared on every path, including request codes this class does not own.
		pendingRequestType = -1;
		pendingIndex = -1;
	}

	/**
	 * Only API 23 and above can deny system-settings writes; older releases always report true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then checks access again and continues with requestSetAs using the stored
	 * pending values.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettings(int requestType, int id)
	{
		pendingRequestType = requestType;
		pendingIndex = id;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.ellelor.mlbbnewheroringtones"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestType = -1;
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
						pendingRequestType = -1;
						pendingIndex = -1;
					}
				});

		return;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Maps a ringtone type to its display label and throws IllegalArgumentException for any other
	 * value.
	 */
	private String typeLabel(int type)
	{
		String label = "";

		switch (type)
		{

			case RINGTONE_TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RINGTONE_TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int METADATA_PROGRESS_DIALOG = 3;
	/**
	 * Content of the track-info dialog. These fields are saved in onSaveInstanceState and restored
	 * in onCreate, so an open dialog can be rebuilt after recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";

	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Sound types sent to SetRingtoneService. They differ from the context menu group ids: alarm
	 * is group 3 but type 4.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return APP_TYPE_NAME;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio307564_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private boolean blinkOn = false;
	/**
	 * Each run flips the current-time view between visible and invisible, which makes it blink
	 * while something keeps rerunning it.
	 */
	private BlinkTimer blinkController =
			new BlinkTimer(new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						if (blinkOn)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			});

	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the seek bar and the time label.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (service != null)
			{
				if (seekBar != null)
				{
					int position = service.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(
									R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.format(position));
						}
					}
					else
					{
						// A position of -1 means none is known; the label then shows "0:00".
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(
									R.id.time_current);
						}
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}
					// Reschedules itself every 1000 ms only while the service is playing, so the
					// loop ends on its own when playback pauses or stops.
					if (service.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					refreshPlayerControls();
				}
			}
		}
	};

	private Toast toast = null;

	private int pendingWidth = -536870913;
	private int pendingHeight = -536870913;

	/**
	 * Together these keep onStart from binding twice and let onStop unbind even when the
	 * connection has not completed yet.
	 */
	private boolean serviceConnected = false;
	private boolean bindRequested = false;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			// The binder hands over a reference; when get() returns null, the later null check
			// skips playlist setup.
			service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			refreshPlayerControls();

			if (playlist == null || service == null)
				return;
			Playlist serviceList = service.getPlaylist();
			// The service holds no list, so it is given this one with autoplay off.
			if (serviceList == null || serviceList.size() == 0)
			{
				// player is not running
				service.setPlaylist(playlist);
				service.playerType = 1;
				service.setAutoPlay(false);
			}
			else if (playlist.isSameAs(serviceList))
			{
				// The service holds the same playlist, so the activity and its adapter adopt the
				// service's instance and all three share one current index and playback state.
				playlist = serviceList;
				service.playerType = 1;
				service.setAutoPlay(false);
				refreshCacheInfo();
				AudioListAdapter adapter = (AudioListAdapter) recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(serviceList);
			}
			refreshCacheInfo();

			// Autoplay requested before the service was bound starts the first track now.
			if (pendingAutoPlay)
			{
				playTrack(0);
				pendingAutoPlay = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			cacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheConnected = true;
			// Selects this activity's cache file before any cache query, including the
			// refreshCacheInfo that follows.
			cacheService.switchCache(CACHE_FILE);
			refreshCacheInfo();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheConnected = false;
			cacheLoader = null;
			refreshCacheInfo();
		}
	};

	private int initialRotation = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Inflates the options menu, then removes the share and refresh items when they are disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareOptionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for manager-backed playlists. refreshPending replays a
		// startRefreshIndicator call made before the menu item existed.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshIndicator();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * True only when the service is bound and its current list isSameAs this activity's playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playing = false;

		if (service != null && playlist != null)
		{
			Playlist serviceList = service.getPlaylist();
			if (playlist.isSameAs(serviceList))
				playing = true;
		}

		return playing;
	}

	/**
	 * The framework calls this once per id until removeDialog. The track-info view is inflated
	 * anew each time and kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView =
						LayoutInflater.from(this).inflate(
								R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// OK and cancel clear showingTrackInfo, so the dialog is not
								// rebuilt after a later recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}

						})
						.create();
				break;

			case METADATA_PROGRESS_DIALOG:
				ProgressDialog mpd = new ProgressDialog(this);
				dialog = mpd;

				mpd.setMessage(
						getString(R.string.getting_track_info));
				mpd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and discards the dialog, so the
				// next request builds and prepares a fresh one.
				mpd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(METADATA_PROGRESS_DIALOG);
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
	 * Runs on every showDialog. For the track-info dialog it fills the fields; for the progress
	 * dialog this is where the track info fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			// Nothing is filled unless showingTrackInfo is set, which each success path sets just
			// before showDialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView =
						(TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					// A null or empty title shows the track_has_no_title placeholder instead.
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(
								getString(R.string.track_has_no_title));
				}

				View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are VISIBLE only when the value is
				// non-empty, otherwise GONE so the space collapses. Album, year, shoutcast and
				// description repeat this rule.
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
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
				TextView albumText = (TextView)trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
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

				View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0)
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

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(
								trackInfoShoutcast);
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

				View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = 
								(ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new text is laid out;
							// trackInfoScrollY is the offset saved in onSaveInstanceState, or 0
							// for a new dialog.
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
		else if (id == METADATA_PROGRESS_DIALOG)
		{
			if (pendingItem != null)
			{
				// Live streams get server metadata; other items get file tags.
				if (pendingItem.type.isLiveStream())
				{
					// Fetches only when the item's URI differs from lastErrorHtml; otherwise the
					// dialog opens straight away with empty metadata.
					if (isNewError(pendingItem.uri))
					{
						final AudioItem item = pendingItem;
						pendingItem = item;
						MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback()
						{
							@Override
							public void onMetadataLoaded(StreamMetadata metadata)
							{
								onMetadataReady(item, metadata);
							}

							@Override
							public void onMetadataError(String html, int reason)
							{
								// Error reasons -3 and -1 record the returned text in
								// lastErrorHtml; every other reason leaves it unchanged.
								switch (reason)
								{
									case -3:
									case -1:
										lastErrorHtml = html;
										break;

									default:
										break;
								}
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(callback);

						// Stored so that cancelling the progress dialog, or onDestroy, can cancel
						// the fetch.
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						onMetadataReady(pendingItem, StreamMetadata.empty());
					}
				}
				else
				{
					final AudioItem item = pendingItem;
					pendingItem = item;
					// On success it swaps the progress dialog for the track-info dialog. A null
					// TrackInfo gives empty artist, album and year, and title and description
					// always come from the playlist item.
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							removeDialog(METADATA_PROGRESS_DIALOG);
							pendingItem = null;
							trackInfoTitle = item.title;
							if (trackInfo != null)
							{
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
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
							trackInfoTask = null;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					// Bundled assets are read through an AssetFileDescriptor; every other item is
					// fetched by URI.
					if (item.isAsset())
					{
						AssetTrackInfoTask task =
								new AssetTrackInfoTask(callback);

						trackInfoTask = task;

						try
						{
							String filename = item.uri;
							String subfolder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set; for example, folder
							// "sounds" and file "a.mp3" give "sounds/a.mp3", and an empty or null
							// folder leaves the file name alone.
							String assetFilePath = (subfolder==null || "".equals(subfolder)) ?
									filename :
									subfolder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							// When the asset cannot be opened, a dialog with only title and
							// description still appears. It is posted so removeDialog and
							// showDialog run after this onPrepareDialog call has returned.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(METADATA_PROGRESS_DIALOG);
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
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task =
								new RemoteTrackInfoTask(callback);

						trackInfoTask = task;

						task.execute(item.uri);
					}
				}
			}
			else
			{
				// No pending item exists, for example when a restored progress dialog has nothing
				// to fetch, so the dialog is removed and a toast explains it.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(METADATA_PROGRESS_DIALOG);
							Toast.makeText(
									Audio307564.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the repeat-mode submenu entry that matches currentRepeatMode, with Off as the
	 * fallback.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				final Playlist.RepeatMode repeatMode =
						currentRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					default:
						break;
				}

				MenuItem item = repeatModeSubMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Share text comes from the service while it is active, otherwise from this playlist's
			// current item, and finally falls back to the app name.
			case R.id.share:
				String nowPlaying = "";
				if (service != null &&
						service.isActive())
				{
					// The service's no_track placeholder is not shared as a title.
					String title = service.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(
									getString(R.string.no_track)))
					{
						nowPlaying =
								getString(R.string.listening_to,
										title);

					}
					AudioItem currentItem = service.getCurrentItem();
					if (currentItem != null &&
							currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
				{
					nowPlaying =
							nowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to,
							ResourceHelper.getAppName(this, appNameResId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;

			// The scroll position is saved first so updateList can restore it once the expanded
			// list arrives.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				soundboardEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				break;

			case R.id.shuffle_mode_on:
				break;

			// Menu repeat changes pass no toast text, so setRepeatMode only applies and saves the
			// mode.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (service != null)
					startService(new Intent(service.getStopAction(), null,
							Audio307564.this, service.getClass()));
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this playlist to the service and starts at its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play)
			{
				if (service != null)
				{
					service.setPlaylist(playlist);
					service.playerType = 1;
					Intent intent = new Intent(service.getPlayAction(), null,
							this, service.getClass());
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					soundboardEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (service != null)
					startService(new Intent(service.getPauseAction(), null,
							this, service.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (service != null)
					startService(new Intent(service.getStopAction(), null,
							this, service.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, Previous goes to the service; otherwise only
				// the local cursor moves and the rows are redrawn.
				if (isPlayingPlaylist())
				{
					startService(new Intent(service.getPreviousAction(), null,
							this, service.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(service.getNextAction(), null,
							this, service.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					getString(R.string.audio_shuffle_is_on);
				else
					getString(R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Tapping the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
				// back to OFF, showing a toast each time.
				switch (currentRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Context menu items are added with the track index as item id and the action as group id, so
	 * `id` selects the track and `groupId` the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();

		if (id != -1)
		{
			final int groupId = item.getGroupId();

			switch (groupId)
			{
				case CONTEXT_MENU_GROUP_ID_SET_AS_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						// Write-settings access is checked first; requestSetAs then checks storage
						// permission, and each missing step detours through its own prompt.
						if (canWriteSettings())
							requestSetAs(CONTEXT_MENU_GROUP_ID_SET_AS_RINGTONE, id);
						else
							requestWriteSettings(CONTEXT_MENU_GROUP_ID_SET_AS_RINGTONE, id);
					}
					break;

				case CONTEXT_MENU_GROUP_ID_SET_AS_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestSetAs(CONTEXT_MENU_GROUP_ID_SET_AS_NOTIFICATION, id);
						else
							requestWriteSettings(CONTEXT_MENU_GROUP_ID_SET_AS_NOTIFICATION, id);
					}
					break;

				case CONTEXT_MENU_GROUP_ID_SET_AS_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestSetAs(CONTEXT_MENU_GROUP_ID_SET_AS_ALARM, id);
						else
							requestWriteSettings(CONTEXT_MENU_GROUP_ID_SET_AS_ALARM, id);
					}
					break;

				case CONTEXT_MENU_GROUP_ID_SHARE:
					if (shareContextEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								String nowPlaying =
										nowPlayingText(audioItem);
								if (nowPlaying.length() == 0)
									nowPlaying =
											getString(
													R.string.listening_to,
													ResourceHelper.getAppName(this,
															appNameResId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
										nowPlaying);
							}
							else
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;

				// Both kinds of item take the same path; onPrepareDialog picks metadata or tags
				// from pendingItem.
				case CONTEXT_MENU_GROUP_ID_GET_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							boolean metadata = audioItem.type.isLiveStream();
							if (metadata)
							{
								pendingItem = audioItem;
								showDialog(METADATA_PROGRESS_DIALOG);
							}
							else
							{
								pendingItem = audioItem;
								showDialog(METADATA_PROGRESS_DIALOG);
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
						{
							// When the cache service is bound it is called directly. Otherwise an
							// intent starts AudioCacheService with the same URI, and AUTOPLAY
							// matches the direct call's last argument.
							if (cacheService != null)
							{
								cacheService.downloadItem(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent(
										"com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY",
										true);
								startService(intent);
							}
							soundboardEvent();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as DOWNLOAD but with autoplay off in both the direct call and the intent.
				case CONTEXT_MENU_GROUP_ID_DOWNLOAD_BACKGROUND:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent(
										"com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;

				// Acts only when the cache service is bound; there is no intent fallback here.
				case CONTEXT_MENU_GROUP_ID_CLEAR_TEMP:
					if (playlist != null && cacheService!=null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ID_PLAY:
					playTrack(id);
					soundboardEvent();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_GROUP_ID_PLAYBACK_START:
					playTrack(id);
					soundboardEvent();
					getActivityTitleForAnalytics();
					break;

				// Pause reaches the service only when it plays this list and the chosen row is the
				// current track.
				case CONTEXT_MENU_GROUP_ID_PLAYBACK_PAUSE:
					if (service != null && playlist != null)
					{
						if (playlist.isSameAs(service.getPlaylist()))
						{
							if (playlist.isCurrentIndex(id))
							{
								service.playerType = 1;
								service.setAutoPlay(false);

								Intent intent = new Intent(
										service.getPauseAction(),
										null, this,
										service.getClass());
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ID_PLAYBACK_STOP:
					if (service != null && playlist != null)
					{
						if (playlist.isSameAs(service.getPlaylist()))
						{
							if (playlist.isCurrentIndex(id))
							{
								service.playerType = 1;
								service.setAutoPlay(false);

								Intent intent = new Intent(
										service.getStopAction(), null,
										this, service.getClass());
								startService(intent);
							}
						}
					}
					break;

				// For the current track the service position is also reset. Either way the cached
				// progress drops to 0, and rows redraw only when something changed.
				case CONTEXT_MENU_GROUP_ID_REMOVE:
					if (service != null && playlist != null)
					{
						boolean changed;
						if (playlist.isSameAs(service.getPlaylist()) &&
								playlist.isCurrentIndex(id))
						{
							service.playerType = 1;
							service.setAutoPlay(false);
							service.resetPosition();
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(id), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(id), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if (changed)
						{
							final RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ID_DELETE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ellelor.mlbbnewheroringtones.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				// Unknown groups return the superclass result at once, skipping handled = true.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * Holds the text from the last metadata error. It is written from the metadata callback, hence
	 * volatile, and saved across recreation.
	 */
	volatile String lastErrorHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info the progress dialog should fetch. It is set before showDialog and
	 * cleared once the result or an error arrives.
	 */
	AudioItem pendingItem;
	/**
	 * When set, the first track plays as soon as both the list and the service are ready, whether
	 * updateList or onServiceConnected runs first.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Reconciles cache entries with playback in the background and reports whether anything
	 * changed. It reads everything through `activity`, which must be set before execute.
	 */
	final class CacheRefreshTask
			extends AsyncTask<Object, Object, Object>
	{
		Audio307564 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed;

			if (activity.playlist != null && activity.cacheService != null)
			{
				final boolean autoDelete = CachePreferences.isStorageAvailable();
				final boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.service != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSameAs(
							activity.service.getPlaylist());
					// When another list is playing, AudioItem.empty() stands in for the current
					// item, so no row matches as the current track.
					AudioItem currentItem = isPlayingPlaylist ?
							activity.service.getCurrentItem() :
							AudioItem.empty();

					int count = activity.playlist.size();
					changed = false;
					// Checks isCancelled on each pass so onStop's cancel(true) ends the scan
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean thisIsCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The saved flag survives only when isStorageAvailable is true and
								// the file still exists; otherwise it is cleared.
								if (cacheItem.saved &&
										!(autoDelete && activity.isCachedFileOnDisk(uri)))
								{
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading in the background when
								// auto-download is on, but only if downloadable and not a live
								// stream.
								if (autoDownloadQueued &&
										state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() &&
											!item.type.isLiveStream())
									{
										activity.cacheService.downloadItem(item.uri,
												false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlayingPlaylist || !thisIsCurrentTrack))
								{
									// A PLAYING or STREAMING mark on any row that is not the track
									// now playing from this list is reset to STOPPED.
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped service leaves it as it
							// is.
							if (isPlayingPlaylist && thisIsCurrentTrack)
							{
								if (activity.service.isPlaying())
								{
									if (activity.service.isStreaming())
									{
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.service.isPaused())
								{
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service, only the saved flags are reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri) &&
									activity.cacheService.getItem(uri).saved &&
									!(autoDelete && activity.isCachedFileOnDisk(uri)))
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
				changed = false;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean boolResult = (Boolean) result;
			// The adapter redraws only when the task was not cancelled and reported a change.
			boolean updateUI = !isCancelled() && boolResult.booleanValue();
			if (updateUI && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private static String soundboardEvent()
	{
		String event = "Soundboard".toLowerCase() + "_" +
				"event";
		return event;
	}

	private CacheRefreshTask cacheRefreshTask;
	private boolean refreshPending;
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	/**
	 * Binds the service at most once per start, and registers each receiver only when none is
	 * registered; onStop unregisters them and nulls the fields.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if ((!serviceConnected) && (!bindRequested))
		{
			bindRequested = true;
			Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START",
					null, this, SoundboardService.class);
			// The START action and player type travel with the bind intent.
			intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null)
		{
			final IntentFilter serviceFilter = new IntentFilter(
					"com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver!=null)
				registerReceiver(serviceReceiver, serviceFilter);
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver!=null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			final IntentFilter plFilter = new IntentFilter(
					"com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFilter.addAction(
					"com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction(
					"com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction(
					"com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction(
					"com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.broadcast.ERROR");
			plFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver!=null)
				registerReceiver(playlistReceiver, plFilter);
		}
	}

	private static final String CACHE_FILE = "Audio307564_cache.dat";

	/**
	 * Undoes onStart in reverse: saves an expandable list unless a save is already running,
	 * cancels the cache scan, unbinds, and unregisters all three receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistIsExpandable && !Audio307564_PlaylistManager.isSaving(this))
		{
			requestPlaylistSave();
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceConnected || bindRequested)
		{
			// Unbinds even when only the request was made, so a connection still pending is not
			// leaked.
			unbindService(serviceConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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

		// View references are dropped because the views may be rebuilt before the next start; they
		// are looked up again on use.
		trackTitleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	/**
	 * Playback stops when the activity really finishes; during a configuration change
	 * retainingInstance is true and the service keeps playing.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (service != null && !retainingInstance && service.isPlaying())
		{
			startService(new Intent(service.getStopAction(), null,
					this, service.getClass()));
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		service = null;
	}

	/**
	 * Applies the mode to the service and the playlist and stores it under REPEAT_MODE, which
	 * currentRepeatMode reads first. Non-empty toastText is shown.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText)
	{
		if (service != null)
			service.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences(
				"com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
				MODE_PRIVATE);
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

		if (toastText!=null &&
				toastText.length() > 0)
		{
			// A single Toast is reused so quick taps replace the text instead of queueing several
			// toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, for example from an empty list, is stored
	 * as 0. updateList reads the same "listIndex" key.
	 */
	private void saveListIndex()
	{
		if (layoutManager!=null)
		{
			// Remember position
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREFERENCE_KEY_LAST_VIEWED_ITEM_INDEX,
							position);
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Stops playback when the activity pauses with the same display rotation it had in onCreate; a
	 * rotation change lets playback continue across recreation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if (service != null && service.isPlaying())
		{
			Display display = ((WindowManager)
					getSystemService(Context.WINDOW_SERVICE)).
					getDefaultDisplay();
			if (display != null)
			{
				int rotation = display.getRotation();
				if (initialRotation == rotation)
				{
					Intent intent = new Intent(
							service.getStopAction(), null,
							this, service.getClass());
					startService(intent);
				}
			}
		}

		saveListIndex();

		// Reset here; onRetainCustomNonConfigurationInstance runs after onPause during a
		// configuration change and sets it again.
		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Saves the track-info dialog state, the pending fetch, the refresh flags and the status text;
	 * onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO,
					pendingItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML,
				lastErrorHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live view, since trackInfoScrollY may be
				// stale.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE,
				trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM,
				trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST,
				trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR,
				trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
				refreshPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION,
				needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
				playlistIsExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Request code 50 is the write-settings screen opened in requestWriteSettings. With access
	 * granted, the stored request goes on to the storage permission step; without it, the request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 &&
						pendingIndex != -1)
					requestSetAs(pendingRequestType, pendingIndex);
			}
			else
			{
				pendingRequestType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After a restart an expandable list is refreshed: EXPANDED re-expands, and SAVED reloads
		// with a maximum age of 86400000 ms, one day.
		if (playlistIsExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status =
					Audio307564_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		if (swatch != -1)
			toolbarSwatch = swatch;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean retainingInstance;

	private static final String PREFERENCE_KEY_LAST_VIEWED_ITEM_INDEX = "listIndex";

	private static final String PLAYLIST_FILENAME =
			"Audio307564_playlist.json";

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode =
				Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (service != null)
			{
				shuffleMode = service.getShuffleMode();
			}
			else
			{
				shuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private static final String APP_TYPE_NAME =
			"Soundboard";

	/**
	 * Stores the text in statusText so onCreate can show it again after recreation, and looks the
	 * title view up lazily because onStop and playTrack clear it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)
					findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves this list's cursor, hands the list to the service with autoplay off, and starts the
	 * track by index. The service is bound with the same intent when the connection is not up yet.
	 */
	private void playTrack(final int index)
	{
		if(playlist!=null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		// The item is taken from the adapter; with no adapter or no item at that index, nothing is
		// sent to the service.
		if(adapter!=null)
			item = (AudioItem)adapter.getItem(index);

		if (item != null && service != null)
		{
			service.setPlaylist(playlist);
			service.playerType = 1;
			service.setAutoPlay(false);

			Intent intent = new Intent(
					service.getPlayAction(),
					null, this,
					service.getClass());
			intent.putExtra(
					"com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (!serviceConnected)
			{
				bindRequested = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone-capable device. Only then does SetRingtoneService receive the item,
	 * its folder and the sound type.
	 */
	private void setAs(int index, int type)
	{
		boolean mediaMounted =
				Environment.MEDIA_MOUNTED.equals(
						Environment.getExternalStorageState());
		if (mediaMounted)
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										typeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() &&
							type == RINGTONE_TYPE_RINGTONE)
					{
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Publishes a placeholder playlist with this list's id and current modes as the manager's
	 * current playlist. The service then expands it from the resource arrays and saves it to
	 * PLAYLIST_FILENAME, and the result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio307564_PlaylistManager.class);

		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
		b.playlistId = "Audio307564/playlist_790458_617121_307564";
		b.source = Playlist.PlaylistSource.MANUAL;
		b.shuffleMode = currentShuffleMode();
		b.repeatMode = currentRepeatMode();
		b.ownerClassName = getClass().getName();

		Audio307564_PlaylistManager.setCurrentPlaylist(b.build());

		intent.putExtra(
				"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio307564_track_files);
		intent.putExtra(
				"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio307564_track_titles);
		intent.putExtra(
				"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio307564_track_descriptions);
		intent.putExtra(
				"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio307564_track_types);

		intent.putExtra(
				"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshIndicator();
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog swap to the handler. Empty or null
	 * metadata gives a dialog with only title and description.
	 */
	private void onMetadataReady(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(METADATA_PROGRESS_DIALOG);
					String shoutcast = "";
					if (metadata != null &&
							metadata != StreamMetadata.empty())
					{
						// Each metadata line is joined with the platform line separator: status,
						// listeners, peak, maximum and bitrate.
						String nl =
								System
										.getProperty("line.separator");

						// Now Playing
						if (metadata.getSongTitle().length() > 0)
						{
							// A known song goes below the station name after a blank line; for
							// example, "Radio" and "Tune" give "Radio", an empty line, then
							// "Tune".
							trackInfoTitle =
											item.title +
											nl +
											nl +
											metadata.getSongTitle();
						}
						else
							trackInfoTitle = item.title;

						// Server Status
						shoutcast =
								(metadata.status != 0) ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline);

						// Listeners
						shoutcast += nl +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners);

						// Peak Listeners
						shoutcast += nl
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners);

						// Max Listeners
						shoutcast += nl
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners);

						// Bitrate
						shoutcast += nl
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);

					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewError(item.uri);
				}
			});
		}
	}

	/**
	 * Makes the service follow a rebuilt copy of its own list without losing its place. A service
	 * list that is a different playlist is left alone and the method returns early.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (service != null && newList != null)
		{
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newList))
						return;

					// Keeps the service's index when it still points at the same item. Otherwise
					// it searches by item, then by URI; for example, if item X moved from index 3
					// to 5, areSame fails at 3 and indexOf finds 5.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !newList.isValidIndex(newIndex) ||
							!AudioItem.areSame(newList.getItem(newIndex), service.getCurrentItem()))
					{
						AudioItem item = service.getCurrentItem();
						if (item != null)
						{
							newIndex = newList.indexOf(item);
							if (newIndex == -1)
							{
								// try again, this time
								// matching on URI only
								newIndex = newList.indexOfUri(item.uri);
							}
						}
						else
							newIndex = -1;
					}
					if (newList.isValidIndex(newIndex))
						newList.setCurrentIndex(newIndex);
				}
				// Playback state is copied so rows show the service's state on the new list.
				newList.playbackState = service.getPlaybackState();
			}
			service.setPlaylist(newList);
			service.playerType = 1;
		}
	}

	/**
	 * True only for a non-empty URI whose cache path exists as a file; false while the cache
	 * service is unbound.
	 */
	private boolean isCachedFileOnDisk(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	// No-op UI refresh hooks.
	private static boolean refreshPlayerControls()
	{
		return false;
	}

	private static boolean refreshNowPlaying()
	{
		return false;
	}

	private static boolean refreshCacheInfo()
	{
		return false;
	}

	private static boolean refreshPlaylistInfo()
	{
		return false;
	}

	private boolean shareContextEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Group ids double as permission request codes for the first three, so they must stay distinct
	 * from other request codes used here.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ID_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_GET_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_BACKGROUND = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CLEAR_TEMP = 13;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAYBACK_START = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PLAYBACK_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_PLAYBACK_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_REMOVE = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

	/**
	 * Each entry's item id is the track index, which onContextItemSelected reads back. The
	 * ringtone entry also requires telephony, and track info is always offered.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
					menu.setHeaderTitle(item.title);
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if (ringtoneMenuEnabled && hasTelephony())
					menu.add(
							CONTEXT_MENU_GROUP_ID_SET_AS_RINGTONE,
							index,
							0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(
							CONTEXT_MENU_GROUP_ID_SET_AS_NOTIFICATION,
							index, 0,
							R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(
							CONTEXT_MENU_GROUP_ID_SET_AS_ALARM,
							index, 0,
							R.string.audio_context_menu_alarm_sound);
				if (shareContextEnabled)
					menu.add(
							CONTEXT_MENU_GROUP_ID_SHARE,
							index, 0, R.string.audio_context_menu_share);
				menu.add(CONTEXT_MENU_GROUP_ID_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
		}
	}

	/**
	 * The stored preference wins, defaulting to OFF when unset; valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode. The playlist and
	 * service are consulted only when no preferences object exists.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.ellelor.mlbbnewheroringtones.SoundBoardActivity",
				MODE_PRIVATE);

		if (prefs != null)
		{
			String suggestedValue =
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode
					.valueOf(suggestedValue);
		}

		if (repeatMode == null)
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (service != null)
			{
				repeatMode = service.getRepeatMode();
			}
			else
			{
				repeatMode =
						Playlist.RepeatMode.OFF;
			}

		return repeatMode;
	}

	/**
	 * Asks the manager to load the saved list if it is no older than maxAge milliseconds; the
	 * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent(
				"com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.action.LOAD", null,
				this, Audio307564_PlaylistManager.class);
		intent.putExtra(
				"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Restores saved dialog and refresh state, then gets a playlist: from the manager when
	 * expandable, or built in place from the resource arrays. It also records the rotation onPause
	 * compares against.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio307564_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = ResourceHelper.getThemeColor(this);

		boolean saved = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo =
					savedInstanceState
							.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastErrorHtml =
					savedInstanceState
							.getString(KEY_LAST_BAD7_HTML);
			pendingItem =
					(AudioItem) savedInstanceState
							.getParcelable(KEY_GETTING_TRACK_INFO);
			// True when a track-info dialog or its fetch was open before recreation.
			saved = pendingItem != null || showingTrackInfo;

			trackInfoTitle =
					savedInstanceState
							.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum =
					savedInstanceState
							.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist =
					savedInstanceState
							.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear =
					savedInstanceState
							.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState
							.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState
							.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
					savedInstanceState
							.getInt(KEY_TRACK_INFO_SCROLL_Y,
									0);
			statusText =
					savedInstanceState
							.getString(KEY_STATUS_TEXT);

			if (statusText!=null)
				setTrackTitle(statusText);

			refreshPending =
					savedInstanceState
							.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction =
					savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistIsExpandable =
					savedInstanceState
							.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		pendingAutoPlay = false;

		// When a load is already running, for example after recreation, no second request is
		// started and the flags are restored or recomputed instead.
		if (!Audio307564_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable =
					Playlist.isExpandable(this,
							R.array.Audio307564_track_types,
							R.array.Audio307564_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				long maxAge = 86400000L;
				// A max age of 0 is passed when dialog state was restored, instead of the one-day
				// limit.
				if (showingTrackInfo || saved)
					maxAge = 0L;

				startPlaylistLoad(maxAge);
			}
			else
			{
				// Use the internal playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio307564/playlist_790458_617121_307564";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
						R.array.Audio307564_track_files,
						R.array.Audio307564_track_titles,
						R.array.Audio307564_track_descriptions,
						R.array.Audio307564_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = currentShuffleMode();
				tracksBuilder.repeatMode = currentRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updateList();
			}
		}
		else
		{
			if (savedInstanceState==null)
			{
				playlistIsExpandable =
						Playlist.isExpandable(this,
								R.array.Audio307564_track_types,
								R.array.Audio307564_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// An expansion in progress shows the spinner now; the PLAYLIST_EXPANDED or ERROR
			// broadcast stops it.
			if (Audio307564_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}

		setVolumeControlStream(3);

		AdManager.attach(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		// The default display's rotation is stored for onPause's check.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
	 * row saved by saveListIndex.
	 */
	private void updateList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio307564));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Autoplay starts the first track only when the service is stopped, or paused on a
			// different list, and the request is consumed either way.
			if (pendingAutoPlay && playlist!=null && service!=null)
			{
				boolean servicePlaylistRunning =
						playlist.isSameAs(service.getPlaylist());
				if (service.isStopped() ||
						(service.isPaused() && !servicePlaylistRunning))
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index>=0)
		{
			playTrack(index);

			soundboardEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Without the menu item yet, the request is remembered in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	private void stopRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		refreshPending = false;
	}

	/**
	 * Leaving by Home stops playback unless a configuration change is retaining the instance.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (service != null && !retainingInstance && service.isPlaying())
		{
			Intent intent = new Intent(
					service.getStopAction(), null,
					this, service.getClass());
			startService(intent);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change so onDestroy and onUserLeaveHint leave playback running.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Publishes this playlist as the manager's current one before starting SAVE, because the
	 * intent names only the file.
	 */
	private void requestPlaylistSave()
	{
		Intent intent = new Intent(
				"com.ellelor.mlbbnewheroringtones.Audio307564.PlaylistManager.action.SAVE", null,
				this, Audio307564_PlaylistManager.class);
		intent.putExtra(
				"com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		Audio307564_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
}
