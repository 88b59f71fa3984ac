/*
 * Runs a soundboard screen that lists the tracks of one playlist, plays them through a bound audio
 * service, and lets a long-pressed row be set as ringtone, notification or alarm sound, shared,
 * downloaded or inspected. onCreate either builds the playlist at once from resource arrays or
 * asks Audio307576_PlaylistManager to load or expand it, and PlaylistManagerReceiver later swaps
 * in the result, syncs it with the service and refreshes the adapter. onStart binds the service
 * and registers three receivers; onStop saves the playlist, unbinds and unregisters them, so the
 * two must stay paired. The playlist, audioService, the pending permission request and the
 * trackInfo fields are shared by the callbacks and partly carried across recreation through the
 * saved instance state.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the transport buttons, its own row-click listener and
 * its own context-menu builder, so all three kinds of input act on the same playlist and
 * audioService fields.
 */
public class Audio307576 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeHelper, and the share actions
	 * use it to name the theme when there is no track text.
	 */
	int themeId = -1;

	private View trackInfoDialogView;

	private int toolbarColor;
	/**
	 * Holds the rotation read in onCreate; onPause compares the current rotation against it to
	 * tell a rotation from a real pause, and -1 never equals a real rotation.
	 */
	private int displayRotation = -1;

	/**
	 * The last text passed to showStatusText; it is saved in the instance state so onCreate can
	 * show it again after recreation.
	 */
	private String statusText;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private TextView trackTitleView; // TextView to show the artist and track title names
	private SeekBar seekBar; 		 // SeekBar to show the progress
	private TextView timeCurrentView; // TextView to show current track position time
	private MenuItem refreshMenuItem;

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private CacheLoader cacheHelper;
	/**
	 * Tracks the audio cache service; when connected it records the service instance and points it
	 * at this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Each screen keeps its cache state in a file named for it, so switching here keeps
			// the states of this list apart from other lists.
			cacheService.switchCache("Audio307576_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};
	
	/**
	 * Each run flips timeCurrentView between visible and invisible; since blinkVisible starts
	 * false the first run hides the time, the second shows it, and so on.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrentView != null) {
				if(blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * True when the track resources must be expanded by the playlist manager; it decides whether
	 * onStop saves the list and whether onRestart checks the manager status.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once, either when the service connects or when
	 * refreshAdapter runs with a bound service; onCreate always starts it at false.
	 */
	private boolean needsRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; since onPause runs
	 * before that callback, the flag is true only while a configuration change is tearing the
	 * activity down, which onDestroy and onUserLeaveHint read to keep playback running.
	 */
	private boolean isRetainingInstance;
	
	/**
	 * The sound-type request and track index waiting on a permission; -1 means none, and
	 * onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio307576_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved only on the first creation of this instance, so a theme set earlier is not
		// looked up again.
		if (themeId == -1) {
			themeId = ResourceHelper.getThemeColor(this);
		}
		
		// Becomes true when the restored state held an item whose track info was still being
		// fetched; it changes the max age passed when the playlist reloads.
		boolean gettingInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key strings here must match those written in onSaveInstanceState exactly, or the
			// value silently restores as null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-shows a status or error message that was visible before the activity was
			// recreated.
			if (statusText != null) {
				showStatusText(statusText);
			}
			showProgressOnRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		needsRefresh = false;
		
		// When the manager is idle, the list is either expandable and loaded asynchronously, or
		// built from resources right now and shown at once.
		if (!Audio307576_PlaylistManager.isLoadingOrExpanding(this)) {
			// not loading and not expanding
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio307576_track_types, R.array.Audio307576_track_files);
			
			if (playlistExpandable) {
				// start loading the playlist with a max age of one day unless track info is being shown
				needRefreshAction = true;
				// Normally passes 86,400,000 ms, that is 24 × 60 × 60 × 1000, a one-day limit;
				// while the info dialog is open or info is still being fetched it passes 0
				// instead.
				loadPlaylistWithMaxAge(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
			} else {
				// not expandable
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same name is given in expandPlaylist, so the list built here and the one the
				// manager expands carry the same identity.
				builder.playlistId = "Audio307576/playlist_790458_617121_307576";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio307576_track_files, R.array.Audio307576_track_titles, R.array.Audio307576_track_descriptions, R.array.Audio307576_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// The list is complete at this point, so the adapter can be filled without waiting
				// for any broadcast.
				playlist = resourceBuilder.build();
				// populate the RecyclerView
				refreshAdapter();
			}
		} else {
			// loading or expanding
			// if in new state, recompute playlistExpandable and also set needRefreshAction
			if (savedInstanceState == null) {
				// Only on a fresh start are these recomputed; after recreation the restored
				// playlistExpandable and needRefreshAction values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio307576_track_types, R.array.Audio307576_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If an expansion is already running, the refresh spinner is started, or deferred
			// until the menu exists.
			if (Audio307576_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
        // must use stream for media playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    		
		// Recorded once per creation so onPause can compare against it.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	// reload the playlist asynchronously
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		// explicitly set the intent class to the PlaylistManager of this activity
		Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.action.LOAD", null, Audio307576.this, Audio307576_PlaylistManager.class);
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307576_playlist.json");
		intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private int defaultPosition = -536870913;
	private int unsetPosition = -536870913;
	/**
	 * serviceStartRequested stops onStart from calling bindService again while a bind is still
	 * pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioService audioService;
	/**
	 * Keeps the activity and the service on one playlist object once the binding is up.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			// synchronize the playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds the same list, the activity adopts the
					// service's instance, so the adapter shows the service's current track and
					// state instead of a stale copy.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						// also set the adapter playlist
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service list is replaced by this screen's list, with the
					// same requestMode and auto-play settings used before every command this class
					// sends.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				
				// A deferred request to start the first track is carried out here, once, now that
				// a service is available.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307576_activity_title);
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}
	
	/**
	 * Stops playback only when the activity is really finishing, then cancels any info task so its
	 * callback cannot open dialogs on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// stop playback unless the activity is being recreated
		if (audioService != null && !isRetainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		streamType = PodcastPreferences.getPlayerType(this);
		// binding may cause the service to instantiate
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so repeated onStart calls never register twice.
		if (audioReceiver == null) {
			// for receiving messages from the service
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
			IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        
		if (pendingItem != null) {
			// pending track info
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while the info dialog is shown;
		// otherwise no offset is written and a restore reads 0.
		if (showingTrackInfo && trackInfoDialogView != null) {
			View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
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
		
		outState.putBoolean("StartProgressWhenActionReady", showProgressOnRefresh);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
        // save the playlist unless it is being saved or expanded already
   		if (playlistExpandable && !Audio307576_PlaylistManager.isSavingOrExpanding(this)) {
   			savePlaylist();
        }
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceStartRequested) {
			// unbind the service
			unbindService(audioConnection);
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
		// Clears showProgressOnRefresh as well, so a spinner deferred for a menu that was never
		// built is dropped.
		hideRefreshAction();
	}

	/**
	 * True only when the bound service holds a list with the same identity as this screen's; it
	 * gates broadcast handling and decides whether prev and next go to the service.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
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
	 * Only expandable lists are checked: EXPANDED restarts an expansion, SAVED reloads the saved
	 * file with a one-day max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			// check the playlist status
			PlaylistStatus status = Audio307576_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// start loading the playlist with 24 hour max age to make sure it's fresh
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Callers' listeners treat BUTTON_POSITIVE as consent, and any other button or a cancel as
	 * refusal that clears the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Records the pending request before the dialog opens, so onActivityResult can resume it after
	 * the user comes back from the settings screen.
	 */
	private void showWriteSettingsPermissionDialog(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
	                public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// open the permission settings and wait for a result
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app only;
								// request code 50 is what onActivityResult looks for.
								intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
								startActivityForResult(intent, 50);
								break;
								
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// request code 50 means returning from requesting the write settings permission
			if (canWriteSettings()) {
				// permission granted, continue a pending request
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// permission not granted, nothing more to do
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// stop playback if the user hits the home button
		if (audioService != null && !isRetainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// stop playback unless the display rotated
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (displayRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		
		saveListIndex();

		// Reset here so the flag is true only when onRetainCustomNonConfigurationInstance runs
		// after this pause.
		isRetainingInstance = false;
	}
	
	// true if the device has telephony, or if that can't be determined
	private boolean isPhoneIdle() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ringtone set success
			} else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
				// ringtone set failure
			}
		}
	}
	
	/**
	 * The permission result is compared against PERMISSION_GRANTED; checkPermissionAndSetRingtone
	 * calls this before any sound file is written.
	 */
	private boolean canWriteExternalStorage() {
		return android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and the same code is used as the
	 * permission request code, so onRequestPermissionsResult can tell which type to set; for
	 * example, code 3 with track 7 leads to setAsSound(7, 4).
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (!canWriteExternalStorage()) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show an explanation to the user, then request the permission if allowed
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
	                public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// user decided to allow; do the request
								ActivityCompat.requestPermissions(Audio307576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
								
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// don't need an explanation, do the request now
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// have permission, do the pending request
			switch (requestCode) {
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
			
			// clear the pending request
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    	pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && isPhoneIdle()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the item id is the track index
		int trackIndex = item.getItemId();
		
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		switch (item.getGroupId()) {
			// With settings writable the request proceeds to the storage check at once; otherwise
			// the write-settings dialog runs first with the same request code and track.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, trackIndex);
					} else {
						showWriteSettingsPermissionDialog(1, trackIndex);
					}
				}
				break;
				
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, trackIndex);
					} else {
						showWriteSettingsPermissionDialog(2, trackIndex);
					}
				}
				break;
				
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, trackIndex);
					} else {
						showWriteSettingsPermissionDialog(3, trackIndex);
					}
				}
				break;

			// Shares the row's now-playing text as plain text; a missing playlist or item shows an
			// error toast and no share sheet opens.
			case 4:
				if (showShareOption) {
					Intent intent;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							if (nowPlaying.length() == 0) {
								// default to the theme name
								nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Records the item and shows progress dialog 3; onPrepareDialog for that id starts the
			// actual fetch.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

        	// Downloads only downloadable, non-live items; group 11 asks for auto-play and group
        	// 12 does not, and without a bound cache service the same request is sent as a
        	// DOWNLOAD intent that starts the service.
        	case 11:
    			if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true);
						} else {
							// need to create the cache service
				    		Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
				    		serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
				    		startService(serviceIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
    			}
    			break;
    			
        	case 12:
    			if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, false);
						} else {
							// need to create the cache service
				    		Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
				    		serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
				    		startService(serviceIntent);
						}
					}
    			}
    			break;
    			
    		// Cancelling needs a bound cache service; otherwise nothing happens.
    		case 13:
    			if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
    			}
    			break;

        	case 14:
        	case 15:
    			playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
    			break;
    			
        	// Pause and stop act only when this list is the one the service plays and the row is
        	// selectable, so a row here cannot pause a track from another screen.
        	case 16:
        		// pause only if this playlist is the one playing
        		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
    				audioService.playerType = 1;
    				audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, Audio307576.this, audioService.getClass()));
        		}
    			break;
    			
        	case 17:
        		// stop only if this playlist is the one playing
        		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
    				audioService.playerType = 1;
    				audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, Audio307576.this, audioService.getClass()));
        		}
    			break;
    			
        	// Resets the saved progress of the row to 0; when this list is playing, the service's
        	// current item is cleared too, and rows are redrawn only if something changed.
        	case 18:
				if (audioService != null && playlist != null) {
					boolean done;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						done = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						done = true;
					} else {
						done = false;
					}
					if (done) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
    			break;

        	// Deletes the cached file through the bound service, or starts the cache service with
        	// a DELETE intent when it is not bound.
        	case 19:
    			if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							// need to create the cache service
							Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
    			}
    			break;

			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		if (showShareAction) {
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
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgressOnRefresh) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private boolean needRefreshAction;
	private boolean showProgressOnRefresh;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the menu item of the current repeat mode
		int repeatModeId = R.id.repeat_mode_off;
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedItem = repeatSubMenu.findItem(repeatModeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        
        switch (item.getItemId()) {
        	case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				b = true;
				break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it once the expanded list arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				b = true;
				break;

        	case R.id.repeat_mode_all:
				// Repeat entries are handled only when a playlist exists; without one b stays
				// false and the item goes to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					b = true;
					break;
				}
				b = false;
				break;
				
        	case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					b = true;
					break;
				}
				b = false;
				break;
				
        	case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					b = true;
					break;
				}
				b = false;
				break;
        		
        	case R.id.share: {
        		// share the currently playing track, or the theme name
        		String text = "";
        		if (audioService != null && audioService.isActive()) {
        			String trackTitle = audioService.getNowPlayingText();
        			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
        				text = getString(R.string.listening_to, trackTitle);
        			}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += playingItem.uri;
					}
        		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        			text = buildNowPlayingText(playlist.getCurrentItem());
        		}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeId));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				b = true;
        		break;
        	}

        	case R.id.shuffle_mode_off: {
        		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        		b = false;
        		break;
        	}
        		
        	case R.id.shuffle_mode_on: {
        		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        		b = false;
        		break;
        	}
        		
    		case R.id.stop:
        		// stop the track when the user clicks STOP
    			if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio307576.this, audioService.getClass()));
    			}
    			b = true;
        		break;

        	default:
        		b = false;
        		break;
        }
        
        return b || super.onOptionsItemSelected(item);
    }
	
    /**
     * pendingItem is the item whose info is being fetched, and a non-null value is saved so the
     * fetch resumes after recreation; the trackInfo fields hold what dialog 2 displays and are
     * saved across recreation.
     */
    AudioItem pendingItem;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	TrackInfoTask infoTask;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case 2:
				trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
					.setView(trackInfoDialogView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Closing or cancelling clears showingTrackInfo, so the dialog is not
							// shown again after a restore and the playlist reload no longer passes
							// 0.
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

			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
				// showDialog(3) builds a fresh dialog and runs onPrepareDialog again.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoDialogView != null) {
					// set the title, for a live stream this is the station name
					TextView titleTextView = (TextView)trackInfoDialogView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View header = trackInfoDialogView.findViewById(R.id.artist_heading);
					View line = trackInfoDialogView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoDialogView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					header = trackInfoDialogView.findViewById(R.id.album_heading);
					line = trackInfoDialogView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					header = trackInfoDialogView.findViewById(R.id.year_heading);
					line = trackInfoDialogView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					header = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
					line = trackInfoDialogView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					header = trackInfoDialogView.findViewById(R.id.description_heading);
					line = trackInfoDialogView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// restore the scroll position once the layout has settled
							final ScrollView scrollView = (ScrollView)trackInfoDialogView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling before then could land short of the saved offset.
								scrollView.post(new Runnable() {
								     @Override
								     public final void run() {
								    	 scrollView.scrollTo(0, trackInfoScrollY);
								     }
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Preparing dialog 3 starts the fetch: live streams query metadata unless the url is
			// the last one that failed, while other items read tags from an asset or a remote
			// file.
			case 3: {
				final AudioItem item = pendingItem;
        		if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {
        						@Override
								public final void onMetadataLoaded(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}

	    						@Override
								public final void onMetadataError(String url, int errorCode) {
									// Codes -3 and -1 record the url so the next request for it
									// skips the query and shows the item without metadata.
									switch (errorCode) {
										case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
										case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
											// remember the failing url so it isn't queried again
											lastBadHtml = url;
											break;
											
										default:
											break;
									}
								}
							});
							infoTask = metadataTask;
							metadataTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						// The shared callback closes the progress dialog, fills the info fields
						// with blanks where details are missing, and opens dialog 2.
						TrackInfoCallback callback = new TrackInfoCallback() {
    						@Override
							public final void onTrackInfo(TrackInfo details) {
								removeDialog(3);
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
								infoTask = null;
								showDialog(2);
							}
						};
						if (item.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							infoTask = assetTask;
							try {
								// The asset path is folder/file when the playlist has a folder;
								// for example, folder "sounds" and url "a.mp3" give
								// "sounds/a.mp3", while a null or empty folder gives "a.mp3".
								String trackFile = item.uri,
									   trackFolder = playlist != null ? playlist.folder : null,
									   fullName = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + trackFile : trackFile;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								// unable to open the asset, show what is known
								infoTask = null;
								pendingItem = null;
								
								if (handler != null) {
									// Posted so removeDialog(3) runs after the current
									// showDialog(3) call has returned, then the info known without
									// tags is shown.
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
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
											showDialog(2);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
		    		}
    			} else if (handler != null) {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed and an error toast shown on the next loop pass.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio307576.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
    			}
    			break;
			}

			default:
				break;
    	}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item and,
	 * for type 1, isPhoneIdle; only then is the item, its folder and the type sent to
	 * SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
		            	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		    		} else if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    		} else {
		    			Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
			    		intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
		    		}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
	    	} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		} else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The fields are filled on the handler's thread, which is the one that created the activity,
	 * so the dialog is always shown from there whatever thread delivered the metadata.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    	infoTask = null;
    	pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// The comparison is by identity with TrackMetadata.empty(), which
					// onPrepareDialog passes for a url that failed before, so that case shows only
					// the item title.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						
						if (metadata.getSongTitle().length() > 0) {
							// The stream's current title goes under the station name, separated by
							// two platform line separators.
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, then stores the enum name under
	 * "REPEAT_MODE", the preference getRepeatMode reads; commit writes synchronously, and a null
	 * or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String updateMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
    	if (playlist != null) {
			playlist.repeatMode = newMode;
    	}
    	// store preferences
        SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
			    editor.putString("REPEAT_MODE", newMode.name());
    			editor.commit();
    		}
        }
        if (updateMessage != null && updateMessage.length() > 0) {
        	if (updateMessage != null && updateMessage.length() > 0) {
        		// show a toast
        		if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        		}
        		if (toast != null) {
					toast.setText(updateMessage);
					toast.show();
        		}
        	}
        }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int trackIndex) {
    	if (trackIndex >= 0) {
    		playTrackAt(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The playlist's current index moves even without a service; playback needs an adapter item
	 * and a service, and the list is handed to the service before the play intent so TRACK_INDEX
	 * refers to this list.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			// start the playback service at the given track index
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so showStatusText looks the view up again.
			trackTitleView = null;
			
			// If not bound yet, the play intent itself is used to bind, and the flag stops onStart
			// from binding a second time.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Builds the playlist identity and modes, hands it to the manager through setCurrentPlaylist,
	 * and passes the resource array ids so the manager fills in the tracks; SAVE_AFTER_EXPANDING
	 * writes the result to the same JSON file that loadPlaylistWithMaxAge reads, and completion
	 * arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// build the playlist
		Intent loadIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307576_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio307576/playlist_790458_617121_307576";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio307576_PlaylistManager.setCurrentPlaylist(builder.build());
		loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307576_track_files);
		loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307576_track_titles);
		loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307576_track_descriptions);
		loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307576_track_types);
		loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307576_playlist.json");
		loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		showRefreshAction();
	}

	/**
	 * The adapter is created once, then reused with only its playlist swapped, and the list
	 * scrolls back to the row saved by saveListIndex in this activity's own preferences.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			// tell the RecyclerView to show the playlist
	        if (recyclerView.getAdapter() == null) {
	        	recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307576));
	        } else {
	            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.setPlaylist(playlist);
	            }
	        }
	        
			// restore the saved list position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (needsRefresh && playlist != null && audioService != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so the first track starts when the service is loading,
				// or when it is paused on a different list.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * The stored string is read with OFF as default; valueOf throws IllegalArgumentException if
	 * the stored text is not a RepeatMode name, and the playlist or service is consulted only when
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
        SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null) {
	        if (playlist != null) {
	        	repeatMode = playlist.repeatMode;
	        } else {
	    		if (audioService != null) {
	    			repeatMode = audioService.getRepeatMode();
	    		} else {
	    			repeatMode = Playlist.RepeatMode.OFF;
	    		}
	        }
        }
        
        return repeatMode;
	}

	/**
	 * Returns SEQUENTIAL, which is the mode every built or loaded playlist on this screen
	 * receives.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        
        if (shuffleMode == null) {
	        if (playlist != null) {
	        	shuffleMode = playlist.shuffleMode;
	        } else {
		        if (audioService != null) {
	        		shuffleMode = audioService.getShuffleMode();
	        	} else {
	        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        	}
	    	}
        }
        
        return shuffleMode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example on
	 * an empty list, and that is stored as 0.
	 */
	private void saveListIndex() {
		// figure out which row is currently the top visible row
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			// store the index in preferences so it can be restored whenever this view starts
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					// start the playback service at the current track
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio307576.this, audioService.getClass());
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio307576.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio307576.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio307576.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, Audio307576.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newShuffleMode;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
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
	 * The text is stored before the view lookup, so it survives recreation even when the view is
	 * not found.
	 */
	private void showStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Only the most recent failing url is remembered; for example, if A fails and then B fails,
	 * lastBadHtml is B and A will be queried again.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// true if the cached file of the url exists
	private boolean cachedFileExists(String url) {
		// Requires a bound cache service and a non-empty url, then checks that the cache file
		// exists on disk.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * volatile, so a write from a metadata callback is visible to whichever thread next reads it.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Broadcasts are ignored unless this screen's list is the one playing, so another list's
	 * progress or errors never show here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
        	if (isPlaylistPlaying()) {
				if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
					int playerTypeIndex = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// show the playback progress
						int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						if(timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if(timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.format(seekPosition));
						}
					}
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// the now playing text is not shown here
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to update
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						showStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * Shows the service position, or "0:00" when it reports -1, and repeats every 1000 ms through
	 * the seek bar while playing; it stops once playback ends or the service or bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if(pos != -1) {
					seekBar.setProgress(pos);
					if(timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if(timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.format(pos));
					}
				} else {
					seekBar.setProgress(pos);
					if(timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if(timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}
				
				if (audioService.isPlaying()) {
					// repeat while playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * samePlaylist is computed before the field is replaced, and a service with no list counts as
	 * the same; the new list gets the current repeat and shuffle modes, is synced, shown, and
	 * handed to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    boolean samePlaylist;
		    
		    if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();

	            // get the playlist that was loaded
	            Playlist newPlaylist = Audio307576_PlaylistManager.getCurrentPlaylist();
	    		if (newPlaylist != null) {
	    			playlist = newPlaylist;
	    			// update playlist with current shuffle and repeat mode
	    			playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	    			syncPlaylistWithService(playlist);
					refreshAdapter();
	    			// Only a loaded list is saved here; an expanded one is saved by the manager
	    			// because expandPlaylist sets SAVE_AFTER_EXPANDING.
	    			savePlaylist();
	    			
	    			if (samePlaylist) {
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 1;
	    			}
	    		}
		    } else if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded from the file is rebuilt from the resource
				// arrays.
				expandPlaylist();
		    } else if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		    	// nothing to do
		    } else if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();

	            // get the playlist that was expanded
	            Playlist newPlaylist = Audio307576_PlaylistManager.getCurrentPlaylist();
	    		if (newPlaylist != null) {
	    			playlist = newPlaylist;
	    			// update playlist with current shuffle and repeat mode
	    			playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	    			syncPlaylistWithService(playlist);
					refreshAdapter();
					
	    			if (samePlaylist) {
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 1;
	    			}
	    		}
    			hideRefreshAction();
		    } else if ("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	String statusName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
		    	if (statusName != null) {
		    		// valueOf throws if the status name is not a PlaylistStatus constant; only
		    		// ERROR_EXPANDING stops the spinner.
		    		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
			    	switch (status) {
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

	/**
	 * The intent carries only the file name, so the list is handed over through setCurrentPlaylist
	 * before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307576.PlaylistManager.action.SAVE", null, this, Audio307576_PlaylistManager.class);
		saveIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307576_playlist.json");
		Audio307576_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * When the service list does not match the current playlist but has the same identity, the
	 * service's current track is found in the new list, first by item then by url, and becomes the
	 * new current index; a different identity returns early, leaving the service's list in place.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// sync bound service playlist with new playlist
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					// For example, with the service at index 3 on a list reordered so the playing
					// track sits at 5, index 3 no longer matches the current item, indexOf finds
					// 5, and setCurrentIndex(5) follows.
					if (position == -1 || !newPlaylist.isValidIndex(position) || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
						// look up the current track in the new playlist
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							position = newPlaylist.indexOf(trackItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				
				// The service's saved index is copied over so the new list resumes where the
				// service stood.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	// synchronizes the cache states with the playlist and the playing track
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	Audio307576 activity;
    	
		@Override
		protected Boolean doInBackground(Void... ignored) {
			boolean playlistUpdated = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepSaved = CachePreferences.isStorageAvailable();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
    			if (activity.audioService != null) {
    				boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	    			// When the service plays another list, AudioItem.empty() is compared instead
	    			// of the service's current item.
	    			AudioItem trackItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameItem = item.isSameAs(trackItem);
							
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A saved marker is cleared when the file is gone or keepSaved is
								// off.
								if (cacheItem.saved && !(keepSaved && activity.cachedFileExists(url))) {
									// saved item no longer exists, clear saved state
									activity.cacheService.setSaved(url, false);
									playlistUpdated = true;
								}
								CacheItem.CacheState cached = cacheItem.state;
								// Queued items start downloading when auto-download is on; rows
								// marked playing or streaming that are not the current track are
								// set to STOPPED.
								if (autoDownload && cached == CacheItem.CacheState.QUEUED) {
			    					if (item.isDownloadable() && !item.type.isLiveStream()) {
	    								activity.cacheService.downloadItem(item.uri, false, false);
	    							}
								} else if ((cached == CacheItem.CacheState.PLAYING || cached == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									playlistUpdated = true;
								}
			    			}
					    	
			    			// The current track's cache state follows the service: STREAMING or
			    			// PLAYING while playing, PAUSED while paused.
			    			if (samePlaylist && sameItem) {
								if (activity.audioService.isPlaying()) {
			    					if (activity.audioService.isStreaming()) {
	    								activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
			    					} else {
	    								activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
			    					}
									playlistUpdated = true;
								} else if(activity.audioService.isPaused()) {
	    							activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
	    							playlistUpdated = true;
								}
							}
						}
					}
    			} else {
	    			// no service, clear saved markers of files that are missing
	    			int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).saved && !(keepSaved && activity.cachedFileExists(url))) {
								activity.cacheService.setSaved(url, false);
								playlistUpdated = true;
							}
						}
					}
    			}
    		} else {
    			if (activity.playlist != null) {
    				AudioCacheService currentCacheService = activity.cacheService;
    			}
    		}
    		
    		return playlistUpdated;
    	}

    	@Override
    	protected void onPostExecute(Boolean playlistUpdated) {
			// Rows are redrawn only when some state changed and the task was not cancelled.
			if (!isCancelled() && playlistUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
    	}
    	
		@Override
		protected void onCancelled() {
		}
    }
	
	private CacheSyncTask cacheSyncTask;

	/**
	 * If the refresh item exists it is updated now and the deferred flag cleared; otherwise
	 * showProgressOnRefresh tells onCreateOptionsMenu to do it once the menu is built.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showProgressOnRefresh = false;
		} else {
			showProgressOnRefresh = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a deferred spinner never starts later.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		showProgressOnRefresh = false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int oldColor, int newColor) {
		// A white old color is ignored, so toolbarColor keeps its previous value in that case.
		if (oldColor != Color.WHITE) {
    		toolbarColor = oldColor;
		}
	}

	/**
	 * These flags gate both the context-menu entries and the handlers for them, so turning one off
	 * removes the entry and ignores a stray selection.
	 */
	private boolean showShareOption = true;
	private boolean showRingtoneOption = true,
            showNotificationOption = true,
            showAlarmOption = true,
            showShareAction = true;

	/**
	 * The codes match the RINGTONE_TYPE values sent to SetRingtoneService; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
    	switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
    		default: throw new IllegalArgumentException("Invalid type: " + type);
    	}
    }

	/**
	 * Formats "title (artist, album, year)" with only the parts present, then appends the url; for
	 * example, title "Intro" with only album "Live" gives "Intro (Live)" plus a space and the url.
	 * Without a title the url alone is used, and a non-empty result is wrapped in the listening_to
	 * string, while an empty one is returned as an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle;
		if (audioItem != null) {
			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean gotArtist = artist != null && artist.length() > 0,
						gotAlbum = album != null && album.length() > 0,
						gotYear = year != null && year.length() > 0;
				if (gotArtist || gotAlbum || gotYear) {
					// title (artist, album, year)
					trackTitle += " (";
					if (gotArtist) {
						trackTitle += artist;
						if (gotAlbum) {
							trackTitle += ", " + album;
						}
						if (gotYear) {
							trackTitle += ", " + year;
						}
					} else if (gotAlbum) {
						trackTitle += album;
						if (gotYear) {
							trackTitle += ", " + year;
						}
					} else if (gotYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			} else {
				// no title, fall back on the url
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackTitle = audioItem.uri;
				} else {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}
		
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}
}
