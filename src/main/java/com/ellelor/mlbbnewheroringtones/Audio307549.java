/*
 * Activity that lists one soundboard's audio tracks and drives playback, ringtone setting, sharing
 * and track info through bound services and broadcasts. onCreate either builds the playlist at
 * once from resource arrays or asks Audio307549_PlaylistManager to load it from a JSON file. If
 * the load fails, the activity expands the playlist from the resource arrays instead.
 * PlaylistManagerReceiver passes each loaded or expanded playlist to the playback service through
 * adoptPlaylist and shows it with refreshList. onStart binds the playback service and registers
 * three receivers; onStop unregisters them and unbinds. Setting a sound passes a write-settings
 * check and then a storage permission check, with pendingAction and pendingIndex carrying the
 * request across dialogs and result callbacks.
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
 * Serves as the click listener for its own playback buttons and as both row listeners of
 * AudioListAdapter, which refreshList constructs with this activity passed for each role.
 */
public class Audio307549 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean firstRun = true;
	/** Static activity state - checks whether a parent activity is reachable */
	private static ParentChecker parentChecker = new ParentChecker();
	
	// Toast for showing repeat or shuffle mode messages
	private Toast toast = null;

	// Fields for colors
	private int toolbarColor;
	/**
	 * The value -1 marks the color as not yet resolved. onCreate replaces it with the theme color,
	 * and both share paths pass it to ResourceHelper.getAppName.
	 */
	int accentColor = -1;
	
	private int sentinelA = 0xDFFFFFFF;
	private int sentinelB = 0xDFFFFFFF;

	/** The playlist index waiting for a permission result */
	private int pendingIndex = -1;
	/** The status text shown in the track title view */
	private String statusText;
	/** The action to perform after receiving a permission result; see the ensureStoragePermission method */
	private int pendingAction = -1;
	/** The refresh list menu item */
	private MenuItem refreshMenuItem;
	/** Flag that the refresh progress indicator should be shown once the refresh menu item is ready */
	private boolean progressVisible;
	/** Flag that the first track should start playing once the service connects or the list is refreshed */
	private boolean refreshOnStart;

	/** The current playlist */
	private Playlist playlist;
	// Fields to restore the Track Info dialog after rotation
	private View trackInfoView;
	/**
	 * True while dialog 2 should be visible. It is set just before showDialog(2) and cleared by
	 * that dialog's OK and cancel listeners. It is saved across rotation, and onCreate uses it to
	 * choose a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it with a posted scrollTo, and every new info display resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed dialog 2. onPrepareDialog hides the heading, divider and text of
	 * any section whose string is null or empty, so an empty string means hide that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The item whose track info is being fetched */
	AudioItem pendingItem;
	/** The background task fetching the track info */
	TrackInfoTask trackInfoTask;
	
	/** Flag that the refresh action is shown in the options menu */
	private boolean needRefresh;
	/** Flag that playlist expansion is possible */
	private boolean playlistExpandable;
	
	// Context menu and action bar options
	private boolean showRingtoneOption = true;
	/**
	 * All of these show flags start true. They decide which row context menu entries are added,
	 * and onContextItemSelected checks them again before acting, so turning one off both hides the
	 * entry and blocks the action.
	 */
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	
	// Private member data
	/** The audio service */
	private AudioService audioService;
	/** Flag that the audio service is bound */
	private boolean serviceBound = false;
	/** Flag that the audio service is started (hopefully also bound) */
	private boolean serviceStarted = false;
	/** Flag set when the activity is retained for a configuration change */
	private boolean retainingConfig;
	/** The broadcast receiver, which runs in the main thread and updates the UI progress indicator */
	private AudioServiceReceiver audioReceiver;
	/** The set ringtone broadcast receiver */
	private SetRingtoneReceiver ringtoneReceiver;
	/** The playlist broadcast receiver, which refreshes the list after the playlist is loaded or expanded */
	private PlaylistManagerReceiver playlistReceiver;

    /** The audio cache service */
    private AudioCacheService cacheService;
    /** Flag that the audio cache service is bound */
    private boolean cacheBound;
	/** The last "shoutcast" html received and determined to indicate a streaming file failure */
	volatile String lastBadHtml;
    /** The background task to update the cache state */
    private CacheStateTask cacheTask;
	@SuppressWarnings("unused")
	private CacheLoader pendingTask;
	
	/** Handler for posting dialog updates to the main thread */
	private final Handler handler = new Handler();

	/** The display rotation when the activity was created */
	private int lastRotation = -1;
    
	/** Foreground service connection */
    private ServiceConnection playbackConnection = new ServiceConnection() {

    	/**
    	 * Called when we're bound to the player service.
    	 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
    		// The binder must be a ServiceBinder whose serviceRef holds the service; any other
    		// binder type throws ClassCastException at this cast.
    		Audio307549.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    		Audio307549.this.serviceBound = true;
    		
    		// Nothing is synchronised until this activity has a playlist. When the playlist
    		// arrives later by broadcast, PlaylistManagerReceiver runs adoptPlaylist instead.
    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			// If the service already holds a non-empty playlist, ours is replaced by the
    			// service's instance only when isSameAs matches. Both sides then share one object
    			// and its current index, and a different playlist in the service is left
    			// untouched.
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				// Adopt the service's copy of our playlist
    				if (playlist.isSameAs(servicePlaylist)) {
        				playlist = servicePlaylist;
        				audioService.playerType = 1;
        				audioService.setAutoPlay(false);
        		
    					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.setPlaylist(servicePlaylist);
    					}
    				}
    			}
    			else {
    				// An empty or missing service playlist is replaced with ours, so later play
    				// intents carrying a track index resolve against this list.
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 1;
    				audioService.setAutoPlay(false);
    			}
    			
        		// Check this flag to see if we must start playing a track after the service connects
        		if (refreshOnStart) {
        			// refreshOnStart is cleared right after use so a later reconnect does not
        			// restart track 0; refreshList clears it the same way.
        			playTrack(0);
        			refreshOnStart = false;
        		}
	    	}	    		
    	}

    	/** Called when we're unbound from the player service; Android calls this on an unexpected exit */
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
    		// Only the bound flag is cleared; audioService keeps its last reference until
    		// onDestroy sets it to null.
    		Audio307549.this.serviceBound = false;
    	}
    };
    
    /**
     * Cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

    	/**
    	 * Called when we're bound to the cache service.
    	 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
    		// The cache service binder is unwrapped the same way as the playback binder.
    		// switchCache then points the service at this soundboard's cache data file.
    		Audio307549.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
    		Audio307549.this.cacheBound = true;
			// Load cache info for the current soundboard
    		cacheService.switchCache("Audio307549_cache.dat");
    	}

        /** Called when we're unbound from the cache service; Android calls this on an unexpected exit */
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
    		Audio307549.this.cacheBound = false;
    		// Dropping pendingTask on disconnect leaves no reference into the lost service
    		// connection.
    		pendingTask = null;
    	}
    };

    // - Blinking view state

	/** The current track time view, which can be made to blink */
	private TextView currentTimeView;
	/** The track title view */
	private TextView titleView;
	/** Flag for making the current time view blink */
	private boolean blinkVisible = false;
	/** Timer to control blinking */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the stored visibility and then flips it, so two ticks make one
			// full blink. blinkVisible holds the state the next tick will apply.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
	 			}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
	 	}});
 	
	// - Playback button state
	/** The seek bar which shows track progress, and allows seeking */
	private SeekBar seekBar;
	/** Updates the progress bar current position view every second */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs on the main thread through seekBar.postDelayed. It stops silently once the
			// service or seek bar reference is gone, which onStop and onDestroy cause by nulling
			// them.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service is still written to the seek bar, but the
					// time view shows 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reschedule itself
					if (audioService.isPlaying()) {
	        			// The updater reposts itself every 1000 ms only while the service reports
	        			// playing. The loop therefore ends by itself on pause or stop and needs an
	        			// outside post to restart.
	        			seekBar.postDelayed(progressUpdater, 1000L);
	        		}
				}
			}
		}
	};

	/** The recycler view */
	protected RecyclerView recyclerView;
    /** The recycler view layout manager */
	protected LinearLayoutManager layoutManager;
	
	/** The player type preference */
	private PlayerType streamType = PlayerType.STREAM;
	
    /**
     * Shows the track info for an audio item.
     * 
     * @param item The audio item.
     * @param metadata The stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    	// The task and pending item are cleared first. The cancel listener of dialog 3 then finds
    	// no task to cancel, and onSaveInstanceState no longer saves the item for a restart.
    	trackInfoTask = null;
    	pendingItem = null;
    	// Do the dialog show on the main thread
    	if (handler != null) {
    		// Dialog work is posted to handler so it runs on the main thread whichever thread
    		// delivers the metadata callback.
    		handler.post(new Runnable() {
				@Override
				public final void run() {
		    		// removeDialog discards the progress dialog rather than hiding it, so the next
		    		// showDialog(3) creates it again and starts a fresh fetch in onPrepareDialog.
		    		removeDialog(3);
		    		applyTrackInfo(item, metadata);
		    		trackInfoScrollY = 0;
		    		showingTrackInfo = true;
        			showDialog(2);
        			isNewErrorHtml(item.uri);
	    		}
    		});
    	}
   }

    /**
     * Builds the "i'm listening to XYZ" text, e.g. for the Share action.
     * 
     * @param item The audio item.
     * 
     * @return The listening text.
     */
    private String buildListeningText(AudioItem item) {
    	// Starts from the title and adds whichever of artist, album and year are non-empty, in
    	// brackets and comma separated. For example, title "Intro" with only album "Hits" gives
    	// "Intro (Hits)". A null item yields an empty string, and an untitled item yields its URI.
    	String text;
    	if (item != null) {
    		text = item.title;
    		if (text != null && text.length() > 0) {
    			boolean haveArtist = (item.artist != null && item.artist.length() > 0);
    			boolean haveAlbum = (item.album != null && item.album.length() > 0);
    			boolean haveYear = (item.year != null && item.year.length() > 0);
		    	// Brackets are added only if at least one detail exists, so a title with no
		    	// artist, album or year stays bare.
		    	if (haveArtist || haveAlbum || haveYear) {
	    			StringBuilder info = new StringBuilder();
	    			info.append(text);
	    			info.append(" (");
	    			if (haveArtist) {
	    				info.append(item.artist);
	    				if (haveAlbum) {
	    					info.append(", ");
	    					info.append(item.album);
	    				}
	    				if (haveYear) {
	    					info.append(", ");
	    					info.append(item.year);
	    				}
	    			}
	    			else if (haveAlbum) {
						info.append(item.album);
	    				if (haveYear) {
	    					info.append(", ");
	    					info.append(item.year);
	    				}
	    			}
	    			else if (haveYear) {
						info.append(item.year);
	    			}
	    			info.append(")");
	    			text = info.toString();
		    	}
	    		// Remote items also get their URI after a space. The text is non-empty on this
	    		// path because the title was non-empty, so the space is always added here.
	    		if (item.isRemote()) {
	    			StringBuilder info = new StringBuilder();
	    			info.append(text);
	    			if (text.length() > 0) {
	    				info.append(" ");
	    			}
	    			info.append(item.uri);
	    			text = info.toString();
	    		}
    		}
    		else {
    			// An untitled item falls back to its URI, or to an empty string when the URI is
    			// missing too.
    			String uri = item.uri;
    			if (uri != null && uri.length() > 0) {
    				text = item.uri;
    			}
    			else {
    				text = "";
    			}
    		}
    	}
    	else {
    		text = "";
    	}
    	// Callers treat an empty result as no information and substitute a listening_to text built
    	// from the app name.
    	return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
    }

    /**
     * Runs the permission-required action, or requests the storage permission if it has not been granted.
     * 
     * @param action The action to perform if the permission has been granted, or as a result
     * of the permission having been granted.
     * @param index The playlist index.
     */
    private void ensureStoragePermission(final int action, final int index) {
    	// The pending fields are stored before any dialog or request, so the dialog listeners and
    	// onRequestPermissionsResult can find the action and index. Paths that finish here reset
    	// both to -1; a permission request leaves them for the result callback.
    	pendingAction = action;
    	pendingIndex = index;
    	// Only WRITE_EXTERNAL_STORAGE is checked. Callers have already confirmed write-settings
    	// access, either through canWriteSettings or through the result of
    	// requestWriteSettingsPermission.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    	    // Should we show an explanation?
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    	    	// The rationale dialog shows when the system says an explanation is due, typically
    	    	// after an earlier denial. Confirming it sends the real permission request.
    	    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
			    		switch (which) {
				    	// The action number doubles as the permission request code, so
				    	// onRequestPermissionsResult maps codes 1, 2 and 3 back to the same sound
				    	// types as the switch below.
				    	case DialogInterface.BUTTON_POSITIVE:
				    		// Request the storage permission
				    		ActivityCompat.requestPermissions(Audio307549.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingAction);
				    		// Result will come in through the onRequestPermissionsResult callback
				    		break;
				    		
						case DialogInterface.BUTTON_NEGATIVE:
	    					// Cancel
	    					pendingAction = -1;
	    					pendingIndex = -1;
				    		break;
			    			
			    		default:
	    					pendingAction = -1;
	    					pendingIndex = -1;
				    		break;
			    		}
    	    		}
    			},
    			new DialogInterface.OnCancelListener () {
					@Override
					public final void onCancel(DialogInterface dialog) {
	    				pendingAction = -1;
	    				pendingIndex = -1;
	            	}
    			});
    	    } else {
    	        // No explanation needed; request the permission
    	        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
    	        // Result will come in through the onRequestPermissionsResult callback
    	    }
    	} else {
    		// Permission has already been granted
			switch (action) {
			// Action numbers map to sound type codes: 1 to 1, 2 to 2 and 3 to 4, matching the
			// codes soundTypeName accepts. Any other action does nothing but still clears the
			// pending fields.
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
				break;
			default:
				break;
			}
			pendingAction = -1;
			pendingIndex = -1;
    	}
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The answer arrives
     * asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, which
     * registers in onStart.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
    	// Start the service that will load the playlist.
    	Intent msgIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.action.LOAD", null, this, Audio307549_PlaylistManager.class);
		// This file name must match the one used by savePlaylist and expandPlaylist, or loads
		// would miss the saved playlist.
		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307549_playlist.json");
		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msgIntent);
    }
    
    /**
     * Fills the dialog fields for a live stream. When metadata exists, the title gains the
     * stream's current song after a blank line, and a status block lists the listener counts and
     * bitrate. StreamMetadata.empty() is matched by identity as the no-metadata case. Artist,
     * album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String newline = System.getProperty("line.separator");
    		String stmText = metadata.getSongTitle();
    		if (stmText.length() > 0) {
    			trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
    		}
    		else {
    			trackInfoTitle = item.title;
    		}
			StringBuilder scText = new StringBuilder();
			// Any nonzero status counts as online; only 0 shows the offline text.
			if (metadata.status != 0) {
				scText.append(getString(R.string.metadata_status_online));
			}
			else {
				scText.append(getString(R.string.metadata_status_offline));
			}
			scText.append(newline);
			scText.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			scText.append(newline);
			scText.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			scText.append(newline);
			scText.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			scText.append(newline);
			scText.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = scText.toString();
    	}
    	else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
    	}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
    }
    
    /**
     * Sets the repeat mode on the service, the playlist and the preferences, and shows a message if given.
     * 
     * @param repeatMode The new repeat mode.
     * @param message The message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    	// Writes the mode to the service, the playlist and the shared preferences. getRepeatMode
    	// reads the preferences first, so the stored value decides later reads and the menu check
    	// mark.
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
		// This preferences file name must match the one in getRepeatMode, or the stored mode would
		// not be found.
		SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread, so a repeat-mode tap waits
				// for the disk write to finish.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so quick successive taps replace the message
			// instead of queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
    }
    
    /**
     * Show a confirmation dialog
     * 
     * @param message
     * @param okListener
     * @param cancelListener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which is why every caller's listener switches on the
		// button id. cancelListener covers back-press or outside-touch dismissal, where no button
		// fires.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, okListener)
				.setNegativeButton(R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
    }
    
    /**
     * Yields "soundboard_event" by lower-casing the activity type.
     */
    private static String getEventName() {
    	return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Returns true only if the cache service is bound, the URI is non-empty and a file exists at
     * the path the cache service assigns to that URI. CacheStateTask uses it to notice deleted
     * cache files.
     */
    private boolean hasCachedFile(final String fromUri) {
    	if (cacheService != null && fromUri != null && fromUri.length() > 0) {
    		String toFilePath = cacheService.getFilePath(fromUri);
    		File fileIn = new File(toFilePath);
    		if (fileIn.exists()) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Checks whether the given value is nonnull and not the same as the last bad HTML.
     * 
     * @param html The value to check. 
     * @return True if the value differs from the last bad HTML.
     */
    private boolean isNewErrorHtml(String html) {
    	// Callers pass a stream URI. A match with the stored lastBadHtml makes onPrepareDialog
    	// show the info without another metadata fetch, and null is never treated as new.
    	if (html != null && !html.equals(lastBadHtml)) {
    		return true;
    	}
    	return false;
    }

    /**
     * Used when canWriteSettings is false. After the user confirms, the system write-settings
     * screen for this package opens with request code 50. onActivityResult then rechecks the
     * permission and continues to ensureStoragePermission with the stored action and index.
     */
    private void requestWriteSettingsPermission(final int action, final int index) {
    	pendingAction = action;
    	pendingIndex = index;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    	    	case DialogInterface.BUTTON_POSITIVE:
    	    		// Request the write settings permission
    	    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    	    		// The package URI opens the settings page for this app directly instead of the
    	    		// general list.
    	    		intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
    	    		startActivityForResult(intent, 50);
    	    		// Result will come in through the onActivityResult callback
    	    		break;
    	    		
    			case DialogInterface.BUTTON_NEGATIVE:
	    			// Cancel
	    			pendingAction = -1;
	    			pendingIndex = -1;
    	    		break;
    	    			
    			default:
	    			pendingAction = -1;
	    			pendingIndex = -1;
    	    		break;
    			}
			}},
			new DialogInterface.OnCancelListener () {
				@Override
				public final void onCancel(DialogInterface dialog) {
	    			pendingAction = -1;
	    			pendingIndex = -1;
            	}});
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its playing track.
     * Nothing happens when the service or candidate is null.
     */
    private void adoptPlaylist(Playlist candidate) {
		if (audioService != null && candidate != null) {
	 		Playlist servicePlaylist = audioService.getPlaylist();
	 		// With no playlist in the service, the candidate is set directly without any index
	 		// matching.
	 		if (servicePlaylist != null) {
	 			Playlist.prepare();
	 			// A service playlist that already matches ours needs no index repair and skips
	 			// straight to copying the playback state.
	 			if (!servicePlaylist.matches((Object) playlist)) {
	 				if (servicePlaylist.isSameAs(candidate)) {
	 					// Find the current playing item in the candidate playlist
	 					int index = servicePlaylist.getCurrentIndex();
	 					// The service's saved index counts only if it is valid in the candidate
	 					// and points at the item the service is playing. Otherwise the item is
	 					// searched for by identity and then by URI. For example, if two tracks
	 					// were inserted ahead of index 4, indexOf may find the playing track at 6.
	 					if (index == -1 || !candidate.isValidIndex(index) || !AudioItem.areSame(candidate.getItem(index), audioService.getCurrentItem())) {
	 						AudioItem serviceItem = audioService.getCurrentItem();
	 						if (serviceItem != null) {
	 							index = candidate.indexOf(serviceItem);
	 							if (index == -1) {
	 								index = candidate.indexOfUri(serviceItem.uri);
	 							}
	 						}
	 						else {
	 							index = -1;
	 						}
	 					}
	 					// If the item is found, set it as the current index
	 					if (candidate.isValidIndex(index)) {
	 						// A track that cannot be found leaves the candidate's current index as
	 						// it was.
	 						candidate.setCurrentIndex(index);
	 					}
	 				}
	 				else {
	 					// A service playlist unrelated to both ours and the candidate belongs to
	 					// something else, so the method leaves the service alone.
	 					return;
	 				}
	 			}
	 			// The candidate takes over the service's playback state so play or pause status
	 			// survives the swap.
	 			candidate.playbackState = audioService.getPlaybackState();
	 		}
 			// Reached when the service had no playlist, when its playlist matched ours, or when it
 			// was the same as the candidate.
 			audioService.setPlaylist(candidate);
 			audioService.playerType = 1;
		}
    }
    
    /**
     * Sets text into the track title view.
     * 
     * @param text The new status text.
     */
    private void setStatusText(String text) {
    	// statusText is kept even when the view is missing, so onSaveInstanceState can persist it
    	// and onCreate can show it again. The view lookup is cached until playTrack or onStop
    	// clears titleView.
    	statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
    }
    
    /**
     * Helper method for the code to play a track.
     * 
     * @param index The index of the track in the playlist.
     */
    private void playTrack(int index) {
		// Moves the playlist's current index first, then resolves the item through the adapter.
		// With no adapter, no item at the index, or no service, nothing starts. recyclerView must
		// already exist, which onCreate ensures.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Get the track at the requested index
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The adapter is consulted so the index is checked against the rows on screen, not only
		// against the playlist.
		AudioItem serviceItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (serviceItem != null) {
			if (audioService != null) {
    			// Make sure the audioService has the same playlist as us
				audioService.setPlaylist(playlist);
      			// The service gets our playlist before the play intent, so TRACK_INDEX refers to
      			// this list and not to whatever list the service held.
      			audioService.playerType = 1;
      			audioService.setAutoPlay(false);    			
      		    // Playback starts through a play intent to the service's own class, carrying the
      		    // row index as TRACK_INDEX.
      		    Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      		  	msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index);
      		  	startService(msgIntent);

      			// Dropping the cached title view makes the next setStatusText look it up again.
      			titleView = null;
				// If the connection is no longer bound, binding with the same intent reconnects
				// playbackConnection, and serviceStarted stops onStart from binding a second time.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        		}
			}
		}
    }
    
    /**
     * Sets the audio item as the ringtone, notification sound, or alarm sound.
     * 
     * @param index The index of the track in the playlist.
     * @param type The type of sound to set: ringtone, notification sound, or alarm sound.
     */
    private void setAsSound(int index, int type) {
		// Saving a ringtone requires the external storage be in MEDIA_MOUNTED state, check
    	String os = Environment.getExternalStorageState();
		// Checks run in order: external storage mounted, playlist present, valid index with an
		// item, not a live stream, and telephony for ringtones. Each failure shows a toast, and
		// only when all pass is SetRingtoneService started.
		if (!Environment.MEDIA_MOUNTED.equals(os)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Get the track at the requested index
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				// Live streams have no fixed file to install as a sound, so they are refused with
				// a toast naming the sound type.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else {
					// Verify that we have telephony, in case this is Wi-Fi only
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// Only type 1, the ringtone, needs telephony; notification and alarm
						// sounds proceed without a phone radio. The service receives the item, the
						// playlist folder and the type code, and its outcome broadcasts reach
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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

    /**
     * Maps the type codes 1, 2 and 4 that setAsSound receives to their display names.
     */
    private String soundTypeName(int type) {
    	switch (type) {
    	case 1:
    		return getString(R.string.ringtone);

    	case 2:
    		return getString(R.string.notification_sound);
    		
    	case 4:
    		return getString(R.string.alarm_sound);
    		
    	default:
    		// Any other code throws IllegalArgumentException, which would also escape from the
    		// toast calls in setAsSound that use this name.
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    }
    
    /**
     * Starts the expand playlist action and shows the progress indicator.
     */
    private void expandPlaylist() {
    	// Builds an empty MANUAL playlist with the current modes and this class as owner, then
    	// asks the manager to fill it from the resource arrays and save it. Completion arrives as
    	// PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING, and both hide the spinner
    	// started here.
    	Intent msgIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307549_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio307549/playlist_790458_617121_307549";
		// Set the playlist source
		expander.source = Playlist.PlaylistSource.MANUAL;
    	// Set modes and class name
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The prepared shell goes into the manager's static slot; the receiver later reads the
		// finished playlist back with getPlaylist.
		Audio307549_PlaylistManager.setPlaylist(expander.build());
	
		// The four array resource ids give the track files, titles, descriptions and types, which
		// onCreate also uses for a fixed playlist.
		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307549_track_files);
		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307549_track_titles);
		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307549_track_descriptions);
		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307549_track_types);

		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307549_playlist.json");
		// Asking the manager to save after expanding keeps the JSON file in step, so a later
		// loadPlaylistFromFile finds the expanded list.
		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
  		startService(msgIntent);
		// If the menu is not built yet, the spinner request is remembered in progressVisible and
		// applied in onCreateOptionsMenu.
		showRefreshSpinner();
    }
    
    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row stored by savePosition. It does nothing before onCreate has set up recyclerView.
     */
    private void refreshList() {
    	if (recyclerView != null) {
			// The adapter gets this activity as both row listeners plus this soundboard's row
			// layout.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307549));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Jump to the saved list index
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// A missing listIndex defaults to 0, the top of the list.
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);	
				}
			}
			// Start playing the first track if requested and the service is not busy with our playlist
			if (refreshOnStart && playlist != null && audioService != null) {
				boolean hasPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 starts only if the service is stopped, or paused on a different
				// playlist, so a paused track from this playlist is not restarted from the top.
				if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist)) {
   					playTrack(0);
   				}
				refreshOnStart = false;
			}
    	}
    }
    
    /**
     * Returns the repeat mode, with the stored preference taking priority over the playlist and
     * service.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			// OFF is the default for a missing entry. A stored name that is not a RepeatMode
			// constant makes valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
    	// valueOf never returns null, so the playlist and service are consulted only when
    	// getSharedPreferences returned null.
    	if (repeatMode == null) {
    		if (playlist != null) {
        		repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
    		else {
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
    }
    
    /**
     * Returns the shuffle mode used when building and merging playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	// The local starts as SEQUENTIAL, so SEQUENTIAL is returned; the playlist and service
    	// fallbacks apply only while it is null.
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
    		else {
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row in the activity's own preferences under listIndex;
     * refreshList reads it back after a reload or expand.
     */
    private void savePosition() {
    	if (layoutManager != null) {
			// When no row is fully visible, for example a single row taller than the screen,
			// NO_POSITION is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
    		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    		if (preferences != null) {
    			SharedPreferences.Editor editor = preferences.edit();
    			if (editor != null) { 
    				editor.putInt("listIndex", listIndex);
      	      		editor.commit();
    			}
    		}
		}
    }
    
    /**
     * Looks up the time view lazily and caches it; calls before the layout exists do nothing.
     */
    private void setCurrentTime(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
            currentTimeView.setText(text);
    	}
    }
    
    /**
     * True only when the service holds a playlist isSameAs ours. The service receiver and the prev
     * and next buttons use it so another list playing in the shared service is left alone.
     */
    private boolean isPlayingOurPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Before Android M, write-settings access is treated as granted because
     * Settings.System.canWrite exists only from that version on.
     */
    private boolean canWriteSettings() {
    	boolean canWrite = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWrite = Settings.System.canWrite(this);
    	}
		return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone option stays
     * available.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
        	// PHONE_TYPE_NONE means the device has no phone radio, which hides and blocks the
        	// ringtone option.
        	hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }
    
    /**
     * Progress indicator for the expand action.
     */
    private void showRefreshSpinner() {
		// If the refresh item exists, its action view becomes the progress layout at once.
		// Otherwise progressVisible records the request so onCreateOptionsMenu can apply it, and
		// onSaveInstanceState carries it across rotation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressVisible = false;
		}
		else {
			progressVisible = true;
		}
	}

    /**
     * Hides the progress indicator that showed while the expand action was pending.
     */
    private void hideRefreshSpinner() {
		// Clears the action view and the pending flag together, so a menu rebuilt later does not
		// bring the spinner back.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressVisible = false;
	}
    
    /**
     * Starts the save playlist action.
     */
    private void savePlaylist() {
    	// Asks the manager to write the current playlist to the JSON file. Completion arrives as
    	// PLAYLIST_SAVED, which the receiver does not act on.
    	Intent msgIntent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.action.SAVE", null, this, Audio307549_PlaylistManager.class);
		msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307549_playlist.json");
		// The playlist reaches the manager through its static slot rather than the intent.
		Audio307549_PlaylistManager.setPlaylist(playlist);
		startService(msgIntent);
    }
    
    // - Audio Playback Support Methods

    /**
     * Receiver that listens for playback status changes and updates the list, seek bar and status text.
     */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates playback status indicators and seek bar.
		 * 
		 * @param context The application context
		 * @param intent The intent, with a playback state change action
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events are ignored unless the service is playing our playlist, so another list in
			// the shared service does not move this screen's seek bar or status text.
			String action = intent.getAction();

			// If our playlist is playing, process the action
			if (isPlayingOurPlaylist()) {
				// On starting, pausing, or stopping, update the list
				if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
					intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
					
					// A state change redraws all rows so the play and pause markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the seek bar and time label only once a seek bar
					// reference exists; a missing position extra reads as 0.
					if (seekBar != null) {
						// Update the seek position
						int pos = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(action)) {
					// Error text from the service replaces the title line; a broadcast without a
					// message leaves it unchanged.
					String message = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}
    
	/**
	 * Receiver that listens for set sound status changes.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both outcomes of SetRingtoneService are received but cause no change on this screen.
			String action = intent.getAction();
			if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			}
			else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Receiver for playlist broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles manager results. Loaded and expanded playlists replace ours and are merged
			// into the service. A failed load starts expandPlaylist. Expand errors hide the
			// spinner.
			String action = intent.getAction();
			if ("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced. It is true when the service has
				// no playlist or holds one isSameAs the old playlist, and only then is the new
				// list pushed to the service afterwards. Without a service it is false.
				boolean isCurrentPlaylist = (audioService != null ? (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist) : false); 

				// Modes are read before the swap so the loaded playlist carries the user's current
				// repeat and shuffle choices instead of the saved ones.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();	
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Use the version in memory
				Playlist loadedPlaylist = Audio307549_PlaylistManager.getPlaylist();
				// A null playlist from the manager leaves the current list and screen unchanged.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Save back the existing repeat mode and shuffle mode
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// adoptPlaylist moves the current index onto the playing track before
					// refreshList redraws, scrolls and may start track 0.
					adoptPlaylist(playlist);
					// After the list is redrawn, the merged playlist is written back to the JSON
					// file with the current modes.
					refreshList();

					// Overwrite the saved version
					savePlaylist();
					// Forces the service onto the new playlist object even when adoptPlaylist
					// returned early.
					if (isCurrentPlaylist) {
			    		audioService.setPlaylist(playlist);
		    			audioService.playerType = 1;
					}
				}
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the playlist cannot be loaded from the file, expand it.
				expandPlaylist();
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as the loaded case, without saving, because the expand request
				// already asked the manager to save after expanding.
				boolean isCurrentPlaylist = (audioService != null ? (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist) : false); 

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();	
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Use the version in memory
				Playlist loadedPlaylist = Audio307549_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Save back the existing repeat mode and shuffle mode
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					if (isCurrentPlaylist) {
			    		audioService.setPlaylist(playlist);
		    			audioService.playerType = 1;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshSpinner();
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus constant name; a missing extra is
				// ignored.
				String statusText = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, ending the
					// spinner started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for audio cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background task to check the saved cache state of each item and update it.
	 */
	final class CacheStateTask extends AsyncTask {
		/** Reference to the audio activity */
		Audio307549 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// Runs on a worker thread and reads the activity's playlist and services directly, so
			// activity must be set before execute. It returns true when any cache entry changed,
			// so onPostExecute redraws once instead of once per item.
			boolean changeFound = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With storage unavailable, every saved entry is marked unsaved below whether or
				// not its file still exists.
				boolean keepUnused = CachePreferences.isStorageAvailable();
				boolean downloadAll = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When another playlist is playing, AudioItem.empty() is used as the
					// now-playing item so that no item of this list matches it.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist()); 
					// Avoid retrieving the now playing track more than once
					AudioItem nowPlayingItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The size is read once, so the loop assumes the playlist does not shrink
					// while it runs.
					for (int i = 0; i < count; i++) {
						// Checked each pass so cancel(true) from onStop ends the scan between
						// items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isNowPlaying = (item.isSameAs(nowPlayingItem));
							// Only items known to the cache service get the file and state checks;
							// the playback checks further on run for any item.
							if (activity.cacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// Check for a file delete:
								if (cacheItem.saved) {
									// A saved entry is marked unsaved when storage is unavailable
									// or its cache file no longer exists.
									if (!keepUnused || !activity.hasCachedFile(fromUri)) {
										activity.cacheService.setSaved(fromUri, false);
										changeFound = true;
									}
								}
								// State change checks:
								CacheItem.CacheState cacheState = cacheItem.state;
								// If downloading all, a QUEUED item is downloaded
								if (downloadAll && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								}
								// A PLAYING or STREAMING cache state might change to STOPPED
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on an item that is not the one
									// the service is playing from this list is reset to STOPPED.
									if (!isCurrentPlaylist || !isNowPlaying) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										changeFound = true;
									}
								}
							}
							// Playback checks:
							if (isCurrentPlaylist && isNowPlaying) {
								// The playing item's entry follows the service: STREAMING or
								// PLAYING while it plays, PAUSED while paused, and unchanged
								// otherwise.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changeFound = true;
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changeFound = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changeFound = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service only the saved-file check runs, since no item can
					// be playing.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// Check for a file delete:
								if (cacheItem.saved) {
									if (!keepUnused || !activity.hasCachedFile(fromUri)) {
										activity.cacheService.setSaved(fromUri, false);
										changeFound = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The flag is boxed because the raw AsyncTask returns Object; onPostExecute casts it
			// back.
			return new Boolean(changeFound);
		}

		// Refresh the list on the UI thread if anything changed
		@Override
		protected final void onPostExecute(Object result) {
			// The result is always a Boolean from doInBackground, so this cast cannot fail.
			Boolean changed = (Boolean) result;
			// A cancelled task never touches the list, so an activity stopped mid-scan is not
			// redrawn.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	// - Activity Message Handlers

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored; any other index goes straight to playTrack.
		if (index >= 0) {
			playTrack(index);
    		getEventName();
    		getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		// Each entry uses the row index as its item id and an action code as its group id, and
		// onContextItemSelected reads both back. For example, long-pressing row 5 adds the alarm
		// entry as group 3 with id 5. An invalid index adds nothing, so no menu appears.
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only with telephony, matching the check setAsSound makes
			// before starting the service.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
	  		}
			if (showNotificationOption) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
	  		}
			if (showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
	  		}
			if (showShareOption) {
				menu.add(4,	index, 0, R.string.audio_context_menu_share);
	  		}
			// Track info has no option flag and is offered for every valid row.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}
	
	// - Parent Activity Callback Methods
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static checker decides whether a parent activity can be reached for the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307549_activity_title);
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 means no swatch was found, so the previous toolbar color is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	// - Lifecycle Methods
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The recycler view and layout manager must exist before refreshList
        // can run further down. Saved state must be restored before the max age for the playlist
        // load is chosen.
        super.onCreate(savedInstanceState);
        
        // - Set the action bar title
		setToolbarTitle(R.string.Audio307549_activity_title);
        
		// - Set up the recycler view, which shows a list of audio items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler view skip relayout of its own bounds when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    // The theme color is read only while the field still holds -1.
	    if (accentColor == -1) {
	        accentColor = ResourceHelper.getThemeColor(this);
        }
		// - On a save instance, restore instance state fields
		boolean needShowTrackInfo;
        if (savedInstanceState != null) {
        	// A pending fetch or a dialog showing at save time both mean track info must appear
        	// again, and needShowTrackInfo records this for the load below.
        	boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// These keys must match the ones written in onSaveInstanceState exactly, or the values
        	// come back null, false or 0.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	needShowTrackInfo = (pendingItem != null) || showing;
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
            // The spinner request survives rotation so the rebuilt menu can show progress for an
            // expand still running.
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
        	needShowTrackInfo = false;
        }

        // Auto-start is switched off on every create, so opening the screen never starts track 0
        // by itself.
        refreshOnStart = false;

	    // If the manager is already loading or expanding, as after a rotation mid-expand, no new
	    // request is made. The pending broadcast delivers the playlist to the receiver registered
	    // in onStart.
	    if (!Audio307549_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded asynchronously from the JSON file and gets a
			// refresh action. A fixed one is built synchronously from the four resource arrays and
			// shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio307549_track_types, R.array.Audio307549_track_files);
	    	if (playlistExpandable) {
	    		// The load uses a max age of 0 when track info was showing or pending at save
	    		// time, and 86400000 otherwise.
	    		needRefresh = true;
	    		// Try to load the playlist from the file
	    		loadPlaylistFromFile(!showingTrackInfo && !needShowTrackInfo ? 86400000L : 0L);
	    	}
	    	else {
				// A fixed playlist gets the same id, source, modes and owner as the expand path,
				// so isSameAs comparisons with the service behave alike either way.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio307549/playlist_790458_617121_307549";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio307549_track_files, R.array.Audio307549_track_titles, R.array.Audio307549_track_descriptions, R.array.Audio307549_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				// Set the shuffle and repeat mode
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				// Set the class name as the parent
				loaded.ownerClassName = getClass().getName();
				// The list shows immediately; the service receives this playlist when
				// onServiceConnected runs after onStart binds it.
				playlist = loaded.build();

	        	// Show the initial list screen
	        	refreshList();
	    	}
	    }
	    else {
	    	if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags; after rotation the saved values are
				// kept.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio307549_track_types, R.array.Audio307549_track_files);
		    }
	    	// Check if the activity was destroyed before the spinner was set
	        if (Audio307549_PlaylistManager.isExpanding(this)) {
		    	// Restores the spinner when the activity was rebuilt during an expand, so the
		    	// EXPANDED broadcast has a spinner to hide.
		    	showRefreshSpinner();
	        }
	    }
	    
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume
        // on this screen.
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Keep track of the screen orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation recorded here is compared in onPause: a different rotation there is taken
		// as a rotation in progress, and playback continues.
		if (display != null) {
	        lastRotation = display.getRotation();
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsPermission. The permission is checked again directly, and if granted
		// the storage step follows with the stored action.
		if (requestCode == 50) {
			// Result of the write settings permission request
			if (canWriteSettings()) {
				// Both pending values must still be set; a cleared request ends here without
				// action.
				if (pendingAction != -1 && pendingIndex != -1) {
					ensureStoragePermission(pendingAction, pendingIndex);
				}
			}
			else {
				pendingAction = -1;
				pendingIndex = -1;
			}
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
			int id = view.getId();
			// Play sends the playlist to the service again and starts at its current index, or 0
			// without a playlist, so it resumes at the highlighted track.
			if (id == R.id.play) {
				if (audioService != null) {
					// Resetting the service playlist before every play keeps the TRACK_INDEX extra
					// pointing into this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The PLAYER_TYPE extra 1 matches the playerType value this activity writes on
					// the service everywhere else.
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When our playlist is in the service, prev and next are sent to it. Otherwise
				// only the playlist's index moves and the rows redraw, without starting playback.
				if (isPlayingOurPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// previous and advance act on the local playlist only, so the highlighted row
					// changes while the service stays as it was.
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
				if (isPlayingOurPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing the new mode
				// and showing a toast for it.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index and the group id the action, as set in
		// onCreateItemContextMenu.
		int itemId = item.getItemId();
		boolean handled;
		// An id of -1 carries no row, so the superclass decides.
		if (itemId != -1) {
			switch (item.getGroupId()) {
			// Sound actions check write-settings first. Without it, the request dialog runs and
			// onActivityResult resumes with the same action and index.
			case 1:
				if (showRingtoneOption) {
					// When the matching option flag is off, the selection is still reported as
					// handled but does nothing.
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
				
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
				
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
				
			case 4:
				if (showShareOption) {
					Intent intent;
					if (playlist != null) {
						// getItem is called without an index check, so the null test below covers
						// only what getItem itself returns.
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							// A row whose text comes out empty is shared as a listening_to message
							// with the app name.
							String shareText = (text.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor)) : text);
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog so onPrepareDialog can pick it up;
						// it is also what onSaveInstanceState saves for a rotation.
						pendingItem = audioItem;
						// Showing dialog 3 triggers onPrepareDialog, which starts the fetch and
						// later shows dialog 2.
						showDialog(3);
					}
				}
				break;
				
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Download-and-play skips items that are not downloadable and live streams.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The bound cache service is called directly when available. Otherwise a
						// DOWNLOAD intent with AUTOPLAY true starts AudioCacheService.
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true);
						}
						else {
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
				
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
				break;
				
			case 13:
				// Cancelling a download needs the bound cache service; without it the request is
				// dropped.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			case 14:
				// Groups 14 and 15 both start the row's track through playTrack.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Pause and stop act only when the row is the current item of our playlist in
					// the service.
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 18:
				// Reset position
				if (audioService != null && playlist != null) {
					boolean changed;
					// For the playing row the service position is reset and the cached progress
					// zeroed. For other rows only the cached progress is zeroed, which needs the
					// cache service. The list redraws only when something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				// Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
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
				// Unknown groups return the superclass result directly, bypassing handled = true.
				return super.onContextItemSelected(item);
			}
			// Every known group counts as handled, whether or not its action ran.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Dialog 2 is created once and its view kept in trackInfoView, so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					// Both OK and cancel clear showingTrackInfo so the dialog is not restored
					// after a later rotation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
			
		case 3:
			// Getting track info progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			// An indeterminate progress dialog shows while the tags or stream metadata load.
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog cancels the running fetch and clears
					// pendingItem, so a rotation afterwards does not restart it.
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
			// Any other dialog id is left to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// The share action is shown or removed according to showShareAction.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Action flag 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the
				// toolbar instead of the overflow.
				shareItem.setShowAsAction(2);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only when refresh is offered, and showRefreshSpinner and
		// hideRefreshSpinner rely on it being null otherwise.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed, or saved across rotation, is applied
			// now.
			if (progressVisible) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass builds the rest of the menu with the same inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved before expanding so refreshList can return to it once
			// PLAYLIST_EXPANDED arrives.
			savePosition();
			// Expanding rebuilds the playlist from the resource arrays and shows the spinner until
			// the manager reports back.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		case R.id.share:
			String text = "";
			// The service's now-playing text is preferred while the service is active.
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				// A now-playing text equal to the no_track string carries no information and is
				// skipped.
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				// Remote items add their URI after a space, or alone when no now-playing text was
				// found.
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no active service, the text comes from the playlist's current item, when
				// one is set.
				text = buildListeningText(playlist.getCurrentItem());
			}
			// An empty text falls back to a listening_to message with the app name, so share
			// always has content.
			String shareText = (text.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor)) : text);
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
			
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
			
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		default:
			handled = false;
			break;
		}
		// Items not handled above, including the two shuffle entries, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// repeat_mode_off is the default, so OFF and any mode not listed below check the off
		// entry.
		int checkedId = R.id.repeat_mode_off;
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// The mode comes from getRepeatMode, so the check mark follows the stored
				// preference.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, including the automatic reshow after rotation.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fill in the track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				// Each section of dialog 2 is rebuilt from the fields; empty values hide the
				// heading, divider and text together.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections repeat the same
				// show-or-hide pattern with their own field and view ids.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the scroll view
							// knows its content height.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Start fetching the track info for the pending item
			final AudioItem item = pendingItem;
			// Dialog 3's preparation starts the fetch. With no pending item, for example after a
			// rotation cleared it, a toast is shown instead.
			if (item != null) {
				// Live streams fetch stream metadata. Assets read tags from the packaged file.
				// Other items use RemoteTrackInfoTask.
				if (item.type.isLiveStream()) {
					// A stream whose URI matches lastBadHtml skips the network fetch and shows the
					// dialog with empty metadata.
					if (isNewErrorHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {
							@Override
							public final void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public final void onMetadataError(String html, int status) {
								switch (status) {
								// For status -3 or -1 the returned html is stored in lastBadHtml,
								// which isNewErrorHtml compares against on later requests.
								case -3:
								case -1:
									lastBadHtml = html;
									break;
								default:
									break;
								}
							}
						});
						// trackInfoTask is kept so the progress dialog's cancel listener and
						// onDestroy can cancel the fetch.
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						// showTrackInfo with empty metadata clears the stream block and shows only
						// the title and description.
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					// Runs when tags are read. It removes the progress dialog, fills the fields,
					// uses empty strings when no tags came back, and shows dialog 2 from the top.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo tags) {
							removeDialog(3);
							pendingItem = null;
							trackInfoTitle = item.title;
							// Null tags still show the dialog with the title and description
							// alone.
							if (tags != null) {
								trackInfoArtist = tags.artist;
								trackInfoAlbum = tags.album;
								trackInfoYear = tags.year;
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
							trackInfoTask = null;
							showDialog(2);
						}
					};
					// Asset items are opened from the app's packaged assets; an open failure is
					// handled below.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is folder/uri when the playlist has a non-empty
							// folder, otherwise the bare URI; for example folder "sounds" and URI
							// "a.mp3" give "sounds/a.mp3".
							String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears on the main
							// thread with the title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								// Show the track info without tags
								handler.post(new Runnable() {
									@Override
									public final void run() {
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
					}
					else {
						// Non-asset, non-stream items read their tags from the URI through
						// RemoteTrackInfoTask, using the same callback.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				// Posted so the dialog is removed after the current showDialog call has finished.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Audio307549.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the action numbers from ensureStoragePermission. A granted result runs
		// setAsSound with the same 1, 2 and 4 mapping; a denied or empty result does nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending fields are cleared for every request code, including codes passed to the
		// superclass.
		pendingAction = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed when the activity returns from the background.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio307549_PlaylistManager.getStatus(this);
			// An EXPANDED status from the manager triggers another expand.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// A SAVED status reloads from the file with the same nonzero max age that onCreate
				// uses.
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	// - Persisted instance state methods
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is stored as a Parcelable so a fetch interrupted by rotation can restart:
		// onCreate restores it, and the reshown dialog 3 runs onPrepareDialog again.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
    	// Saved even when null, and read back in onCreate under the same key.
    	outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// Save the track info scroll position if it is being shown
    	if (showingTrackInfo && trackInfoView != null) {
    		// The scroll offset is read from the live view only while the dialog shows. Otherwise
    		// no offset is written, and onCreate falls back to 0.
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }
    	// The info fields are saved as they are, so a dialog reshown after rotation shows the same
    	// text without fetching again.
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
		// These flags restore the spinner request, the refresh action and expandability after
		// rotation.
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle state is restored in onCreate
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Record a presumed configuration change
		retainingConfig = true;
		// This callback runs only when the activity is being recreated for a configuration change,
		// after onPause and before onDestroy. onDestroy and onUserLeaveHint therefore see the flag
		// and keep playback going.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
    	super.onStart();
		// The player type preference is read again on each start.
		streamType = PodcastPreferences.getPlayerType(this);

    	// Do not start a second service
		if (!serviceBound && !serviceStarted) {
			// serviceStarted is set before the asynchronous bind completes, so a quick restart
			// cannot bind twice; onStop clears both flags.
			serviceStarted = true;
			// The start intent addresses SoundboardService with player type 1, and
			// playbackConnection receives the binder.
			Intent msgIntent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class);
			msgIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
			bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null and set back to null in onStop, so each start
		// registers each receiver exactly once.
		if (audioReceiver == null) {
			// Create and register for playback intents broadcast by the audioService.
			IntentFilter playbackFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.ellelor.mlbbnewheroringtones.broadcast.ERROR");
			// The default category is added to each filter alongside its actions.
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, playbackFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			// Create and register a set ringtone broadcast receiver
			IntentFilter ringtoneFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			// Create and register a playlist broadcast receiver to listen for save and load broadcasts 
			IntentFilter playlistFilter = new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307549.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
 	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

    @Override
	protected void onPause() {
		super.onPause();
		// Stop playback unless the pause comes from a rotation
		if (audioService != null && audioService.isPlaying()) {
			// Playback stops when the activity pauses, unless the display rotation differs from
			// the one recorded in onCreate, which is taken as a rotation.
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
		        int currentRotation = display.getRotation();
				// A missing display leaves playback running.
				if (lastRotation == currentRotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		// The list position is saved on every pause, so a reload or expand returns to the same
		// rows.
		savePosition();
		// Reset the retainingConfig flag
		retainingConfig = false;
	}
	
    @Override
	protected void onStop() {
        super.onStop();
        // Save the playlist
		if (playlistExpandable && !Audio307549_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved unless the manager is already saving or expanding; the expand
			// path saves by itself.
			savePlaylist();
		}
		
        // cancel(true) stops the scan between items, and its onPostExecute then skips the redraw.
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
    	// unbindService runs when either flag is set. Clearing both lets onStart bind again on the
    	// next start.
    	if (serviceBound || serviceStarted) {
    		// Unbind from the audioService
    		unbindService(playbackConnection);
    		serviceBound = false;
    		serviceStarted = false;
    	}
		// Unregister service broadcast receivers
		if (audioReceiver != null) {
			// Each receiver is unregistered and nulled so onStart can register a new one.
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
		// View references are dropped so the next start looks them up again, and
		// hideRefreshSpinner also clears progressVisible.
		titleView = null;
        seekBar = null;
		hideRefreshSpinner();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop playback unless the activity is retained for a configuration change
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			// Playback stops on destroy unless a configuration change is retaining the activity.
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		// Disconnect these tasks
		if (trackInfoTask != null) {
			// A running track info fetch is cancelled so it cannot show a dialog on a destroyed
			// activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

        // Nulling the service ends the progress updater loop and makes later service calls in this
        // instance do nothing.
        audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving by Home or a similar user action stops playback, unless a configuration change
		// is under way.
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}
}
