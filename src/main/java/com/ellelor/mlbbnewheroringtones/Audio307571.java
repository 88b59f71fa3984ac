/*
 * Shows a list of sound tracks, plays them through a bound playback service, and lets the user set
 * a track as ringtone, notification or alarm sound, share it, or view its details. The playlist is
 * built straight from string-array resources, or loaded, expanded and saved by
 * Audio307571_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * The activity and the service share the Playlist object: the service connection and
 * syncWithServicePlaylist decide whose instance wins. Playback commands go to the service as
 * intents carrying an action and a track index. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the two must stay
 * paired. Setting a sound first passes through the write-settings and storage permission steps,
 * with the row and sound type held in pending fields until a result comes back.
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

import java.io.File;
import java.io.IOException;

/**
 * A simple soundboard/music player.
 */
public class Audio307571 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean isFirstRun = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each of these flags gates one context-menu entry or the toolbar share action; they start
	 * enabled and the context-menu handlers check them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * The playlist this screen shows; it is replaced by load or expand results, or by the
	 * service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Taken from the ServiceBinder in onServiceConnected and set to null in onDestroy; every
	 * playback command checks it for null first.
	 */
	private AudioService audioService;
	private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so a later onStart does not bind a second time and
     * onStop still unbinds even if the connection never completed.
     */
    private boolean serviceStartRequested;
	
	/**
	 * Set only while the cache service is connected; cache actions fall back to startService
	 * intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private int toolbarColor;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader cacheLoader;

	private CacheStateTask cacheStateTask;

	/**
	 * Last status text written to the track title; it is saved in the instance state and shown
	 * again in onCreate.
	 */
	private String statusText;
	
   /**
    * Created with the activity on the main thread, so runnables posted to it touch dialogs and
    * views on that thread.
    */
   private final Handler mainHandler = new Handler();
   
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Holds the theme color from ResourceHelper.getThemeColor and is passed to getAppName; -1 means
    * it has not been fetched yet.
    */
   int streamId = -1;
   /**
    * The sound-type request code (1 ringtone, 2 notification, 3 alarm) and the list row waiting on
    * a permission result; -1 in both means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private int pendingFlagsA = -536870913;
   private int pendingFlagsB = -536870913;

   /**
    * Whether the refresh menu item is kept; it is true only for expandable playlists.
    */
   private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean progressWhenReady;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause; while true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the track arrays describe a playlist that must go through the playlist manager
	 * rather than being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the list and the service are ready; refreshList and
	 * the service connection clear it after acting.
	 */
	private boolean pendingPlaylistRefresh;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean titleBlinkOn = false;
	private TextView trackTitleView;
	
	/**
	 * The inflated content of the track-info dialog (id 2), kept so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while the progress dialog (id 3) shows; it is saved
	 * as a parcelable so a fetch in progress is known after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * URI of a stream whose metadata fetch failed with result -1 or -3; later detail requests for
	 * that URI skip the network fetch.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
   
	/**
	 * A single reused toast, so a quick series of repeat-mode changes replaces the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Display rotation recorded in onCreate; onPause compares against it to tell a rotation apart
	 * from leaving the screen.
	 */
	private int lastRotation = -1;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Reconciles playlists on connect: if the service has none, ours is handed over; if it holds
	 * the same playlist, the service's instance is adopted so the list shows its current index and
	 * state; a different playlist in the service is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			
			// Notify service on currently-loaded playlist
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// Provide the service with the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					// updateCacheState as written returns false, so auto-play is switched off
					// here.
					audioService.setAutoPlay(updateCacheState());
				} else if (playlist.isSameAs(newPlaylist)) {
					// Keep the service's instance rather than ours, so both sides share one
					// current index and playback state.
					playlist = newPlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(updateCacheState());
					updateCacheState();
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(newPlaylist);
				}
				updateCacheState();

				// Play, if a playlist refresh is pending
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's own cache file before the cache state is
			// refreshed.
			audioCacheService.switchCache("Audio307571_cache.dat");
			updateCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
			updateCacheState();
		}
	};

	   /**
	    * Each tick applies the current titleBlinkOn value to the time view and then flips it, so
	    * successive ticks alternate visible and invisible.
	    */
	   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		      @Override
		      public final void run() {
		    	  if (currentTimeView != null) {
		    	      if (titleBlinkOn)
		    	    	  currentTimeView.setVisibility(View.VISIBLE);
		    	      else
		    	    	  currentTimeView.setVisibility(View.INVISIBLE);
		    	      titleBlinkOn = !titleBlinkOn;
		    	  }
		      }
	   });

		/**
		 * Reads the service position, shows it on the seek bar and as text, and reposts itself
		 * every 1000 ms while the service is playing; a position of -1 shows "0:00", and a missing
		 * seek bar falls back to updateSeekBar.
		 */
		private Runnable progressUpdater = new Runnable() {
		      @Override
		      public void run() {
		    	  if (audioService != null) {
			    	  if (seekBar != null) {
			    	      final int seekPosition = audioService.getPosition();
			    	      if (seekPosition != -1) {
				    		  seekBar.setProgress(seekPosition);
				    		  setCurrentTimeText(formatTime(seekPosition));
			    	      } else {
			    	    	  seekBar.setProgress(seekPosition);
				    		  setCurrentTimeText("0:00");
			    	      }
			    	      if (audioService.isPlaying()) {
			    	    	  seekBar.postDelayed(progressUpdater, 1000);
			    	      }
			    	  } else {
			    		  updateSeekBar();
			    	  }
		    	  }
		      }
		};
		private TrackInfoTask trackInfoTask;

	/**
	 * These helpers return false as written; callers here either pass the result to setAutoPlay or
	 * ignore it.
	 */
	private static boolean updateSeekBar() {
		return false;
	}

	private static boolean updateNowPlaying() {
		return false;
	}

	private static boolean updateCacheState() {
		return false;
	}

	private static boolean updateListState() {
		return false;
	}

	/**
	 * Delegates to TimeFormatter for the position text shown next to the seek bar.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Lower-cases the fixed type name and adds a suffix, giving "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * The time view is looked up once and cached; if the layout has no R.id.time_current the text
	 * is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service gives for that URI.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for a null URI and for the URI last recorded as failing, so a failed stream is not
	 * fetched again.
	 */
	private boolean isNotKnownBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException, so callers must pass only the three handled types.
	 */
	private String soundTypeName(int soundType) {
		String soundTypeName = "";
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device has phone service; the
	 * first failed check shows a toast, otherwise SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneOrSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
						startIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(startIntent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307571_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	/**
	 * The parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker whether the "material" parent can be reached from here.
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * From API 23 writing system settings needs the user's explicit grant; earlier versions need
	 * no check and get true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts
	 * as no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, then chooses where the
	 * playlist comes from: a manager job already running, a load or expand through the manager, or
	 * arrays built in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio307571_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 is the unset marker, so the theme color is fetched only once.
		if (streamId == -1)
			streamId = ResourceHelper.getThemeColor(this);

		// Load state
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as pending if a fetch was running or the dialog was open when the
			// state was saved.
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status message goes straight back into the track title.
			if (statusText != null)
				showStatus(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		pendingPlaylistRefresh = false;
		// Starts loading only when the playlist manager is not already loading or expanding for
		// this activity, so a recreated activity does not launch a second job.
		if (!Audio307571_PlaylistManager.isLoadingOrExpanding(this)) {
			// Load the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio307571_track_types, R.array.Audio307571_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load allows a saved playlist up to 86400000 ms (24 hours) old, but passes 0
				// when the track-info dialog was open or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Construct playlist ourselves
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Built in place from the four string arrays under a fixed playlist id, with
				// MANUAL source and the stored shuffle and repeat modes, then shown at once.
				builder.playlistId = "Audio307571/playlist_790458_617121_307571";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio307571_track_files, R.array.Audio307571_track_titles, R.array.Audio307571_track_descriptions, R.array.Audio307571_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flags are worked out again so the refresh item is
			// offered; on recreation they already came from the bundle.
			if (savedInstanceState == null) {
				// The playlist is being expanded; make sure refresh action is active
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio307571_track_types, R.array.Audio307571_track_files);
			}
			// Keeps the refresh spinner visible while an expand is still running.
			if (Audio307571_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Records the starting rotation for the comparison in onPause.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();
	}
	
	/**
	 * Called to notify the activity that the toolbar color has been changed.
	 * 
	 * @param chosenColor Chosen color.
	 * @param paletteSwatchType Palette swatch type.
	 */
	@Override
	protected void onToolbarSwatchReady(int chosenColor,
			int paletteSwatchType) {
		// Pure white (0xFFFFFFFF) is ignored and the previous toolbar color stays.
		if (chosenColor != 0xFFFFFFFF)
			this.toolbarColor = chosenColor;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts, adds the URI when it is
	 * shareable, and wraps a non-empty result in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;
			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;
			// For example, title "Intro" with artist "Band" and album "Live" gives "Intro (Band,
			// Live)"; with only the album it gives "Intro (Live)".
			if (hasArtist || hasAlbum || hasYear) {
				desc = item.title + " (";
				if (hasArtist) {
					desc += artist;
					if (hasAlbum)
						desc += ", " + album;
					if (hasYear)
						desc += ", " + year;
				} else {
					if (hasAlbum) {
						desc += album;
						if (hasYear)
							desc += ", " + year;
					} else {
						if (hasYear) {
							desc += year;
						}
					}
				}
				desc += ")";
			} else
				desc = item.title;
			// Remote items get their URI appended, so shared text carries the stream or file
			// address.
			if (item.isRemote()) {
				if (desc.length() > 0)
					desc += " ";
				desc += item.uri;
			}
		} else {
			// With no title the URI is used, or an empty string, which is returned as is
			// without listening_to.
			desc = item != null && item.uri != null && item.uri.length() > 0 ? item.uri : "";
		}
		// A non-empty description is passed as the argument of the listening_to format string.
		desc = desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
		return desc;
	}

	 /**
	  * Request code 50 is the write-settings screen opened by requestWriteSettings; if permission
	  * is now granted and a request is pending, it resumes with the storage check, otherwise the
	  * pending request is dropped, and the base class is called in every case.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 switch (requestCode) {
		 case 50:
			 if (canWriteSettings()) {
				 if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					 setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			 } else {
				 pendingRequestCode = -1;
				 pendingTrackIndex = -1;
			 }
			 break;
		 }
		 super.onActivityResult(requestCode, resultCode, data);
	 }
	
	/**
	 * The pending code and row are stored first so the dialog and permission callbacks know what
	 * to resume; the request code 1, 2 or 3 is also the permission request code that
	 * onRequestPermissionsResult switches on.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode was set from requestCode on entry, so
									// this is the same 1, 2 or 3.
									ActivityCompat.requestPermissions(Audio307571.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Make sure we don't have pending actions
									Audio307571.this.pendingRequestCode = -1;
									Audio307571.this.pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Make sure we don't have pending actions
								Audio307571.this.pendingRequestCode = -1;
								Audio307571.this.pendingTrackIndex = -1;
							}
						});
			} else
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbers as the
			// context-menu groups; any other code does nothing, but pending state is still
			// cleared.
			switch (requestCode) {
			case 1:
				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Make sure we don't have pending actions
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to confirm, then opens the system write-settings screen for this package with
	 * request code 50; negative, other buttons and cancel all clear the pending request.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" URI opens the settings screen directly on this app's
							// entry.
							intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
							Audio307571.this.startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Make sure we don't have pending actions
							Audio307571.this.pendingRequestCode = -1;
							Audio307571.this.pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Make sure we don't have pending actions
						Audio307571.this.pendingRequestCode = -1;
						Audio307571.this.pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON file no older than maxAge; the result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.action.LOAD", null, this, Audio307571_PlaylistManager.class);
		loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307571_playlist.json");
		loadIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Sets an empty template playlist (id, source, modes, owner) as the manager's current
	 * playlist, then starts the expand job with the resource ids of the four track arrays.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307571_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio307571/playlist_790458_617121_307571";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The template is set through the static setter before the service is started.
		Audio307571_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307571_track_files);
		expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307571_track_titles);
		expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307571_track_descriptions);
		expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307571_track_types);
		expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307571_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file, which is why the
		// EXPANDED handler does not call savePlaylist itself.
		expandIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call, with this activity as click and context-menu
	 * listener, and later only swaps the playlist into it; the list then scrolls to the row saved
	 * by saveScrollPosition, default 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307571));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Since && binds tighter than ||, track 0 plays when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * The local current index is set even if nothing is played; the service is told to play only
	 * when the adapter has an item at that row and the service is bound.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Cleared so the next showStatus looks the view up again.
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind, and serviceStartRequested
			// stops onStart from binding again.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from a preferences file shared under a fixed name, default OFF;
	 * Enum.valueOf throws if the stored text is not a constant name, and the fallbacks below are
	 * used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The local starts as SEQUENTIAL, so that is the value returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, stores it for getRepeatMode, and
	 * shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode, such as in
				// onPrepareOptionsMenu, reads the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// Created once and then reused with new text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Saves the first fully visible row as listIndex for refreshList; -1, returned when no row is
	 * fully visible, is saved as 0.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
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
	 * Before the menu exists there is no item to attach the spinner to, so the request is deferred
	 * through progressWhenReady.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	/**
	 * Clears both the spinner and any deferred request for one.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressWhenReady = false;
	}

	/**
	 * Gives the service the new playlist while keeping its place: when the service's playlist
	 * differs from ours but is the same as the new one, the current index is carried over; when it
	 * belongs to another playlist altogether, the method returns without touching the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// matches compares with the playlist currently shown, while isSameAs below checks
				// that the new playlist is the same playlist the service holds.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is kept only if it points at the same item in the new
					// list; otherwise the item is searched by identity and then by URI, so an item
					// at index 3 that moved to 5 gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					// An index not found (-1) leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's play, pause or stop state is copied so the list shows the right
				// row state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	/**
	 * The share item is shown as a permanent toolbar action with an icon, or removed; the refresh
	 * item is kept only when needRefreshAction is set, and a deferred spinner is applied now that
	 * it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareActionEnabled) {
	        final MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	           shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		           shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
		} else
			menu.removeItem(R.id.share);
		
		if (needRefreshAction) {
			// Enable the refresh action, and show a progress item if needed
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Ends in the base class's three-argument overload with the already used inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Ticks the repeat submenu entry for the stored mode; OFF and any other value keep the default
	 * repeat_mode_off id.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int menuItemId = R.id.repeat_mode_off;
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = subMenu.findItem(menuItemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Menu items not handled here, and repeat choices made without a playlist, go on to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the expand, so refreshList returns to the same
			// row afterwards.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.share:
			// Build the share text from the current track
			String description = "";
			// While the service is active the share text comes from its now-playing text, skipping
			// the no_track placeholder, plus the current item's URI when it is remote.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					description = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += currentItem.uri;
				}
			} else {
				// With no active service the local current item is described, if an index is set.
				if (playlist != null && playlist.getCurrentIndex() != -1)
					description = describeItem(playlist.getCurrentItem());
			}
			// An empty description falls back to "listening to" the app name.
			if (description.length() == 0)
				description = getString(R.string.listening_to, ResourceHelper.getAppName(this, streamId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);

			handled = true;
			break;
		case R.id.stop:
	       // Tell the audio service to stop playback
	       if (audioService != null)
	    	   startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat choices apply only once a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	 /**
	  * Playback is stopped when the screen pauses without rotating: with ROTATION_0 recorded in
	  * onCreate, a pause at ROTATION_0 sends the stop action, while a pause at ROTATION_90 leaves
	  * playback running for the recreated activity.
	  */
	 @Override
	 protected void onPause() {
		 super.onPause();
		 if (audioService != null && audioService.isPlaying()) {
			 final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			 if (display != null) {
				 // Check if the activity is rotating
				 int rotation = display.getRotation();
				 // Equal rotation means the pause is not caused by a turn of the screen.
				 if (lastRotation == rotation)
					 startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			 }
		 }
		 saveScrollPosition();
		 retainingInstance = false;
	 }

	/**
	 * Stops playback unless the instance is being kept across a configuration change, cancels any
	 * detail fetch in progress and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioService != null && !retainingInstance && audioService.isPlaying())
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called only during a configuration change, so the flag tells onDestroy that playback should
	 * continue.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Leaving by the user (for example the Home key) stops playback, except during a configuration
	 * change.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying())
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; back
	 * or touching outside goes to the cancel listener.
	 */
	protected void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play gives the service this playlist and the current index, or 0 without a playlist.
			if (viewId == R.id.play) {
				// Tell the audio service to resume playback of the current item, or the selected item if none is loaded
		       if (audioService != null) {
		    	   audioService.setPlaylist(playlist);
		    	   audioService.playerType = 1;
			       Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			       playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			       playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
			       startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
		       }
			} else if (viewId == R.id.pause) {
				// Tell the audio service to pause playback
		       if (audioService != null)
			       startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.stop) {
				// Tell the audio service to stop playback
		       if (audioService != null)
			       startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.prev) {
				// Skip to the previous track
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					// When the service is not playing this playlist, previous and next only move
					// the local current index and redraw the list.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				// Skip to the next track
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newShuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
				int descriptionResId = (newShuffleMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
				getString(descriptionResId);
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			// Tell the audio service to play the selected item
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 details) and the item id carries the list row, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is hidden on devices without phone service, the same rule
			// setRingtoneOrSound applies.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Decodes the row from the item id and the action from the group id; a row of -1 or an unknown
	 * group is passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		boolean handled = false;
		// Sound entries go straight to the storage check when system settings can be written, and
		// otherwise first through the write-settings screen, which resumes through
		// onActivityResult.
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				// Set ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettings(1, position);
				}
				break;
			case 2:
				// Set notification sound
				if (notificationEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettings(2, position);
				}
				break;
			case 3:
				// Set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettings(3, position);
				}
				break;
			case 4:
				// Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem targetItem = playlist.getItem(position);
						if (targetItem != null) {
							String recommendation = describeItem(targetItem);
							if (recommendation.length() == 0)
								recommendation = getString(R.string.listening_to, ResourceHelper.getAppName(this, streamId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, recommendation);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Get track details
				if (playlist != null) {
					// Details are fetched by onPrepareDialog when progress dialog 3 is shown,
					// using pendingItem set here.
					AudioItem targetItem = playlist.getItem(position);
					if (targetItem != null) {
						targetItem.type.isLiveStream();
						pendingItem = targetItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem targetItem = playlist.getItem(position);
					// Downloads are limited to downloadable items that are not live streams;
					// without a bound cache service the request goes as a DOWNLOAD intent, and the
					// extra decides whether it plays after downloading.
					if (targetItem != null && targetItem.isDownloadable() && !targetItem.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.downloadItem(targetItem.uri, false, true);
						else {
							Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", targetItem.uri);
							serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem targetItem = playlist.getItem(position);
					if (targetItem != null && targetItem.isDownloadable() && !targetItem.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.downloadItem(targetItem.uri, false, false);
						else {
							Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", targetItem.uri);
							serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				// Remove from download queue
				if (playlist != null && audioCacheService != null) {
					AudioItem targetItem = playlist.getItem(position);
					if (targetItem != null)
						audioCacheService.cancelDownload(targetItem.uri);
				}
				break;
			case 14:
			case 15:
				// Play
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
 					// Pause and stop act only when this row is the current item of the playlist
 					// the service plays.
 					audioService.playerType = 1;
 					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
 					audioService.playerType = 1;
 					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Cancel caching or stop playing
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the playing row the service position is reset as well; for any row the
					// cached progress is set back to 0 and the list is redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
 						audioService.playerType = 1;
 						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete from cache
				if (playlist != null) {
					AudioItem targetItem = playlist.getItem(position);
					if (targetItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteItem(targetItem.uri);
						else {
							Intent serviceIntent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", targetItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Publishes the playlist through the manager's static setter before starting the SAVE job; the
	 * PLAYLIST_SAVED reply is not acted on.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.action.SAVE", null, this, Audio307571_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307571_playlist.json");
		Audio307571_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * On return from a stopped state an expanded playlist is built again, a saved one is reloaded
	 * if no older than 24 hours, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// Expand or refresh playlist if needed
			AdManager.refresh();
			PlaylistStatus status = Audio307571_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Fills the detail fields for a live stream: with metadata, the title gains a blank line and
	 * the current song, for example "Radio", separator twice, "Track A", and a block lists online
	 * state and listener counts and bitrate; with null or empty metadata only the title is set.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Any non-zero status counts as online; each entry sits on its own line joined with
			// the platform line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared so values from an earlier item are not shown.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The task and pending item are cleared at once, while the dialog work is posted to the main
	 * handler, so the callback may come from any thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotKnownBad(item.uri);
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
		 		// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
		 		// it; OK and cancel both mark the dialog as closed.
		 		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		 		dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
		         .setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	showingTrackInfo = false;
			            }
		            })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
			// Cancelling stops the running fetch and removes the cached dialog so the next
			// showDialog(3) builds a new one; with no task running, nothing else happens.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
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
	 * Runs each time a managed dialog is shown: id 2 fills the detail view from the stored fields,
	 * and id 3 starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when its text is non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restores the offset saved in onSaveInstanceState, or 0 for a newly
						// filled dialog.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Make sure we wait until the view has sized itself
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Stream items fetch their metadata over the network unless the URI is known to have
			// failed; other items read tags from the asset or the remote file.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URI that failed before goes straight to the dialog with empty metadata,
					// without a new fetch.
					if (isNotKnownBad(item.uri)) {
						pendingItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {
							@Override
							public void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
							@Override
							public void onMetadataError(String fromUri, int result) {
								// Only results -3 and -1 mark the URI as failing; other errors are
								// not remembered.
								switch (result) {
								case -3:
								case -1:
									lastBadHtml = fromUri;
									break;
								default:
									break;
								}
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else
						showTrackInfo(item, StreamMetadata.empty());
				} else {
					// Get the metadata locally
					pendingItem = item;
					// The shared callback hides the progress dialog and fills the fields, using
					// blank artist, album and year when no details came back.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo details) {
							// Hide progress dialog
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
							trackInfoTask = null;
							
							showDialog(2);
						}
					};
					// With playlist folder "sounds" and URI "a.mp3" the asset path is
					// "sounds/a.mp3"; with a null or empty folder the URI is used as is.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, for example when it is stored compressed.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioe) {
							// On failure the dialog still opens, showing only the title and
							// description.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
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
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item the progress dialog is removed and an error toast is shown.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio307571.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission; a grant sets that sound for the
	 * pending row, while a denial or an empty result array, which an interrupted request returns,
	 * does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Don't try again
		pendingRequestCode = -1;
		// The pending request is cleared after every result, including codes passed to the base
		// class.
		pendingTrackIndex = -1;
	}

	@Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Written only while a fetch is running, so onCreate reads null otherwise.
      if (pendingItem != null)
    	  savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live dialog only while it shows; otherwise the key is
      // left out and onCreate uses 0.
      if (showingTrackInfo && trackInfoView != null) {
	      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
	      if (scrollView != null) {
	    	  trackInfoScrollY = scrollView.getScrollY();
	    	  savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	      }
      }
      savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the soundboard service with player type 1 unless already bound or requested, and
	 * registers the three receivers; each is created only when null, so a repeated onStart does
	 * not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// This sets the playerType field; the player type sent to the service is the fixed value
		// 1.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
			Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio307571_PlaylistManager.isSavingOrExpanding(this))
			// Save the playlist if needed
			savePlaylist();
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// The unbind is matched with the bindService in onStart or playTrack and covers a request
		// that has not connected yet.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
         serviceStartRequested = false;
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

		hideRefreshAction();
	}

	/**
	 * True when the bound service holds the same playlist as this screen, whether or not it is
	 * playing; it gates previous, next and service broadcasts.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Handlers

   final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
   	/**
   	 * The task reads its owner's playlist and services, so owner must be set before execute; it
   	 * checks cached files and service state against the cache records and returns whether any
   	 * record changed.
   	 */
   	Audio307571 owner;
       @Override
       protected Boolean doInBackground(Void... params) {
       	boolean changed = false;
       	if (owner.playlist != null && owner.audioCacheService != null) {
           	// When storage is not available no file is checked, exists stays false, and each item
           	// marked saved is marked unsaved.
           	boolean clearUncached = CachePreferences.isStorageAvailable();
           	boolean downloadUncached = CachePreferences.isAutoDownloadEnabled();
        	AudioItem currentItem;
        	if (owner.audioService != null) {
	        	boolean playlistActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
	        	// If the service plays another playlist, an empty item stands in for the current
	        	// one.
	        	currentItem = (playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty());
	        	final int size = owner.playlist.size();
		       	for (int i = 0; i < size && !isCancelled(); i++) {
                	AudioItem item = owner.playlist.getItem(i);
	        		if (item != null) {
	                	final String uri = item.uri;
	                	boolean isCurrentItem = item.isSameAs(currentItem);
	                	if (owner.audioCacheService.containsItem(uri)) {
		                	// Item is marked as cached
		                	CacheItem cacheItem = owner.audioCacheService.getItem(uri);
		                	// A saved item whose file is not found, or not checked, is marked
		                	// unsaved.
		                	if (cacheItem.saved) {
		                		// Check if the files really exist
			                	boolean exists = false;
			                	if (clearUncached && owner.audioCacheService != null && uri != null && uri.length() > 0) {
				            	    File file = new File(owner.audioCacheService.getFilePath(uri));
				            	    exists = file.exists();
			                	}
			                	if (!exists) {
			                		// If the cached file does not exist, mark item as uncached
			                		owner.audioCacheService.setSaved(uri, false);
			                		changed = true;
			                	}
		                	}
		            		CacheItem.CacheState cacheItemState = cacheItem.state;
		            		// Queued items start downloading when auto-download is on, if they are
		            		// downloadable and not live streams.
		            		if (downloadUncached && cacheItemState == CacheItem.CacheState.QUEUED) {
				            	if (item.isDownloadable() && !item.type.isLiveStream())
				            		owner.audioCacheService.downloadItem(item.uri, false, false);
		            		} else {
		            			// A PLAYING or STREAMING record is kept only for the current item
		            			// of the active playlist; every other such record becomes STOPPED.
		            			if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
		            				// Set cache state of inactive item to STOPPED
		            				if (!playlistActive || !isCurrentItem) {
						               	owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
						               	changed = true;
		            				}
		            		}
		                }
		                
		            	// The current item's record follows the service: STREAMING or PLAYING
		            	// while it plays, PAUSED when paused, and unchanged when stopped.
		            	if (playlistActive && isCurrentItem) {
			            	// Update currently playing item cache state
		            		if (owner.audioService.isPlaying()) {
			            		if (owner.audioService.isStreaming()) {
					               	owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
					               	changed = true;
			            		} else {
					               	owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
					               	changed = true;
			            		}
		            		} else if (owner.audioService.isPaused()) {
				               	owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
				               	changed = true;
		            		}
		            	}
	        		}
	            }
           } else {
	           	// Without a bound audio service only the file check is done.
	           	final int size = owner.playlist.size();
	           	for (int i = 0; i < size && !isCancelled(); i++) {
	               	AudioItem item = owner.playlist.getItem(i);
	           		if (item != null) {
	                	final String uri = item.uri;
	                	if (owner.audioCacheService.containsItem(uri)) {
		                	// Item is marked as cached
		                	CacheItem cacheItem = owner.audioCacheService.getItem(uri);
		                	if (cacheItem.saved) {
		                		// Check if the files really exist
			                	boolean exists = false;
			                	if (clearUncached && owner.audioCacheService != null && uri != null && uri.length() > 0) {
				            	    File file = new File(owner.audioCacheService.getFilePath(uri));
				            	    exists = file.exists();
			                	}
			                	if (!exists) {
			                		// If the cached file does not exist, mark item as uncached
			                		owner.audioCacheService.setSaved(uri, false);
			                		changed = true;
			                	}
		                	}
		                }
	            	}
	            }
           }
       	}
       	return changed;
       }

       @Override
       protected void onCancelled() {
           // Nothing to do here
       }

       @Override
       protected void onPostExecute(Boolean changed) {
           // The list is redrawn only after a run that was not cancelled and changed something.
           if (!isCancelled()) {
               // doInBackground has finished successfully, update the UI
               if (changed) {
            	   if (owner.recyclerView != null) {
                       RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                       if (adapter != null)
                    	   adapter.notifyDataSetChanged();
            	   }
               }
           }
       }
	}
   
	/**
	 * Recognizes the success and error broadcasts of SetRingtoneService and takes no further
	 * action on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Known actions
			boolean handled = false;
			if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				handled = true;
			} else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
				handled = true;
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces ours, takes the
	 * stored modes, is synced with the service and shown, a failed load falls back to expanding,
	 * and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncService = false;
			String action = intent.getAction();
			if ("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, so the comparison uses the playlist
				// shown until now.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					syncService = true;
				// The modes are read before the replacement, so any fallback to the playlist field
				// sees the old one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio307571_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updateListState();
					updateSeekBar();
					updateCacheState();
				}
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing saved to load, the playlist is built again from the resources.
				expandPlaylist();
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					syncService = true;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio307571_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updateCacheState();
				}
				// The spinner is hidden even when no expanded playlist is available.
				hideRefreshAction();
			} else if (!"com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ellelor.mlbbnewheroringtones.Audio307571.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// Enum.valueOf throws if the status text is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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
	 * Any broadcast it receives leads to a call to updateCacheState.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCacheState();
		}
	}

   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Respond to broadcasts from the audio service while this playlist is active.
       * 
       * @param context Context.
       * @param intent Received intent.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         // Broadcasts are ignored unless the service is playing this screen's playlist.
         if (isPlaylistPlaying()) {
	         // Respond to audio broadcasts
	         if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
	        	 // Update the UI
	        	 final String state = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
	        	 final int playerType = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
	        	 
	        	 RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	 if (adapter != null)
	        		 adapter.notifyDataSetChanged();
	         } else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
	        	 // The seek position defaults to 0 when the extra is missing.
	        	 if (seekBar != null) {
	        		 final int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
		        	 seekBar.setProgress(seekPosition);
		    		 setCurrentTimeText(formatTime(seekPosition));
	        	 } else {
	        		 updateSeekBar();
	        	 }
	         } else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	 updateNowPlaying();
	         } else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
	        	 // Nothing to update
	         } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
	        	 final String error = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
	        	 if (error != null)
	        		 showStatus(error);
	         }
         }
      }
   }
   
   /**
    * The text is stored so it survives recreation; the view is looked up again after playTrack or
    * onStop clear the cached reference.
    */
   private void showStatus(String status) {
		// Show status in track title
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

}
