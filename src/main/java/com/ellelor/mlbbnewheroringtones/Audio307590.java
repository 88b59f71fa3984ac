/*
 * Shows a list of audio tracks and plays them through a bound audio service. The same list lets
 * the user set a track as ringtone, notification or alarm sound, share it, or read its track info.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio307590_PlaylistManager. The manager's broadcasts reach PlaylistManagerReceiver, which syncs
 * the new list with the audio service and rebinds the adapter. Playback commands go out as intents
 * addressed to the bound service's own class. Setting a sound passes through a write-settings
 * check and then a storage-permission check, with pendingPermissionType and pendingSoundType
 * carrying the request across those asynchronous callbacks. Track info is fetched by tasks that
 * onPrepareDialog starts for the progress dialog (id 3); their results then open the info dialog
 * (id 2).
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and refreshAdapter passes it
 * three times to AudioListAdapter, so it also receives row clicks and builds each row's context
 * menu.
 */
public class Audio307590 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean sEnabled = true;
	
	/**
	 * One shared instance for every activity of this class; isParentReachable asks it whether the
	 * parent screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    
	/**
	 * Each flag is read twice: once when onCreateItemContextMenu decides whether to add the entry,
	 * and again in onContextItemSelected before acting on it, so clearing a flag both hides and
	 * disables that action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	// Soundboard.
	private boolean showShareAction = true;
	
	// Generic audio.
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, before the connection callback fires. Together with
	 * serviceBound it keeps onStart from binding twice, and onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceStarted;
	/**
	 * Set to true by onRetainCustomNonConfigurationInstance and cleared again in onPause. While it
	 * is true, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean configChanging;
	/**
	 * Display rotation recorded in onCreate; onPause compares the current rotation with it to
	 * decide whether to stop playback.
	 */
	private int lastRotation = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True while the track info dialog (id 2) should show its data. onPrepareDialog fills the
	 * views only when it is set, and the dialog's OK and cancel handlers clear it. It is saved in
	 * the instance state so the dialog can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. The track-info context action sets it, onPrepareDialog
	 * for id 3 reads it, and it is saved as a parcelable so a fetch can restart after the activity
	 * is recreated.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and set back to null once results arrive.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Written by the metadata error callback for two error statuses. isNewFailedUrl compares
	 * against it so the same URL is not fetched again. It is also saved in the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the playlist comes from Audio307590_PlaylistManager rather than being built
	 * inline. It controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean cacheBound;
	private CacheRefreshTask cacheTask;
	private CacheLoader pendingTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusTextValue;
	/**
	 * Filled once in onCreate from ResourceHelper.getThemeColor; share actions later pass it to
	 * ResourceHelper.getAppName when a track has no usable title.
	 */
	int appLabelId = -1;
	/**
	 * Despite its name, this holds the list row position chosen in the context menu. The
	 * permission flow passes it as the position argument of applyAsSound. A value of -1 means
	 * nothing is pending.
	 */
	private int pendingSoundType = -1;
	/**
	 * Holds the context-menu group of the pending action (1 ringtone, 2 notification, 3 alarm). It
	 * is also used as the permission request code. A value of -1 means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Keeps the refresh item in the options menu. Without it, onCreateOptionsMenu removes the item
	 * and refreshMenuItem stays null.
	 */
	private boolean needsRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner start was requested before the options menu existed.
	 * onCreateOptionsMenu acts on it, and it is saved in the instance state.
	 */
	private boolean refreshSpinnerPending;
	private Playlist playlist;
	private int lastPosition;
	private PlayerType playerType;
	/**
	 * When true, the first track is played once both the playlist and the service are available.
	 * Either the service connection or refreshAdapter may consume it, and each clears it
	 * afterwards.
	 */
	private boolean needsRefresh;
	/**
	 * Toggled by the blink timer's runnable so that successive ticks alternate the time label's
	 * visibility.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the thread that built the activity. Dialog
	 * changes that follow asynchronous results go through it.
	 */
	private final Handler handler = new Handler();
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private Toast toast;
	private BlinkTimer blinkTimer;
	private int toolbarColor;
	private int statusText = -536870913;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog, and each fresh fetch resets it to 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Builds the service connections and blink timer up front, so onStart and playTrackAt can bind
	 * at any time.
	 */
	public Audio307590() {
		
		serviceBound = false;
		serviceStarted = false;
		
		configChanging = false;
		
		// Generic audio.
		
		lastPosition = -536870913;
		
		playerType = PlayerType.STREAM;
		
		toast = null;
		
		// Runs when the audio service binds. It stores the service and reconciles the service's
		// playlist with this activity's playlist.
		audioConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				
				//Grab the playlist from AudioService (if it's being played now) and synchronize its state with 
				//our playlist.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;
				
				// Without a local playlist there is nothing to reconcile; only the service
				// reference is kept.
				if (playlist != null && audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() != 0) {
						// Adopting the service's own Playlist object means its current index and
						// playback state are shared, so the list highlights what is actually
						// playing.
						if (playlist.isSameAs(svcPlaylist)) {
							//AudioService is playing a playlist that is essentially the same as our playlist,
							//so use the service's playlist.
							playlist = svcPlaylist;
							
							// 1 is the same player type value that every play intent and service
							// call in this class uses.
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							
							// Update playlist in adapter.
							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					} else {
						//AudioService has no playlist, but we have playlist.
						audioService.setPlaylist(playlist);
						// The service has an empty or missing playlist, so it takes this
						// activity's list, in the same way as the branch above.
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
					}
					
					// Runs at most once per request: the flag is cleared right after track 0 is
					// started.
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
		
		// Runs when the cache service binds. It loads this activity's own cache file, and on
		// disconnect it drops the pending cache task together with the bound flag.
		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheBound = true;
				
				//Load the cache from file
				cacheService.switchCache("Audio307590_cache.dat");
				
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				pendingTask = null;
			}
		};
		
		// Each tick applies the current blinkVisible value and then flips it. Starting from false,
		// the label goes invisible, then visible, and so on. Ticks do nothing while the time view
		// has not yet been looked up.
		blinkTimer = new BlinkTimer(new Runnable() {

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
	}
	
	/**
	 * Polls the service for the playback position and mirrors it in the seek bar and time label.
	 * It reschedules itself every 1000 ms only while the service reports playing, so polling stops
	 * by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			
			if (audioService != null) {
				
				if (seekBar != null) {
					
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has no position; the bar is still set to
					// that value and the label shows "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					
					//Call this function again after a delay
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};
	
	/**
	 * Handles the player button clicks by view id. Play, pause and stop go to the service as
	 * intents; previous and next either command the service or just move the local selection.
	 */
	@Override
    public void onClick(final View sourceView) {
	    
	    if (sourceView != null) {
	        
	        int id = sourceView.getId();
	        	        
	        if (id == R.id.play) {
	            
	            if (audioService != null) {
	                
		            //Call PlayerService.onStartCommand()
		            audioService.setPlaylist(playlist);
		            // The service is given this playlist before the intent is sent, so the track
		            // index in the intent refers to this list.
		            audioService.playerType = 1;
		            
		            // The intent is addressed to the service's runtime class, so it reaches the
		            // same service this activity is bound to. It carries the current index (0 when
		            // there is no playlist) and the player type.
		            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio307590.this, audioService.getClass());
		            playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
		            startService(playIntent);
		            
		            getAnalyticsEventName();
		            getActivityTitleForAnalytics();
	            }
	            
	        } else if (id == R.id.pause) {
	            
	            if (audioService != null) {
		            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio307590.this, audioService.getClass());
		            startService(pauseIntent);
	            }
	            
	        } else if (id == R.id.stop) {
	            
	            if (audioService != null) {
		            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio307590.this, audioService.getClass());
		            startService(stopIntent);
	            }
	            
	        } else if (id == R.id.prev) {
	            
	            // Only when the service is playing this very playlist does "previous" go to the
	            // service. Otherwise the selection moves in the local playlist and the list is
	            // redrawn so the indicator follows; with no playlist a toast is shown.
	            boolean result = isPlayingThisPlaylist();
                if (result) {
                    Intent playPrevIntent = new Intent(audioService.getPreviousAction(), null, Audio307590.this, audioService.getClass());
                    startService(playPrevIntent);
                } else if (playlist != null) {
                    //Just move the playlist selection
                    playlist.previous();
                    
                    // Update adapter.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
	            
	        } else if (id == R.id.next) {
	            
	            // Same rule as "previous". The local advance is tagged as MANUAL, so the playlist
	            // can tell it apart from an automatic advance at the end of a track.
	            boolean result = isPlayingThisPlaylist();
                if (result) {
                    Intent playNextIntent = new Intent(audioService.getNextAction(), null, Audio307590.this, audioService.getClass());
                    startService(playNextIntent);
                } else if (playlist != null) {
                    //Just advance the playlist item
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    
                    // Update adapter.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
	            
            } else if (id == R.id.indicator_shuffle) {
            	
            	Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            		getString(R.string.audio_shuffle_is_on);
            	} else {
            		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            		getString(R.string.audio_shuffle_is_off);
            	}
            	
            } else if (id == R.id.indicator_repeat) {
            	
            	// Cycles the stored repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, a
            	// stored ONE_TRACK becomes ALL_TRACKS, which setRepeatMode persists and announces
            	// with the "repeating all songs" toast.
            	Playlist.RepeatMode repeatMode = loadRepeatMode();
            	switch(repeatMode) {
            	case OFF:
            	    repeatMode = Playlist.RepeatMode.ONE_TRACK;
            	    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            		break;
            	case ONE_TRACK:
            		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            		setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            		break;
            	case ALL_TRACKS:
            		repeatMode = Playlist.RepeatMode.OFF;
            		setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            		break;
            	default:
            		break;
            	}
            }
	    }
	}
	
	/**
	 * Asks the playlist manager service to read the JSON playlist file, accepting a cached copy no
	 * older than maxAgeMilliseconds. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver handles it, and NOT_LOADED falls back
	 * to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
	   
	    //Load the playlist in playlist manager service
	    Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.action.LOAD", null, this, Audio307590_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307590_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
	    startService(intent);
	    
	}
	
	/**
	 * Lower-cases the activity type and appends the suffix, giving "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
	    
	    return "Soundboard".toLowerCase() + "_event";
	}
	
	/**
	 * True only when the service and a local playlist both exist and the service's playlist is the
	 * same as this one. Service commands and service broadcasts are gated on this check.
	 */
	private boolean isPlayingThisPlaylist() {
	    
	    boolean result = false;
	    
	    if (audioService != null && playlist != null) {
            
            Playlist svcPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(svcPlaylist)) {
                
                result = true;
            }
        }
	    
	    return result;
	}
	
	/**
	 * Before Android M the write-settings permission is granted at install, so the method returns
	 * true; from M on, the system is asked each time.
	 */
	private boolean canWriteSettings() {
	    
	    boolean result = true;
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
	    
	    return result;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument. The cancel
	 * listener covers dismissal by back press or an outside tap, which would otherwise leave
	 * pending values set.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
	    
	    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * First step of setting a sound without write-settings access. The pending type and position
	 * are stored, and the user may open the system settings screen with request code 50.
	 * onActivityResult matches that code and continues to the storage check. Declining or
	 * cancelling clears both pending values.
	 */
	private void requestWriteSettingsAndApply(final int pendingPermissionType, final int pendingSoundType) {
        
        this.pendingPermissionType = pendingPermissionType;
        this.pendingSoundType = pendingSoundType;
        
	    //Ask the user to allow this app to modify system settings.
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, 
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            intent.setData(Uri.parse("package:com.ellelor.mlbbnewheroringtones"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            Audio307590.this.pendingPermissionType = -1;
                            Audio307590.this.pendingSoundType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio307590.this.pendingPermissionType = -1;
                        Audio307590.this.pendingSoundType = -1;
                    }
                });
	}
	
	/**
	 * Second step of setting a sound. If storage access is missing, the user either sees a
	 * rationale dialog or the system prompt. Both paths use the permission type (1–3) as the
	 * request code, so onRequestPermissionsResult can map the answer back. If access is already
	 * granted, the sound is applied at once.
	 */
	private void requestStoragePermissionAndApply(final int pendingPermissionType, final int pendingSoundType) {
	    
	    this.pendingPermissionType = pendingPermissionType;
        this.pendingSoundType = pendingSoundType;
	    
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                //Show an explanation to the user *asynchronously* -- don't block
                //this thread waiting for the user's response! After the user
                //sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, 
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio307590.this, 
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio307590.this.pendingPermissionType);
                                    break;
                                default:
                                    Audio307590.this.pendingPermissionType = -1;
                                    Audio307590.this.pendingSoundType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio307590.this.pendingPermissionType = -1;
                                Audio307590.this.pendingSoundType = -1;
                            }
                        });
                
            } else {
                
                //Show the user a system-generated allow/deny dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else {
            
            //Proceed with applying the particular sound (based on the permission type).
            switch(pendingPermissionType) {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. The same
            // mapping is used by the context menu and by onRequestPermissionsResult.
            case 1:
                applyAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applyAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applyAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            
            // Cleared after applying, so a later permission or activity result cannot apply the
            // same sound a second time.
            this.pendingPermissionType = -1;
            this.pendingSoundType = -1;
        }
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, then persists it under REPEAT_MODE in
	 * the shared preferences file that loadRepeatMode reads. A null or empty message, as sent by
	 * the options menu, skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
	    
	    if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
	    
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        //Persist the repeat mode setting with the SharedPreferences
        SharedPreferences settings = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously, so a loadRepeatMode call right after this one
                // already sees the new value.
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            // A single Toast instance is reused, so quick repeated taps replace the text of the
            // visible toast instead of queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
	}
	
	/**
	 * Looks up the time label lazily and caches it. If the current layout has no such view, the
	 * text is dropped silently.
	 */
	private void setCurrentTimeText(String currentTimeText) {
	    
	    if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
	}
	
	/**
	 * The value is recorded before the view lookup, so onSaveInstanceState can save it even when
	 * the layout has no title view.
	 */
	private void setTrackTitle(String title) {
	    
	    statusTextValue = title;
	    	    
	    if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}
	
	/**
	 * Returns false for a null URL and for the URL that failed last. For example, with
	 * lastFailedUrl "a", the URL "a" gives false and "b" gives true.
	 */
	private boolean isNewFailedUrl(String url) {
	    
	    boolean result = ((url != null) && !url.equals(lastFailedUrl));
        
        return result;
	}
	
	/**
	 * Selects the row in the playlist first, so the indicator updates even without a service.
	 * Playback starts only when the adapter has an item at that position and the service is
	 * connected. The track index travels in the intent, so the service starts from that exact row.
	 */
	private void playTrackAt(final int position) {
        
        //Update the selected index in the playlist so the indicator updates and the playlist is
	    //ready to go when the service is started.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        // Get the item's position in the adapter.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // A position with no adapter item leaves the selection changed but starts nothing.
            item = (AudioItem)adapter.getItem(position);
        }
        
        if (item != null) {
            
            //Set the playlist on the service and start it playing. 
            if (audioService != null) {
            	
	            //Call PlayerService.onStartCommand() to play the item at the correct position
	            //-- rather than calling PlayerService.play().
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 1;
	            audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio307590.this, audioService.getClass());
                playIntent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", position);
                startService(playIntent);
                
                // Cleared so the next setTrackTitle looks the view up again instead of writing to
                // a stale reference.
                trackTitleView = null;
                
                //Call startService first so the PlayerService is not destroyed due to  
                //the binding.
                if (!serviceBound) {
                    // Marking the bind as started keeps onStart from issuing a second bind before
                    // the connection callback arrives.
                    serviceStarted = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
	
	/**
	 * Turns a RingtoneManager type into its user-facing label for error toasts. Any other value
	 * throws IllegalArgumentException, so callers must pass one of the three handled types.
	 */
	private String soundTypeName(int type) {

		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Builds the share text for one item. The title is followed by the non-empty values of artist,
	 * album and year in parentheses, joined with ", ". Remote items also get their URI appended,
	 * and an empty title falls back to the URI. For example, title "Intro", artist "Ann", empty
	 * album and year "Y" give "Intro (Ann, Y)", which is then wrapped in the listening_to string.
	 */
	private String formatItemTitle(AudioItem item) {
        
        String title = "";
        
        if (item != null) {
            
            title = item.title;
            
            if (title != null && title.length() > 0) {
                
                String season = item.artist;
                String episode = item.album;
                String book = item.year;
                
                boolean hasSeason = season != null && season.length() > 0;
                boolean hasEpisode = episode != null && episode.length() > 0;
                boolean hasBook = book != null && book.length() > 0;
                // The parentheses are added only when at least one of the three values is
                // non-empty, so a bare "()" never appears.
                boolean needEtc = hasSeason || hasEpisode || hasBook;
                
                if (needEtc) {
                    
                    title += " (";
                    
                    if (hasSeason) {
                        
                        title += season;
                        if (hasEpisode) {
                        
                            title += ", " + episode;
                        }
                        
                        if (hasBook) {
                        
                            title += ", " + book;
                        }
                        
                    } else if (hasEpisode) {
                     
                        title += episode;
                        if (hasBook) {
                        
                            title += ", " + book;
                        }
                    } else if (hasBook) {
                     
                        title += book;
                    }
                    
                    title += ")";
                }
                
                // Only a non-empty title reaches this point, so the space is always added here
                // before the URI.
                if (item.isRemote()) {
                    
                    if (title.length() > 0) {
                        title += " ";
                    }
                    
                    title += item.uri;
                }
            
            } else {
                
                // With no title, the URI itself becomes the text, and it is not appended a second
                // time below. An empty URI leaves an empty result.
                String uri = item.uri;
                
                if (uri != null && uri.length() > 0) {
                    
                    title = item.uri;
                } else {
                    
                    title = "";
                }
            }
        }
        
        // A non-empty title is wrapped in the listening_to string; an empty one is returned as an
        // empty string, so the caller's zero-length fallback applies.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }
	
	/**
	 * Final step of setting a sound. External storage must be mounted, the position must be valid,
	 * and the item must not be a live stream. A ringtone is refused when isWifiOnlyDevice returns
	 * false. Otherwise SetRingtoneService does the work; its result broadcasts are registered for
	 * in onStart. Each failure shows its own toast.
	 */
	private void applyAsSound(final int position, final int soundType) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		    
		    if (playlist != null) {
		        
		        AudioItem item = null;
		        // An out-of-range position leaves item null, which leads to the "could not get
		        // selected item" toast.
		        if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
		        }
		        
		        if (item != null) {
                    
		            if (item.type.isLiveStream()) {
                        
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		                
		            } else if (!isWifiOnlyDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
		                
		                // Reached only for TYPE_RINGTONE on a device where isWifiOnlyDevice is
		                // false; notification and alarm sounds are not affected by this check.
		                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		                
		            } else {

		                // The playlist folder is sent along with the item, so the service can
		                // resolve a relative item URI.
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
	 * Called by the metadata task with its result. The UI work is posted to the handler: it drops
	 * the progress dialog, fills the info fields, resets the scroll and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
	    
	    //Clear the current task since it's no longer running
        trackInfoLoader = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) rebuilds it and onPrepareDialog runs a new fetch.
                    removeDialog(3);

                    //Update the track's information.
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    //Must set this flag before calling showDialog() because that's when 
                    //the dialog's onPrepareDialog() method is called.
                    showingTrackInfo = true;

                    //Show the track info dialog
                    showDialog(2);
                    
                    isNewFailedUrl(item.uri);
                }
            });
        }
	}
	
	/**
	 * Fills the info fields for a live stream. When real metadata arrived, the song title is added
	 * below the item title after a blank line. For example, "Radio" and "Tune" become "Radio", an
	 * empty line, then "Tune". A five-line status block is built from the metadata. Artist, album
	 * and year are always cleared, so onPrepareDialog hides those sections.
	 */
	private void populateTrackInfo(AudioItem item, StreamMetadata metadata) {
	    
	    // The empty metadata is compared by reference to the shared StreamMetadata.empty()
	    // instance, which is what onPrepareDialog passes for a URL that failed before.
	    if (metadata != null && metadata != StreamMetadata.empty()) {
                    
            String separator = System.getProperty("line.separator");

            String title;
            if (metadata.getSongTitle().length() > 0) {
                title = item.title + separator + separator + metadata.getSongTitle();
            } else {
                title = item.title;
            }
            trackInfoTitle = title;
            
            String shoutcast;
            // Any non-zero status counts as online. The block holds the status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, one per line.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = shoutcast;

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
	    
	    trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}
	
	/**
	 * Reads the mode that setRepeatMode persisted, from the same preferences file and key. The
	 * default is OFF's name, so valueOf gets a valid constant when nothing was stored; a stored
	 * string that is not a constant name makes valueOf throw IllegalArgumentException. The
	 * fallback chain below is used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
	    
	    Playlist.RepeatMode repeatMode = null;
	    
	    //If the user has changed the repeat mode, we store the value in SharedPreferences, so check there first.
        SharedPreferences settings = getSharedPreferences("com.ellelor.mlbbnewheroringtones.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null) {
        
            //If user hasn't set the repeat mode, use the repeat mode settings of the playlist.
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
	
	/**
	 * Stores the first fully visible row under "listIndex" in this activity's private preferences,
	 * and refreshAdapter scrolls back to it. NO_POSITION, returned for an empty list or when no
	 * row is fully visible, is saved as 0.
	 */
	private void saveListPosition() {
        
        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }
	
	/**
	 * Creates the adapter on the first call and only swaps its playlist on later calls, then
	 * restores the saved scroll position. If a refresh was requested, track 0 starts when the
	 * service is stopped, or when it is paused on a different playlist.
	 */
	private void refreshAdapter() {
		
		if (recyclerView != null) {
			
			// Update adapter.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307590));
		    		    
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
            // Restore scroll position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
		
            // The flag is cleared only inside the block that can act on it. While the playlist or
            // service is missing it stays set, and the service connection callback can still play
            // track 0 later.
            if (needsRefresh) {
                if (playlist != null && audioService != null) {
                    
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isPlayingPlaylist = playlist.isSameAs(svcPlaylist);
                    
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrackAt(0);
                    }
                    
                    needsRefresh = false;
                }
            }
		}
	}
	
	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
	 * service holds an unrelated list, the method returns early and leaves that list untouched.
	 * Otherwise the selected index is taken from the service and checked against the loaded list,
	 * and the playback state is copied over. Without a service playlist, the loaded list is simply
	 * installed.
	 */
	private void syncPlaylist(Playlist loadedPlaylist) {
		
		if (audioService != null && loadedPlaylist != null) {
			
			Playlist svcPlaylist = audioService.getPlaylist();
			
			if (svcPlaylist != null) {
			    
                Playlist.prepare();
                
                if (!svcPlaylist.matches(playlist)) {
                	
                	if (!svcPlaylist.isSameAs(loadedPlaylist)) {
                		// The service is playing some other playlist, so it must not be replaced.
                		return;
                	}

					int selectedIndex = svcPlaylist.getCurrentIndex();
					
					// The service's index is searched for again when it is -1, out of range in the
					// loaded list, or points at a different item. For example, service index 4
					// with a 3-item loaded list fails isValidIndex, so the item is looked up by
					// identity and then by URI.
					if (selectedIndex == -1 || !loadedPlaylist.isValidIndex(selectedIndex) || !AudioItem.areSame(loadedPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						
						//Look up the service's current item in the loaded playlist.
                		AudioItem currentItem = audioService.getCurrentItem();
                		if (currentItem != null) {
            				selectedIndex = loadedPlaylist.indexOf(currentItem);
							
							//If it wasn't found, try to find it by URI.
							if (selectedIndex == -1) {
								selectedIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					
					// A failed lookup leaves -1, which fails isValidIndex, so the loaded list
					// keeps its own index.
					if (loadedPlaylist.isValidIndex(selectedIndex)) {
						loadedPlaylist.setCurrentIndex(selectedIndex);
					}
				}
            
                // Carries the service's playback state over to the list that replaces the
                // service's one.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

	        //Update the service with the new list.
            audioService.setPlaylist(loadedPlaylist);
            // Also reached when the service had no playlist, so the loaded list is installed in
            // that case too.
            audioService.playerType = 1;
		}
	}
	
	/**
	 * Supplies the shuffle mode that is given to playlists built here and copied onto playlists
	 * loaded by the manager.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
	    
	    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

	    if (shuffleMode == null) {
        
            //If user hasn't set the play order, use the default play order of the playlist.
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
	 * Returns true when there is no TelephonyManager or when it reports any phone type other than
	 * PHONE_TYPE_NONE. The context menu offers "ringtone" only when the result is true, and
	 * applyAsSound refuses ringtones when it is false.
	 */
	private boolean isWifiOnlyDevice() {
	    
	    boolean result = true;
	    
	    TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if (telManager != null) {
	        result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    }
	    
	    return result;
	}
	
	/**
	 * Replaces the refresh item's action view with the progress layout. If the menu is not built
	 * yet, the request is deferred through refreshSpinnerPending, which onCreateOptionsMenu picks
	 * up.
	 */
	private void startRefreshSpinner() {
        
        //Is the action menu ready?
        if (refreshMenuItem != null) {
            
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerPending = false;
            
        } else {
            
            //Flag pending start, which will happen when onCreateOptionsMenu() is called.
            refreshSpinnerPending = true;
        }
    }
	
    /**
     * Clears the action view when the menu exists, and always clears the pending flag, so a
     * deferred start cannot turn the spinner on after the work has finished.
     */
    private void stopRefreshSpinner() {
        
        //Action menu exists?
        if (refreshMenuItem != null) {
            
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        
        refreshSpinnerPending = false;
    }
    
    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static cache before the service starts; the manager then writes it to the JSON
     * file.
     */
    private void savePlaylist() {
    	
    	//Save the playlist in playlist manager service
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.action.SAVE", null, this, Audio307590_PlaylistManager.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307590_playlist.json");
        Audio307590_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }
	
	/**
	 * Builds an empty playlist shell with this activity's id, current modes and owner class, and
	 * caches it for the manager. The manager is then asked to fill it from the four resource
	 * arrays and save it afterwards. The result arrives as PLAYLIST_EXPANDED, whose handler stops
	 * the spinner started here.
	 */
	private void expandPlaylist() {
	    
        // The application context is used for the intent, which targets the manager service in
        // this package.
        Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307590_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio307590/playlist_790458_617121_307590";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio307590_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307590_track_files);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307590_track_titles);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307590_track_descriptions);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307590_track_types);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307590_playlist.json");
        intent.putExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshSpinner();
	}
	
	/**
	 * Adds the row actions as menu groups 1–4 and 6, with the row position as each item's id.
	 * onContextItemSelected reads the action from the group and the row from the item id. An
	 * invalid position adds no header and no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		
	    if (playlist != null && playlist.isValidIndex(position)) {
	        
            //Get the item at the specified position
            AudioItem item = playlist.getItem(position);
		
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
		
	        // Shown only where applyAsSound would accept a ringtone, which is when
	        // isWifiOnlyDevice returns true.
	        if (ringtoneEnabled && isWifiOnlyDevice()) {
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
	        // Track info is not behind a flag, so it is offered for every valid row.
	        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    }
	}
	
	@Override
	public final void onItemClick(int position) {
		
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio307590_activity_title);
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
	    // The names of possible parent screens come from a resource array rather than from code.
	    return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
	    return false;
	}
	
	@Override
	protected boolean isParentReachable() {
	    return sParentHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
	    return true;
	}
	
	/**
	 * Code 50 is the return from the write-settings screen opened by requestWriteSettingsAndApply.
	 * The resultCode is ignored and the permission is checked again. If it is now granted and both
	 * pending values are set, the flow continues to the storage check; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
	    switch(requestCode) {
        case 50:
            
            if (canWriteSettings()) {
                
                if (pendingPermissionType != -1 && pendingSoundType != -1) {
                                   
                    //Permission to write settings has been granted but we still need permission 
                    //to write to external storage. Proceed to check that.
                    requestStoragePermissionAndApply(pendingPermissionType, pendingSoundType);
                }
                
            } else {
                
                pendingPermissionType = -1;
                pendingSoundType = -1;
            }
            
            break;
        }
	    
	    // Every request code, 50 included, is also passed on to the superclass.
	    super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	/**
	 * The item id is the row position and the group selects the action. An id of -1, or an unknown
	 * group, goes to the superclass. Example: "notification sound" on row 5 arrives as group 2
	 * with id 5; with write access it becomes requestStoragePermissionAndApply(2, 5) and finally
	 * applyAsSound(5, TYPE_NOTIFICATION).
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = true;
		
		int position = item.getItemId();
		
		if (position != -1) {
			
			switch (item.getGroupId()) {
			
			case 1:
	            
                if (ringtoneEnabled) {
                    
                    // Write-settings access is checked first. The storage step runs either now or
                    // after the user returns from the settings screen.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndApply(1, position);
                    } else {
                        requestWriteSettingsAndApply(1, position);
                    }
                }
			    
				break;
				
			case 2:
	            
                if (notificationEnabled) {
                    
                    if (canWriteSettings()) {
                        requestStoragePermissionAndApply(2, position);
                    } else {
                        requestWriteSettingsAndApply(2, position);
                    }
                }
			    
				break;
				
			case 3:
	            
                if (alarmEnabled) {
                    
                    if (canWriteSettings()) {
                        requestStoragePermissionAndApply(3, position);
                    } else {
                        requestWriteSettingsAndApply(3, position);
                    }
                }
			    
				break;
				
			// Shares the chosen row, not the playing track. The text comes from formatItemTitle;
			// when it is empty, a listening_to message with the app name is used instead. The
			// intent is a plain-text ACTION_SEND.
			case 4:
			    
			    if (shareEnabled) {
                    
			        String text = null;
                    Intent shareIntent = null;
                    
                    if (playlist != null) {
                        AudioItem svcItem = playlist.getItem(position); //What we want is the item the user chose, not the current item
                        if (svcItem != null) {
                            text = formatItemTitle(svcItem);
                            //If the returned title has zero length, use app name
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
				break;
				
			// Remembers the row and opens the progress dialog. The actual fetch starts in
			// onPrepareDialog for id 3, which reads pendingItem.
			case 6:
				
				if (playlist != null) {
					
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
	
						selectedItem.type.isLiveStream();
                        
                        pendingItem = selectedItem;
                        //Let the user know we're getting the track information
                        showDialog(3);
					}
				}
				
				break;
			// Downloads a downloadable, non-live row with autoplay. It uses the bound cache
			// service if there is one, or else starts the cache service with a DOWNLOAD intent
			// that carries the URI and the autoplay flag.
			case 11:
				
				if (playlist != null) {
					
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            
                            cacheService.downloadItem(selectedItem.uri, false, true);
                            
                        } else {
                            
                            //Start the cache service in download mode, which will initiate the download
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true);
                            startService(intent);
                        }
    
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
					}
				}
				
				break;
				
			// Same as group 11 but without autoplay.
			case 12:
				
				if (playlist != null) {
					
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            
                            cacheService.downloadItem(selectedItem.uri, false, false);
                            
                        } else {
                            
                            //Start the cache service in download mode, which will initiate the download
                            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
					}
				}
				
				break;
				
			// Cancelling needs a bound cache service; without one, nothing happens.
			case 13:
				
				if (playlist != null && cacheService != null) {
					
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				
				break;
			
			// Groups 14 and 15 both start the chosen row, exactly as a row click does.
			case 14:
			    
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
			    break;
			    
			case 15:
			    
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
			    break;

			// Pauses only when the row is the current item of the playlist the service is playing,
			// so a pause on any other row does nothing.
			case 16:
			    
		        if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
			
	                audioService.playerType = 1;
	                audioService.setAutoPlay(false);
	                
		            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio307590.this, audioService.getClass());
		            startService(pauseIntent);
		        }
			    
			    break;

			// Stops under the same condition as pause.
			case 17:
			    
		        if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
			
	                audioService.playerType = 1;
	                audioService.setAutoPlay(false);
	                
		            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio307590.this, audioService.getClass());
		            startService(stopIntent);
		        }
			    
			    break;
			    
			// Resets a row's progress. For the playing row the service position is reset and, when
			// the cache is bound, the cached progress is zeroed. For any other row, only the
			// cached progress is zeroed, and only when the cache is bound. The list is redrawn
			// only if one of these changed something.
			case 18:
			    
			    if (audioService != null && playlist != null) {
			        
                    boolean handled = false;
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        
                        //Update playlist
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        
                        //Stop
                        audioService.resetPosition();
                        
                        //Remove from cache
                        if (cacheService != null) {
                            
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        
                        handled = true;
                        
                    } else {
                        
                        if (cacheService != null) {
                            
                            cacheService.setProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    
                    if (handled) {
                        
    	                //Make sure the list updates
    	                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	                if (adapter != null) {
    	                    
    	                    adapter.notifyDataSetChanged();
    	                }
                    }
			    }
			    
			    break;
				
			// Removes a row's cached file through the bound cache service, or starts the cache
			// service with a DELETE intent for that URI.
			case 19:
			    			    
				if (playlist != null) {
					
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
	
				        if (cacheService != null) {
				            
				            cacheService.deleteItem(selectedItem.uri);
							
						} else {
	
		                    //Start the cache service in delete mode
		                    Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", selectedItem.uri);
		                    startService(intent);
		                }
					}
				}
					
				break;
				
			default:
				
				result = super.onContextItemSelected(item);
				
				break;
			}
		} else {
		    
		    result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Sets up the list and restores the dialog and track-info state from the bundle. It then
	 * chooses the playlist source. If the manager is idle and the playlist is expandable, the
	 * cached JSON is loaded. If the manager is idle but the playlist is not expandable, it is
	 * built at once from resource arrays. If the manager is busy, no new request is made and only
	 * the flags and spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
	    super.onCreate(savedInstanceState);
	    
	    setToolbarTitle(R.string.Audio307590_activity_title);
	    
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    if (appLabelId == -1) {
	        // Filled only once per instance, while it still holds the initial -1.
	        appLabelId = ResourceHelper.getThemeColor(this);
	    }
	    
	    boolean gettingTrackInfo;
	    if (savedInstanceState != null) {
	        
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastFailedUrl = savedInstanceState.getString("LastBad7Html");
	        pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	        // A fetch was under way if an item was saved; otherwise, if the info dialog was open,
	        // it counts as well.
	        gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        
	        statusTextValue = savedInstanceState.getString("StatusText");
	        // Puts the saved status text back into the title view, so an error message survives
	        // recreation.
	        if (statusTextValue != null) {
	            setTrackTitle(statusTextValue);
	        }
	        
	        refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	        
	    } else {
	        
	        gettingTrackInfo = false;
	    }
	    
	    // Each new instance starts with no pending auto-play.
	    needsRefresh = false;
	    
	    // While the manager is already loading or expanding (for example after a rotation), no
	    // second request is started; the broadcast from the running one will deliver the list.
	    if (!Audio307590_PlaylistManager.isLoadingOrExpanding(this)) {
	        
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio307590_track_types, R.array.Audio307590_track_files);
	        
	        if (playlistExpandable) {
	            
	            // The refresh menu item appears only for expandable playlists.
	            needsRefreshAction = true;
	            //Reload a cached playlist at most one day old, or any age when restoring the track info dialog
	            loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
	            
	        } else {
	            
	            // A fixed playlist needs no manager round trip: it is built from the four resource
	            // arrays and bound to the adapter right away.
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.playlistId = "Audio307590/playlist_790458_617121_307590";
	            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio307590_track_files,
	                    R.array.Audio307590_track_titles, R.array.Audio307590_track_descriptions, R.array.Audio307590_track_types);
	            resourceExpander.source = Playlist.PlaylistSource.MANUAL;
	            resourceExpander.shuffleMode = loadShuffleMode();
	            resourceExpander.repeatMode = loadRepeatMode();
	            resourceExpander.ownerClassName = getClass().getName();
	            playlist = resourceExpander.build();
	            refreshAdapter();
	        }
	        
	    } else {
	        
	        // On recreation these flags were already restored from the bundle, so they are derived
	        // again only on a fresh start.
	        if (savedInstanceState == null) {
	            needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio307590_track_types, R.array.Audio307590_track_files);
	        }
	        
	        // Puts the spinner back on if an expansion started by an earlier instance is still
	        // running.
	        if (Audio307590_PlaylistManager.isExpanding(this)) {
	            startRefreshSpinner();
	        }
	    }
	    
	    // Makes the hardware volume keys adjust the music stream while this screen is visible.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	    
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	        // Baseline for onPause's rotation check; a rotation recreates the activity, so the new
	        // instance records the new value.
	        lastRotation = display.getRotation();
	    }
	}
	
	/**
	 * Id 2 is the track info dialog. Its inflated view is kept in trackInfoView, which
	 * onPrepareDialog and onSaveInstanceState read; OK and cancel both clear showingTrackInfo. Id
	 * 3 is an indeterminate progress dialog. Cancelling it stops the running task and removes the
	 * dialog, so the next showDialog(3) rebuilds it and fetches again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    
	    Dialog dialog;
	    
	    switch (id) {
	    case 2:
	        
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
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
	        
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    
                    // Removal happens only while a task is running; with no task, cancelling just
                    // dismisses the dialog.
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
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
	 * Shows share as an always-visible action. The refresh item is kept only when
	 * needsRefreshAction is set, and a spinner start that arrived before the menu existed is
	 * carried out now. The result comes from the superclass overload with the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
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
        
        if (needsRefreshAction) {
            
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (refreshSpinnerPending) {
                
                startRefreshSpinner();
            }
            
        } else {
            
            refreshMenuItem = null;
            // refreshMenuItem stays null, so startRefreshSpinner will defer and stopRefreshSpinner
            // will only clear the flag.
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Stops playback when the activity really goes away. During a configuration change,
	 * configChanging keeps the track playing for the new instance. Any info task is cancelled, and
	 * the service reference is dropped.
	 */
	@Override
    protected void onDestroy() {

        super.onDestroy();

        if (audioService != null && !configChanging) {

            if (audioService.isPlaying()) {

                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio307590.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        
        audioService = null;
    }
	
	//Handle action bar menu item taps here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled ids, and repeat items selected while there is no playlist, fall through to the
        // superclass.
        boolean handled = false;
        
        int id = item.getItemId();

        if (id == R.id.shuffle_mode_on) {
            
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            
        } else if (id == R.id.shuffle_mode_off) {
            
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            
        } else if (id == R.id.repeat_mode_off) {
            // Menu repeat changes are applied only while a playlist exists. They pass a null
            // message, so no toast is shown; the radio check is updated in onPrepareOptionsMenu.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            
        } else if (id == R.id.stop) {
            
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio307590.this, audioService.getClass());
                startService(stopIntent);
            }
            
            handled = true;
            
        } else if (id == R.id.share) {
            
            // Share text for the toolbar action. While the service is active, its now-playing text
            // is used unless it is empty or equals the "no track" string, and the URI is added for
            // remote items. Otherwise the playlist's current item is formatted. An empty result
            // falls back to a listening_to message with the app name.
            String svcTitle = "";
            
            if (audioService != null && audioService.isActive()) {
                
                String svcItemName = audioService.getNowPlayingText();
                
                if (svcItemName != null && svcItemName.length() > 0 && !svcItemName.equals(getString(R.string.no_track))) {
                    svcTitle = getString(R.string.listening_to, svcItemName);
                }
                
                AudioItem svcItem = audioService.getCurrentItem();
                if (svcItem != null) {
                    
                    if (svcItem.isRemote()) {
                        
                        if (svcTitle.length() > 0) {
                            svcTitle += " ";
                        }
                        
                        svcTitle += svcItem.uri;
                    }
                }
                
            } else {
                
                if (playlist != null) {
                 
                    if (playlist.getCurrentIndex() != -1) {
                     
                        AudioItem svcItem = playlist.getCurrentItem(); //Current item
                        svcTitle = formatItemTitle(svcItem);
                    }
                }
            }
            
            String text;
            text = svcTitle;
            
            //If the returned title has zero length, use app name
            if (text.length() == 0) {
            
                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelId));
            }
            
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            
            handled = true;
            
        } else if (id == R.id.refresh) {
            
            // The scroll position is saved before expanding, so the refreshAdapter call made when
            // the expansion broadcast arrives scrolls back to the same row.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            
        } else if (id == R.id.goto_current_track) {
            
            // Always answers with a toast and does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            
            handled = true;
        }
        
        // A handled item does not reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
	
	/**
	 * Checks the repeat radio item that matches the stored mode. OFF, and any mode not listed in
	 * the switch, check the "off" item.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                
                int checkRadioId = R.id.repeat_mode_off; //Make OFF the default
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch(repeatMode) {
                case ONE_TRACK:
                    checkRadioId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkRadioId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                
                MenuItem checkRepeatItem = repeatMenu.findItem(checkRadioId);
                if (checkRepeatItem != null) {
                    checkRepeatItem.setChecked(true);
                }
            }
        }
        
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Stops playback when the activity pauses for any reason other than a rotation. For example,
	 * lastRotation ROTATION_0 with current ROTATION_0 sends stop, while ROTATION_90 keeps playing
	 * for the recreated activity.
	 */
	@Override
	protected void onPause() {

        super.onPause();
        
        if (audioService != null && audioService.isPlaying()) {
             
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {

                int rotation = display.getRotation();
        
                if (lastRotation == rotation) {
                    
                    //Not paused by a rotation, so stop playback
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio307590.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        
        // The scroll position is saved on every pause, so it can be restored after a reload or
        // recreation.
        saveListPosition();

        // Cleared here, so the config-change state lasts only for the destroy that follows
        // onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }
	
	/**
	 * For id 2, copies the track-info fields into the dialog. Each section (heading, divider and
	 * text) is shown when its value is non-empty and set to GONE otherwise. For id 3, starts the
	 * fetch for pendingItem: stream metadata for live streams, or a track-info task for assets and
	 * remote files. Without a pending item, a toast explains the failure.
	 */
	@Override
    protected void onPrepareDialog(final int id, final android.app.Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo) {

                TextView titleText;
                View artistHeading;
                View artistDivider;
                TextView artistText;
                View albumHeading;
                View albumDivider;
                TextView albumText;
                View yearHeading;
                View yearDivider;
                TextView yearText;
                View shoutcastHeading;
                View shoutcastDivider;
                TextView shoutcastText;
                View descriptionHeading;
                View descriptionDivider;
                TextView descriptionText;

                if (trackInfoView != null) {

                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the "track has no title" placeholder
                        // instead of an empty line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    
                    // The artist section is hidden as a whole, so no empty heading is left behind;
                    // album, year, status block and description follow the same rule below.
                    boolean removeArtist = (trackInfoArtist == null || trackInfoArtist.length() == 0);
                    if (!removeArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumDivider = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    boolean removeAlbum = (trackInfoAlbum == null || trackInfoAlbum.length() == 0);
                    if (!removeAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearDivider = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    boolean removeYear = (trackInfoYear == null || trackInfoYear.length() == 0);
                    if (!removeYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    boolean removeShoutcast = (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0);
                    if (!removeShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    boolean removeDescription = (trackInfoDescription == null || trackInfoDescription.length() == 0);
                    if (!removeDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                
                                // Posted so the scroll applies after the text has been laid out;
                                // scrolling earlier could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == 3) {

            // Copied into a final local so the callbacks below keep this item even if pendingItem
            // changes later.
            final AudioItem item = pendingItem;
            
            if (item != null) {

                if (item.type.isLiveStream()) {
                    
                    // False for a null URI and for the URL that failed last time; a retry happens
                    // only for a URL not already known to fail.
                    boolean shouldRetry = isNewFailedUrl(item.uri);
                    
                    if (shouldRetry) {

                        pendingItem = item; //Make sure the pending item gets set to the new AudioItem that we will start retrieving
                        
                        MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {
                        
                            @Override
                            public final void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        
                            @Override
                            public final void onMetadataError(String url, int status) {

                                //Remember the URL that failed so it isn't fetched again
                                switch(status) {
                                // Only these two statuses are recorded. Any other error leaves
                                // lastFailedUrl unchanged, so the next request for the same URL
                                // tries again.
                                case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
                                case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                    lastFailedUrl = url;
                                    break;
                                default:
                                    break;
                                }
                            }
                        };
                        
                        //Executed asynchronously, so show dialog saying we are working on it.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});

                    } else {

                        // For a URL already known to fail, the dialog opens straight away with the
                        // shared empty metadata, so populateTrackInfo shows just the title and
                        // hides the status block.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    
                } else {

                    pendingItem = item; //Make sure the pending item gets set to the new AudioItem that we will start retrieving
                    
                    // Fills the dialog from file tags. A null info gives empty artist, album and
                    // year, and their sections are hidden.
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            
                            //Clear the current task since it's no longer running
                            removeDialog(3);
                            pendingItem = null;
                            
                            //Update the track's information.
                            trackInfoTitle = item.title;
                            
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            //Must set this flag before calling showDialog() because that's when 
                            //the dialog's onPrepareDialog() method is called.
                            showingTrackInfo = true;
                            trackInfoLoader = null;

                            //Show the track info dialog
                            showDialog(2);
                        }
                    };
                        
                    // Assets are read through a file descriptor. A non-empty playlist folder is
                    // put in front of the URI; for example, folder "sounds" and URI "a.mp3" open
                    // "sounds/a.mp3".
                    if (item.isAsset()) {
                    
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoLoader = task;
                        
                        try {
                            
                            //Executed asynchronously, so show dialog saying we are working on it.
                            String path = item.uri;
                            
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                            
                        } catch (IOException e) {
                            // When the asset cannot be opened, the info dialog still opens,
                            // showing only the item's title and description.
                            e.printStackTrace();
                            
                            trackInfoLoader = null;
                            pendingItem = null;
                            
                            //Populate the track info dialog with what we have instead
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        removeDialog(3);
                                        pendingItem = null;
                                        trackInfoLoader = null;
                                        
                                        //Update the track's information.
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                    
                                        //Must set this flag before calling showDialog() because that's when 
                                        //the dialog's onPrepareDialog() method is called.
                                        showingTrackInfo = true;
                    
                                        //Show the track info dialog
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        
                    } else {

                        // Any other item is fetched by its URI.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                
            } else {
                
                //Tell the user what happened
                if (handler != null) {
                    // The progress dialog is removed on a later pass of the handler before the
                    // toast shows, so it does not stay on screen.
                    handler.post(new Runnable() {
    
                        @Override
                        public final void run() {
    
                            removeDialog(3);
                            Toast.makeText(Audio307590.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
	
	/**
	 * Request codes 1–3 are the pending permission types. A grant applies the sound to the stored
	 * row; an empty result array means the request was cancelled, and nothing is applied. The
	 * pending values are cleared for every request code, including ones passed to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
	    switch(requestCode) {
        case 1:
            
            //If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                
                applyAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            }
            
            break;
        case 2:
            
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                applyAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            }
            
            break;
        case 3:
            
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                
                applyAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
            
            break;
        default:
            
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
	    
	    pendingPermissionType = -1;
        pendingSoundType = -1;
	}
	
	/**
	 * When the activity comes back from being stopped, an expandable playlist is refreshed
	 * according to the manager's last status: EXPANDED expands again, SAVED reloads a copy no
	 * older than one day, and any other status does nothing.
	 */
	@Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();
            
            PlaylistStatus status = Audio307590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
	
	@Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
    protected void onResume() {

        super.onResume();
    }
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set just before the activity is destroyed for a configuration change, so onDestroy and
        // onUserLeaveHint keep playback running.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
	
	/**
	 * Saves the values that onCreate reads back, under the same keys. While the info dialog is
	 * open, the scroll offset is read live from its ScrollView, so reopening it returns to the
	 * same place.
	 */
	@Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // The key is written only for a non-null item; a missing key restores as null, which
        // onCreate treats as no fetch in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastFailedUrl);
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
        
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        //Save the status text so it can be restored if the activity is recreated.
        outState.putString("StatusText", statusTextValue);
    }
	
	/**
	 * Reads the player type preference and binds to SoundboardService unless a bind is already
	 * active or pending. Then the three receivers are registered, each only while its field is
	 * null; onStop unregisters them and clears the fields.
	 */
	@Override
    protected void onStart() {

        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        //Bind to the service (needed below when we call startService())
        if (!serviceBound && !serviceStarted) {
             
            // Set before bindService so a second onStart cannot bind again before the connection
            // callback arrives.
            serviceStarted = true;
            Intent intent = new Intent("com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, Audio307590.this, SoundboardService.class);
            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection then stores it and
            // reconciles playlists.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        //Register audio service receiver
        if (audioServiceReceiver == null) {
            // Playback state, position, track, now-playing text and error broadcasts from the
            // audio service; AudioServiceReceiver ignores them unless this playlist is playing.
            IntentFilter intentFilter = 
                    new IntentFilter("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED");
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
        
        //Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = 
                    new IntentFilter("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        //Register playlist expander receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = 
                    new IntentFilter("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, and
	 * cancels any cache refresh. It then unbinds from the audio service, unregisters the
	 * receivers, drops the cached view references and stops the spinner. The save comes first so
	 * the manager gets the playlist before the activity lets go of its state.
	 */
	@Override
    protected void onStop() {

        super.onStop();
        
        if (playlistExpandable) {
            if (!Audio307590_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarted) {

	        // Unbinding also happens when only a bind was requested, because serviceStarted is set
	        // as soon as bindService is called.
	        unbindService(audioConnection);
	        serviceBound = false;
	        serviceStarted = false;
        }
        
        //Unregister receivers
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
        
        // Cleared so the next lookup after a restart finds the current views rather than stale
        // ones.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshSpinner();
    }
	
	@Override
    protected void onToolbarSwatchReady(final int color, int hue) {
        
        //Remember the toolbar color
        if (color != -1) {
            
            toolbarColor = color;
        }
    }
	
	/**
	 * Called when the user leaves the screen, for example with the home button. Playback stops
	 * unless a configuration change is in progress.
	 */
	@Override
    protected void onUserLeaveHint() { 

        if (audioService != null && !configChanging) {

            if (audioService.isPlaying()) {

                //The user is leaving the activity, so stop the background audio.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio307590.this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }
	
	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
	}
	
	/**
	 * Receives the two result broadcasts of SetRingtoneService that onStart registers for.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String intentAction = intent.getAction();
			
			if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

			} else if ("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals(intentAction)) {
				
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. LOADED installs the cached playlist with the stored
	 * modes, syncs it with the service, rebinds the adapter and saves it. NOT_LOADED falls back to
	 * an expansion. EXPANDED installs and syncs like LOADED but does not save here, and stops the
	 * spinner. An ERROR carrying ERROR_EXPANDING only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			
			if ("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                
			    // Computed before the field is replaced, so it compares the service with the old
			    // list. A service with no playlist also counts as playing this one.
			    boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
			    
			    Playlist.RepeatMode repeatMode = loadRepeatMode();
			    Playlist.ShuffleMode playOrder = loadShuffleMode();
			    
                Playlist loadedPlaylist = Audio307590_PlaylistManager.getCachedPlaylist();
			    if (loadedPlaylist != null) {
    	            playlist = loadedPlaylist;
    	            
    	            // The stored repeat mode and the current shuffle mode override whatever the
    	            // loaded file contained.
    	            playlist.repeatMode = repeatMode;
    	            playlist.shuffleMode = playOrder;
				
                    // Save new playlist, which may be the same
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // The playlist is saved again after loading, so the file holds the list with
                    // the modes applied.
                    savePlaylist();
	            	
                    // Start the media player.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
			    }
			    
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
			    
                expandPlaylist();
                
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                
			    boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
			    
                Playlist.RepeatMode repeatMode = loadRepeatMode();
			    Playlist.ShuffleMode playOrder = loadShuffleMode();
			    
				// This local shadows the field; the field is written through
				// Audio307590.this.playlist.
				Playlist playlist;
				
				playlist = Audio307590_PlaylistManager.getCachedPlaylist();
				if (playlist != null) {
	            	Audio307590.this.playlist = playlist;
	            
		            Audio307590.this.playlist.repeatMode = repeatMode;
		            Audio307590.this.playlist.shuffleMode = playOrder;
                    
                    // Save new playlist, which may be the same
                    syncPlaylist(Audio307590.this.playlist);
                    refreshAdapter();
		
					// Start the media player.
		            if (isPlayingPlaylist) {
		            	audioService.setPlaylist(Audio307590.this.playlist);
	                	audioService.playerType = 1;
					}
				}
				
				// The spinner stops even when the manager's cache held no playlist.
				stopRefreshSpinner();
				
			} else if ("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
	            
	        } else if ("com.ellelor.mlbbnewheroringtones.Audio307590.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
	            
	            String statusString = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS");
	            if (statusString != null) {
	                
	                // valueOf throws IllegalArgumentException for a status string that is not a
	                // PlaylistStatus name.
	                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch(status) {
                    case ERROR_EXPANDING:
                        //Could not expand the playlist.
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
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
	 * Mirrors the audio service's broadcasts in the UI, but only while the service is playing this
	 * playlist. A state change redraws the list, a position change moves the seek bar and time
	 * label, and an error message replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			
			boolean result = isPlayingThisPlaylist();
			if (result) {
			    
			    if ("com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals(intentAction)) {
                    
			        intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.STATE");
			        intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				
    			} else if ("com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals(intentAction)) {
    				
					if (seekBar != null) {
                        // A missing position extra reads as 0, which shows as the start of the
                        // track.
                        final int seekPosition = intent.getIntExtra("com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    
				} else if ("com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    
                } else if ("com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals(intentAction)) {
                    
                    String error = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                    if (error != null) {

						// Going through setTrackTitle also records the message, so
						// onSaveInstanceState keeps it across recreation.
						setTrackTitle(error);
                    }
                }
			}
		}
	}
	
	/**
	 * Runs in the background over the playlist and reconciles each row's cache entry. A saved flag
	 * is cleared when storage is unavailable or the file is gone; queued items are downloaded when
	 * auto-download is on; stale PLAYING or STREAMING states are reset; and the current row takes
	 * the service's state. owner must be set before execute, because doInBackground reads it. The
	 * loop stops early when the task is cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask {

        Audio307590 owner;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            
            boolean cacheChanged = false;
            
            if (owner.playlist != null && owner.cacheService != null) {
                
                boolean keepFiles = CachePreferences.isStorageAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                
                if (owner.audioService != null) {
                    
                    boolean isCurrent;
                    
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    
                    AudioItem svcItem;
                    if (playingPlaylist) {
                        svcItem = owner.audioService.getCurrentItem();
                    } else {
                        // When the service is playing another playlist, the empty item serves as
                        // the comparison target for every row.
                        svcItem = AudioItem.empty();
                    }
                    
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            
                            String uri = item.uri;
                            
                            isCurrent = item.isSameAs(svcItem);
                            
                            if (owner.cacheService.containsItem(uri)) {
                                
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);
                                
                                if (cacheItem.saved) { //Item should be removed from cache
                                    
                                    // The saved flag is cleared when files may not be kept, when
                                    // the cache service has gone, when the URI is empty, or when
                                    // the cached file no longer exists at its path.
                                    if (!keepFiles || owner.cacheService == null 
                                            || uri == null || uri.length() == 0 || !new File(owner.cacheService.getFilePath(uri)).exists()) {
                                    
                                        owner.cacheService.setSaved(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                
                                final CacheItem.CacheState state = cacheItem.state;
                                
                                // Automatic downloads apply only to queued entries that are
                                // downloadable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    
                                    if (item.isDownloadable() && !item.type.isLiveStream()) { //Item can be added to cache
                                        
                                        owner.cacheService.downloadItem(item.uri, false, false);
                                    }
                                
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    
                                    // A row still marked as playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!playingPlaylist || !isCurrent) {
                                        
                                        //The item is marked as playing but isn't the current item, so reset it.
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            
                            // For the current row, the service's state decides the status: playing
                            // and streaming gives STREAMING, playing a local file gives PLAYING,
                            // and paused gives PAUSED. A stopped service leaves the entry
                            // unchanged.
                            if (playingPlaylist) {
                                
                                if (isCurrent) {

                                    if (owner.audioService.isPlaying()) {
                                        
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            cacheChanged = true;
                                        }
                                        
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    
                } else { //audioService == null
                                        
                    // With no audio service, only the saved flags are checked; playback states are
                    // left alone.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            
                            String uri = item.uri;
                            
                            if (owner.cacheService.containsItem(uri)) {
                                
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);
                                
                                if (cacheItem.saved) { //Item should be removed from cache
                                    
                                    if (!keepFiles || owner.cacheService == null 
                                            || uri == null || uri.length() == 0 || !new File(owner.cacheService.getFilePath(uri)).exists()) {
                                    
                                        owner.cacheService.setSaved(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // The flag is returned boxed, because the untyped AsyncTask passes results as Object.
            return new Boolean(cacheChanged);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            
            Boolean cacheChanged = (Boolean)result;
            
            // A cancelled task does not touch the list; otherwise the list is redrawn only when
            // some cache entry changed.
            if (!isCancelled()) {
                
                if (cacheChanged && owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
}
