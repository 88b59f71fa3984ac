/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and plays them through a
 * bound AudioService. It can also show track details, share a track, and set a track as ringtone,
 * notification or alarm sound through SetRingtoneService. The playlist is either built at once
 * from resource arrays or, when expandable, loaded and expanded by Audio307584_PlaylistManager,
 * whose broadcasts replace the shared playlist field. onStart binds the service and registers
 * three receivers, and onStop saves the list, unbinds and unregisters, so receivers and binding
 * live only between those calls. Ringtone actions carry their type and row through
 * pendingRequestType and pendingTrackIndex across the write-settings and storage-permission round
 * trips.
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

public class Audio307584 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener
	, AudioListAdapter.ContextMenuListener
{
	/**
	 * Reacts to playback broadcasts only while the service holds the same list as this screen, so
	 * events for another list never touch these rows or the seek bar. A state change redraws every
	 * row, a position change moves the seek bar and time label, and an error replaces the status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( isServicePlayingPlaylist() )
			{
				if ( "com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED".equals( action ) )
				{
					intent.getStringExtra( "com.ellelor.mlbbnewheroringtones.extra.STATE" );
					intent.getIntExtra( "com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 0 );

					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				// an event that reports the track time position
				else if ( "com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED".equals( action ) )
				{
					// Position updates are dropped while seekBar is null, which onStop sets, so
					// nothing is written to views of a stopped screen.
					if ( seekBar != null )
					{
						int seekPosition = intent.getIntExtra( "com.ellelor.mlbbnewheroringtones.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( seekPosition );
						setCurrentTime( TimeFormatter.format( seekPosition ) );
					}
				}
				else if ( "com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
				{
				}
				else if ( "com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED".equals( action ) )
				{
				}
				else if ( "com.ellelor.mlbbnewheroringtones.broadcast.ERROR".equals( action ) )
				{
					String msg = intent.getStringExtra( "com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE" );
					if ( msg != null )
						setStatusText( msg );
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions, and unregistered
	 * in onStop together with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces the playlist
	 * field, keeps the user's repeat and shuffle modes, is pushed to the service and shown. A
	 * failed load falls back to expanding from resources, and an expand error only stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced: it is true when the service has
				// no list yet or is already on this screen's list, so the service is handed the
				// new list only when that would not replace another list's playback.
				boolean autoSelect = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );

				// keep the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the swap because the loaded list carries the modes it was saved
				// with; repeat comes from preferences and shuffle from getShuffleMode, so the
				// user's latest choice wins.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = null;
				// The manager hands its result over through this static slot rather than through
				// the broadcast intent; savePlaylist and expandPlaylist fill the same slot before
				// they start the manager.
				loadedPlaylist = Audio307584_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					// restore the track Repeat and Shuffle states
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// keep the service in step with the new playlist
					syncPlaylistWithService( playlist );

					// show it
					refreshList();

					// A loaded list is saved straight back so the stored copy carries the restored
					// modes; the expand branch does not do this because expandPlaylist already
					// asks the manager to save after expanding.
					savePlaylist();

					if ( autoSelect )
					{
						// 1 is the player type this class uses every time it hands a list to the
						// service, matching the PLAYER_TYPE extra sent when binding in onStart.
						audioService.setPlaylist( playlist );
						audioService.playerType = 1;
					}
				}
			}
			else if ( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// start expanding
				expandPlaylist();
			}
			else if ( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean autoSelect = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );

				// keep the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = null;
				loadedPlaylist = Audio307584_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					// restore the track Repeat and Shuffle states
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// keep the service in step with the new playlist
					syncPlaylistWithService( playlist );

					// show it
					refreshList();

					if ( autoSelect )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 1;
					}
				}

				// Stopped whether or not a list came back, so the spinner started by
				// expandPlaylist never stays on after an expansion ends.
				stopRefreshAnimation();
			}
			else if ( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra holds an enum constant name; valueOf throws
				// IllegalArgumentException for any string that is not a PlaylistStatus name.
				String playlistStatusStr = intent.getStringExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS" );
				if ( playlistStatusStr != null )
				{
					// Only ERROR_EXPANDING has a reaction here: it ends the spinner, since no
					// PLAYLIST_EXPANDED broadcast will follow to stop it.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( playlistStatusStr );
					switch ( playlistStatus )
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-item flags with what the audio service is doing, off the
	 * main thread, and reports whether any row changed so onPostExecute can redraw. It reads
	 * playlist, cacheService and audioService through the activity field while running, so those
	 * can change mid-scan.
	 */
	final class RefreshCacheTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground dereferences it on its first line.
		 */
		Audio307584 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean listNeedsRefresh = false;
			// With no list or no cache service there is nothing to reconcile, and false means no
			// redraw.
			if ( activity.playlist == null || activity.cacheService == null )
			{
				return new Boolean( listNeedsRefresh );
			}

			boolean cacheEnabled = CachePreferences.isStorageAvailable();
			boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

			if ( activity.audioService != null )
			{
				// When this screen's list is not the one the service plays, currentItem is
				// AudioItem.empty(), and the status update below also requires listIsActive, so no
				// row of an inactive list is marked as playing.
				boolean listIsActive = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
				AudioItem currentItem = listIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// isCancelled is checked on every pass, so the cancel issued in onStop ends the
				// scan early instead of finishing all rows.
				for ( int i = 0; i < count && !isCancelled(); i++ )
				{
					AudioItem item = activity.playlist.getItem( i );
					if ( item == null )
					{
						continue;
					}
					String fromUri = item.uri;
					boolean isCurrentSong = item.isSameAs( currentItem );

					// handle cached items first, to update item status
					if ( activity.cacheService.containsItem( fromUri ) )
					{
						// A saved item counts as usable only when caching is enabled and its file
						// exists at the cache path; for example, with caching turned off every
						// saved item is reset to unsaved and the list is marked for redraw.
						CacheItem cacheItem = activity.cacheService.getItem( fromUri );

						// clear the saved flag when the cached file is no longer usable
						if ( cacheItem.saved && !( cacheEnabled && activity.isFileCached( fromUri ) ) )
						{
							activity.cacheService.setSaved( fromUri, false );
							listNeedsRefresh = true;
						}

						// Only queued items are restarted, and only remote, non-live ones, with
						// autoplay off.
						CacheItem.CacheState status = cacheItem.state;

						// with auto-download on, restart queued downloads
						if ( autoDownload && status == CacheItem.CacheState.QUEUED )
						{
							// download it - remote items only
							if ( item.isDownloadable() && !item.type.isLiveStream() )
							{
								activity.cacheService.downloadItem( item.uri, false, false );
							}
						}
						// only the current song may keep a playing or streaming status
						else if ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING )
						{
							// Any other item still marked PLAYING or STREAMING is reset to
							// STOPPED; for example, row 3 left as PLAYING after the service moved
							// on to row 4 of the same list.
							if ( !listIsActive || !isCurrentSong )
							{
								activity.cacheService.setStatus( fromUri, CacheItem.CacheState.STOPPED );
								listNeedsRefresh = true;
							}
						}
					}

					// The current row of the active list then takes its status from the service:
					// STREAMING or PLAYING while playing, PAUSED while paused. A stopped service
					// leaves whatever the earlier steps set.
					if ( listIsActive && isCurrentSong )
					{
						if ( activity.audioService.isPlaying() )
						{
							if ( activity.audioService.isStreaming() )
							{
								activity.cacheService.setStatus( fromUri, CacheItem.CacheState.STREAMING );
								listNeedsRefresh = true;
							}
							else
							{
								activity.cacheService.setStatus( fromUri, CacheItem.CacheState.PLAYING );
								listNeedsRefresh = true;
							}
						}
						else if ( activity.audioService.isPaused() )
						{
							activity.cacheService.setStatus( fromUri, CacheItem.CacheState.PAUSED );
							listNeedsRefresh = true;
						}
					}
				} // for each music item
			} // audioService != null
			else
			{
				// Without an audio service the play state cannot be judged, so only the saved-flag
				// check runs.
				int count = activity.playlist.size();
				for ( int i = 0; i < count && !isCancelled(); i++ )
				{
					AudioItem item = activity.playlist.getItem( i );
					if ( item == null )
					{
						continue;
					}
					String fromUri = item.uri;

					// clear the saved flag when the cached file is no longer usable
					if ( activity.cacheService.containsItem( fromUri ) )
					{
						CacheItem cacheItem = activity.cacheService.getItem( fromUri );
						if ( cacheItem.saved && !( cacheEnabled && activity.isFileCached( fromUri ) ) )
						{
							activity.cacheService.setSaved( fromUri, false );
							listNeedsRefresh = true;
						}
					}
				} // for each music item
			}

			// Returned boxed because the raw AsyncTask passes results to onPostExecute as Object.
			return new Boolean( listNeedsRefresh );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object value )
		{
			Boolean bool = (Boolean) value;
			boolean listNeedsRefresh = bool.booleanValue();
			// onPostExecute runs on the main thread, which is why the adapter is only touched here
			// and never in doInBackground.
			if ( !isCancelled() && listNeedsRefresh )
			{
				if ( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ids for showDialog: preparing the progress dialog is what starts a track-info lookup, and
	 * the info dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys under which onSaveInstanceState stores the pending lookup item, the last
	 * metadata error, the info dialog values and the status text; onCreate reads them back.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Request codes given to requestPermissions and matched in onRequestPermissionsResult;
	 * startSaveWithPermission also uses them to pick the RingtoneManager type.
	 */
	private final static int PERM_REQUEST_SET_RINGTONE = 1;
	private final static int PERM_REQUEST_SET_NOTIFICATION = 2;
	private final static int PERM_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private final static int REQUEST_CHANGE_WRITE_SETTINGS = 50;
	/**
	 * Keys for the refresh menu state: whether the spinner must start once the menu exists,
	 * whether the refresh item is shown, and whether the list is expandable.
	 */
	private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Holds a ringtone request across the settings and permission round trips; -1 in either field
	 * means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private static boolean enabledByDefault = true;
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Builds share text. It uses the title followed by whichever of album, artist and year exist,
	 * in parentheses, then the URI for remote items. With no title it uses the bare URI alone. For
	 * example, title Intro, album Live, artist Band and no year give "Intro (Live, Band)". A
	 * non-empty result is passed through the listening_to string; an empty one is returned as "".
	 */
	private String describeItem( AudioItem item )
	{
		String val = "";
		if ( item != null )
		{
			val = item.title;
			if ( !( val != null && val.length() > 0 ) )
			{
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
					val = item.uri;
				else
					val = "";
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );
				if ( hasAlbum || hasArtist || hasYear )
				{
					val += " (";
					if ( hasAlbum )
					{
						val += album;
						if ( hasArtist )
							val += ( ", " + artist );
						if ( hasYear )
							val += ( ", " + year );
					}
					else if ( hasArtist )
					{
						val += artist;
						if ( hasYear )
							val += ( ", " + year );
					}
					else if ( hasYear )
						val += year;
					val += ")";
				}
				if ( item.isRemote() )
				{
					if ( val.length() > 0 )
						val += " ";
					val += item.uri;
				}
			}
		}
		return val.length() > 0 ? getString( R.string.listening_to, val ) : "";
	}

	/**
	 * Records the request first so the permission callbacks can complete it later. With storage
	 * permission already granted it runs setTrackAs at once and clears the pending fields.
	 * Otherwise it asks the system, showing an explanation dialog first when the platform says one
	 * is due, and the answer arrives in onRequestPermissionsResult with the request type as
	 * request code.
	 */
	private void startSaveWithPermission( int requestType, int index )
	{
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingRequestType equals requestType here, since it was set at
								// the top of the method.
								ActivityCompat.requestPermissions( Audio307584.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType );
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining, or any other button, drops the pending request
								// without asking the system.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				} );
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType );
			}
		}
		else
		{
			// The request code doubles as the action selector; an unknown code sets nothing but
			// still clears the pending fields below.
			switch ( requestType )
			{
				case PERM_REQUEST_SET_RINGTONE:
				{
					setTrackAs( index, RingtoneManager.TYPE_RINGTONE );
					break;
				}
				case PERM_REQUEST_SET_NOTIFICATION:
				{
					setTrackAs( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				}
				case PERM_REQUEST_SET_ALARM:
				{
					setTrackAs( index, RingtoneManager.TYPE_ALARM );
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio307584_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// data objects
	private Playlist playlist;
	/**
	 * -1 marks the theme color as not yet read; onCreate fills it, and it feeds the app-name
	 * fallback of the share text.
	 */
	int themeColor = -1;

	// UI objects
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView currentTimeView;
	private String statusText;
	private SeekBar seekBar;
	private int toolbarColor;
	private TextView trackTitleView;

	// UI states
	boolean showingTrackInfo;
	/**
	 * track info -- container
	 */
	private View trackInfoView;

	/**
	 * track info -- values
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the info dialog, filled by the lookup callbacks and saved across recreation so
	 * a reopened dialog shows the same values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is set by the context menu and cleared when the
	 * lookup finishes or is cancelled, and a value restored in onCreate forces an immediate
	 * playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, cancelled by onDestroy and by cancelling the progress dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewError compares a live stream's URI with this value to decide whether its metadata is
	 * fetched again; the metadata callback writes it for codes -3 and -1.
	 */
	volatile String lastErrorHtml;

	/**
	 * Display rotation seen at creation; onPause stops playback only when the rotation is
	 * unchanged, so turning the device alone does not stop the sound.
	 */
	private int lastRotation = -1;

	// flags
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cleared in onCreate; while true, refreshList or the service connection plays track 0 and
	 * then clears it.
	 */
	private boolean pendingAutoPlay;
	private int sentinelFlagA = -536870913;
	private int sentinelFlagB = -536870913;
	/**
	 * serviceBound tracks a live connection and serviceStartRequested a bind already asked for, so
	 * onStart never binds twice while the first bind is still connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Set when the activity is retained for a configuration change and cleared at the end of
	 * onPause, so onUserLeaveHint and onDestroy keep playback going through the change.
	 */
	private boolean isConfigChanging;
	/**
	 * Decide which context-menu entries are added and which selections are carried out.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every tick of blinkTicker.
	 */
	private boolean titleBlinkVisible = false;
	private boolean playlistIsExpandable;
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts it then.
	 */
	private boolean refreshProgressPending;

	// menu items
	private MenuItem refreshMenuItem;

	// message handling
	private final Handler handler = new Handler();
	/**
	 * One Toast is kept and reused, so quick repeat-mode taps replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	// background services
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Filled by cacheConnection; while cacheService is null, download and delete requests are sent
	 * to AudioCacheService as intents instead.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private CacheLoader cacheTask;
	private RefreshCacheTask cacheSyncTask;

	// toggles the visibility of the current time view
	private BlinkTimer blinkTicker = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				// Shows the label when the flag is set and then flips it, so alternate ticks show
				// and hide the time.
				if ( titleBlinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	} );

	/**
	 * Sets up the list, restores dialog and refresh state, then chooses how to get the playlist.
	 * If the manager is already loading, its broadcast will deliver the list. If the list is
	 * expandable, a load is requested. Otherwise the list is built from resource arrays at once
	 * and shown. The rotation read at the end is the baseline onPause compares against.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Audio307584_activity_title );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( themeColor == -1 )
			themeColor = ResourceHelper.getThemeColor( this );

		boolean needUpdate = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO );
			lastErrorHtml = savedInstanceState.getString( KEY_LAST_BAD_7_HTML );

			pendingItem = (AudioItem) savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
			// A lookup still in progress when the activity was recreated makes the playlist load
			// below accept no cached age.
			needUpdate = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0 );

			statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
			// The restored status text is pushed straight to the title view.
			if ( statusText != null )
				setStatusText( statusText );

			refreshProgressPending = savedInstanceState.getBoolean( KEY_START_PROGRESS_WHEN_ACTION_READY );
			needRefreshAction = savedInstanceState.getBoolean( KEY_NEED_REFRESH_ACTION );
			playlistIsExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_IS_EXPANDABLE );
		}

		pendingAutoPlay = false;
		// While the manager is still working for an earlier instance, the restored flags stand and
		// its broadcast will deliver the list.
		if ( !Audio307584_PlaylistManager.isLoading( this ) )
		{
			playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio307584_track_types, R.array.Audio307584_track_files );
			if ( playlistIsExpandable )
			{
				needRefreshAction = true;

				// maxAge is 0 while the info dialog or a lookup was active, otherwise
				// 24*60*60*1000 = 86,400,000 ms, one day; it is sent as the maximum age the
				// manager may accept for the saved file.
				long maxAge = showingTrackInfo || needUpdate ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist( maxAge );
			}
			else
			{
				// The fixed list gets the same name that expandPlaylist uses, plus the current
				// repeat and shuffle modes, and is shown immediately with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.playlistId = "Audio307584/playlist_790458_617121_307584";
				Playlist.PlaylistExpander loaded = builder.addTracks( this, R.array.Audio307584_track_files, R.array.Audio307584_track_titles, R.array.Audio307584_track_descriptions, R.array.Audio307584_track_types );
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; after recreation the restored values are
			// kept.
			if ( savedInstanceState == null )
			{
				playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio307584_track_types, R.array.Audio307584_track_files );
				needRefreshAction = playlistIsExpandable;
			}

			// Shows the spinner again for an expansion still running; if the menu is not built
			// yet, startRefreshAnimation only sets the pending flag.
			if ( Audio307584_PlaylistManager.isExpanding( this ) )
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.attach( this, contentAdLayout );

		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The platform calls this only when the activity is recreated for a configuration change,
		// so the flag keeps onUserLeaveHint and onDestroy from stopping playback.
		isConfigChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stops playback when the user leaves through Home or for another app, by sending the stop
	 * action to the service class rather than calling it directly.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if ( audioService != null )
		{
			if ( !isConfigChanging && audioService.isPlaying() )
			{
				Intent _intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( _intent );
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady( int primaryColor, int primaryColorDark )
	{
		if ( primaryColor != -1 )
			toolbarColor = primaryColor;
	}

	/**
	 * Stops playback on pause unless the display rotated, and always saves the scroll position and
	 * clears isConfigChanging. For example, rotation 0 at creation and 1 now skips the stop, while
	 * leaving with rotation still 0 stops it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if ( audioService != null )
		{
			if ( audioService.isPlaying() )
			{
				Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
				if ( display != null )
				{
					int rotation = display.getRotation();
					if ( lastRotation == rotation )
					{
						Intent _intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( _intent );
					}
				}
			}
		}

		saveListIndex();

		isConfigChanging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Stops playback for a real finish, cancels any lookup and drops the service reference;
		// the unbind already happened in onStop.
		super.onDestroy();

		if ( audioService != null )
		{
			if ( !isConfigChanging && audioService.isPlaying() )
			{
				Intent _intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( _intent );
			}
		}

		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate reads 0.
		super.onSaveInstanceState( outState );

		if ( pendingItem != null )
			outState.putParcelable( KEY_GETTING_TRACK_INFO, pendingItem );

		outState.putString( KEY_LAST_BAD_7_HTML, lastErrorHtml );
		outState.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			final View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
			}
		}

		outState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );

		outState.putBoolean( KEY_START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending );
		outState.putBoolean( KEY_NEED_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable );
		outState.putString( KEY_STATUS_TEXT, statusText );
	}

	/**
	 * Binds to SoundboardService and registers the three receivers. The null and flag checks keep
	 * a repeated onStart from binding or registering twice, and onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// BIND_AUTO_CREATE creates the service if needed; audioConnection then sets serviceBound
		// and takes the service reference.
		if ( !serviceBound && !serviceStartRequested )
		{
			serviceStartRequested = true;
			Intent _audioIntent = new Intent( "com.ellelor.mlbbnewheroringtones.soundboard.action.START", null, this, SoundboardService.class );
			_audioIntent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1 );
			bindService( _audioIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if ( audioReceiver == null )
		{
			IntentFilter _filters = new IntentFilter( "com.ellelor.mlbbnewheroringtones.broadcast.STATE_CHANGED" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.broadcast.POSITION_CHANGED" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.broadcast.TRACK_CHANGED" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.broadcast.ERROR" );
			_filters.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				registerReceiver( audioReceiver, _filters );
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter _filters = new IntentFilter( "com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR" );
			_filters.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				registerReceiver( ringtoneReceiver, _filters );
		}

		if ( playlistReceiver == null )
		{
			IntentFilter _filters = new IntentFilter( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			_filters.addAction( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.broadcast.ERROR" );
			_filters.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				registerReceiver( playlistReceiver, _filters );
		}
	}

	/**
	 * Keeps the refresh item only when needRefreshAction is set and remembers it in
	 * refreshMenuItem, so a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater _mi = getMenuInflater();
		_mi.inflate( R.menu.soundboard_list_options_menu, menu );

		if ( showShareAction )
		{
			MenuItem sr = menu.findItem( R.id.share );
			if ( sr != null )
			{
				sr.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( sr != null )
				{
					sr.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					int ic = R.drawable.ic_share_black_24dp;
					sr.setIcon( ic );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );

			if ( refreshProgressPending )
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( _mi, menu, false );
	}

	/**
	 * Checks the repeat submenu entry matching the stored mode; OFF and any other value leave
	 * repeat_mode_off checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		final MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu sm = repeatItem.getSubMenu();
			if ( sm != null )
			{
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem defaultItem = sm.findItem( repeatId );
				if ( defaultItem != null )
					defaultItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * A repeat choice counts as handled only when a playlist exists; unhandled ids go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		final int id = item.getItemId();
		switch ( id )
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// The scroll position is saved before the list is replaced, so refreshList can
				// scroll back to it.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent _intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( _intent );
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.share:
			{
				String itemText = "";
				// Share text comes from the service's now-playing text while it is active,
				// skipping the no_track placeholder, plus the URI of a remote item; otherwise from
				// the selected list item.
				if ( audioService != null && audioService.isActive() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
						itemText = getString( R.string.listening_to, trackTitle );
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null )
					{
						if ( currentItem.isRemote() )
						{
							if ( itemText.length() > 0 )
								itemText += " ";
							itemText += currentItem.uri;
						}
					}
				}
				else if ( playlist != null )
				{
					if ( playlist.getCurrentIndex() != -1 )
					{
						itemText = describeItem( playlist.getCurrentItem() );
					}
				}

				// Last resort when neither source gave text: the app name wrapped in listening_to.
				if ( itemText.length() == 0 )
				{
					itemText = getString( R.string.listening_to, ResourceHelper.getAppName( this, themeColor ) );
				}

				Intent share = new Intent( Intent.ACTION_SEND );
				share.setType( "text/plain" );
				share.putExtra( Intent.EXTRA_TEXT, itemText );
				startActivity( share );
				handled = true;
				break;
			}
		}

		if ( handled )
			return true;
		else
			return super.onOptionsItemSelected( item );
	}

	/**
	 * Coming back from a stopped state refreshes an expandable list.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistIsExpandable )
		{
			AdManager.refresh();

			// EXPANDED means a fresh expansion and SAVED means a load accepting a saved file up to
			// a day old; any other status leaves the list as it is.
			PlaylistStatus status = Audio307584_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				// start expanding
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist( maxAge );
			}
		}
	}

	/**
	 * Saves an expandable list, then undoes onStart: it cancels the cache sync, unbinds,
	 * unregisters the receivers and drops view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while a save is already running, so two saves never overlap.
		if ( playlistIsExpandable && !Audio307584_PlaylistManager.isSaving( this ) )
		{
			savePlaylist();
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if ( serviceBound || serviceStartRequested )
		{
			unbindService( audioConnection );
			serviceBound = false;
			// Cleared together with serviceBound so the next onStart binds again.
			serviceStartRequested = false;
		}

		if ( audioReceiver != null )
		{
			unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// setStatusText finds the title view again on its next call.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Builds the two managed dialogs; their content is filled in onPrepareDialog each time
	 * showDialog is called.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from( this );
				// Kept in a field because onPrepareDialog fills its text views and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = factory.inflate( R.layout.audio_track_info, null );

				dialog = new android.support.v7.app.AlertDialog.Builder( this )
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView( trackInfoView )
					.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int whichButton )
						{
							// Both ways of closing clear the flag, so the dialog is not reopened
							// after recreation.
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog( this );
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog cancels the lookup, and removeDialog
						// discards the dialog so the next request builds a new one.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingItem = null;

							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				} );
				dialog = pd;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog( id );
				break;
			}
		}
		return dialog;
	}

	/**
	 * For the info dialog, the artist, album, year, stream and description sections each show
	 * their heading, divider and text only when their value is non-empty. For the progress dialog,
	 * preparing starts the lookup: asset files, remote files and live streams each use a different
	 * task, and every path ends by showing the info dialog or a toast.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				// A showDialog call after the info was dismissed leaves the views untouched.
				if ( !showingTrackInfo || trackInfoView == null )
					break;

				TextView tv = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( tv != null )
				{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						tv.setText( trackInfoTitle );
					else
						tv.setText( getString( R.string.track_has_no_title ) );
				}

				final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				final View artistLine = trackInfoView.findViewById( R.id.artist_line );
				tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( tv != null )
					{
						tv.setText( trackInfoArtist );
						tv.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( tv != null )
						tv.setVisibility( View.GONE );
				}

				final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				final View albumLine = trackInfoView.findViewById( R.id.album_line );
				tv = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( tv != null )
					{
						tv.setText( trackInfoAlbum );
						tv.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( tv != null )
						tv.setVisibility( View.GONE );
				}

				final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				final View yearLine = trackInfoView.findViewById( R.id.year_line );
				tv = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( tv != null )
					{
						tv.setText( trackInfoYear );
						tv.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( tv != null )
						tv.setVisibility( View.GONE );
				}

				final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( tv != null )
					{
						tv.setText( trackInfoShoutcast );
						tv.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( tv != null )
						tv.setVisibility( View.GONE );
				}

				final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				tv = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( tv != null )
					{
						tv.setText( trackInfoDescription );
						tv.setVisibility( View.VISIBLE );

						// The scroll is posted so it runs after the new text is laid out;
						// ScrollView limits scrollTo to the current content height, so an earlier
						// call could stop short of the saved position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							Runnable scroller = new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							};

							// restore the saved scroll position
							scrollView.post( scroller );
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( tv != null )
						tv.setVisibility( View.GONE );
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Without a pending item, for example after a lookup already finished, the
				// progress dialog is dismissed with an error toast.
				if ( pendingItem != null )
				{
					final AudioItem item = pendingItem;
					// Non-live items read tags from the audio file itself; live streams query
					// stream metadata instead.
					if ( !item.type.isLiveStream() )
					{
						pendingItem = item;
						// Runs when the tags have been read. Missing details show as empty fields,
						// and it dismisses the progress dialog before opening the info dialog.
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public final void onTrackInfo( TrackInfo details )
							{
								removeDialog( DIALOG_GETTING_TRACK_INFO );
								pendingItem = null;
								trackInfoTitle = item.title;
								if ( details != null )
								{
									trackInfoArtist = details.artist;
									trackInfoAlbum = details.album;
									trackInfoYear = details.year;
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
								showDialog( DIALOG_TRACK_INFO );
							}
						};
						if ( item.isAsset() )
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask( callback );
							trackInfoTask = task;
							try
							{
								String utf8FileName = item.uri;
								// Asset paths are the item URI under the playlist folder; for
								// example, folder sounds and URI a.mp3 give sounds/a.mp3, and a
								// null or empty folder uses the URI alone.
								String directory = playlist != null ? playlist.folder : null;
								String path;
								if ( directory == null || "".equals( directory ) )
									path = utf8FileName;
								else
									path = directory + "/" + utf8FileName;
								// openFd throws an IOException for a missing asset and also for an
								// asset stored compressed, and both cases end in the catch.
								AssetFileDescriptor afd = getAssets().openFd( path );
								//noinspection unchecked
								task.execute( new AssetFileDescriptor[]{ afd } );
							}
							catch ( IOException e )
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								// The fallback is posted, so removeDialog and showDialog run after
								// onPrepareDialog returns rather than inside it; it shows the
								// title and description with empty tag fields.
								if ( handler != null )
									handler.post( new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog( DIALOG_GETTING_TRACK_INFO );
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
											showDialog( DIALOG_TRACK_INFO );
										}
									} );
								return;
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask( callback );
							trackInfoTask = task;
							//noinspection unchecked
							task.execute( new String[]{ item.uri } );
						}
					}
					else
					{
						// The stream is queried only when its URI differs from lastErrorHtml;
						// otherwise the dialog opens at once with empty metadata.
						if ( isNewError( item.uri ) )
						{
							pendingItem = item;
							MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback()
							{
								@Override
								public final void onMetadataLoaded( final StreamMetadata metadata )
								{
									showTrackInfoDialog( item, metadata );
								}

								@Override
								public final void onMetadataError( String errorHtml, int code )
								{
									// Only codes -3 and -1 store the error text; other codes leave
									// lastErrorHtml unchanged.
									switch ( code )
									{
										case -3:
										case -1:
										{
											lastErrorHtml = errorHtml;
											break;
										}
										default:
											break;
									}
								}
							};
							MetadataFetchTask task = new MetadataFetchTask( callback );
							trackInfoTask = task;
							//noinspection unchecked
							task.execute( new String[]{ item.uri } );
						}
						else
						{
							showTrackInfoDialog( item, StreamMetadata.empty() );
						}
					}
				}
				else if ( handler != null )
				{
					// Posted, so the dialog is removed after the current prepare call has
					// finished.
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( DIALOG_GETTING_TRACK_INFO );
							Toast.makeText( Audio307584.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
						}
					} );
				}
				break;
			}
		}
	}

	/**
	 * Play hands this list to the service and starts the selected row, or index 0 with no list.
	 * Prev and next go through the service only when it holds this list; otherwise they move the
	 * local selection and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			int id = v.getId();
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					// The list is set on the bound service before the play intent is sent, so the
					// index in the intent refers to this list.
					audioService.setPlaylist( playlist );
					audioService.playerType = 1;
					Intent _intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					_intent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					_intent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.PLAYER_TYPE", 1 );
					startService( _intent );
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent _intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( _intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent _intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( _intent );
				}
			}
			else if ( id == R.id.prev )
			{
				// A service on another list keeps its own track; only the local selection moves in
				// that case.
				if ( isServicePlayingPlaylist() )
				{
					Intent _intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( _intent );
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else if ( id == R.id.next )
			{
				if ( isServicePlayingPlaylist() )
				{
					Intent _intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( _intent );
				}
				else if ( playlist != null )
				{
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else if ( id == R.id.indicator_shuffle )
			{
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
					getString( R.string.audio_shuffle_is_on );
				}
				else
				{
					Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
					getString( R.string.audio_shuffle_is_off );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
					{
						// repeat current song
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					}
					case ONE_TRACK:
					{
						// repeat all songs
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					}
					case ALL_TRACKS:
					{
						// repeat off
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick( int index )
	{
		if ( index < 0 )
			return;
		playTrack( index );

		getEventName();
		getActivityTitleForAnalytics();
	}

	// implements ContextMenuListener
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int index )
	{
		// Each entry carries its action in the group id and the track row in the item id, and
		// onContextItemSelected decodes both; for example, the ringtone entry for row 5 is group
		// 1, id 5.
		if ( playlist != null && playlist.isValidIndex( index ) )
		{
			AudioItem item = playlist.getItem( index );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			// The ringtone entry is offered only on devices with a phone radio.
			if ( showRingtoneOption && hasTelephony() )
				menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
			if ( showNotificationOption )
				menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
			if ( showAlarmOption )
				menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
			if ( showShareOption )
				menu.add( 4, index, 0, R.string.audio_context_menu_share );
			menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
		}
	}

	/**
	 * Reads the action from the group id and the row from the item id. Ringtone-type actions need
	 * both write-settings access and storage permission, asked in that order. Pause, stop and
	 * restart act only on the service's current row of this same list.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int index = item.getItemId();
		boolean handled;
		// An item id of -1 carries no row, so the superclass handles it.
		if ( index != -1 )
		{
			int type = item.getGroupId();
			switch ( type )
			{
				case 1: // ringtone
				{
					if ( showRingtoneOption )
					{
						// Without write-settings access the request detours through the system
						// settings screen and resumes in onActivityResult.
						if ( canWriteSettings() )
							startSaveWithPermission( PERM_REQUEST_SET_RINGTONE, index );
						else
							requestWriteSettings( PERM_REQUEST_SET_RINGTONE, index );
					}
					break;
				}
				case 2: // notification sound
				{
					if ( showNotificationOption )
					{
						if ( canWriteSettings() )
							startSaveWithPermission( PERM_REQUEST_SET_NOTIFICATION, index );
						else
							requestWriteSettings( PERM_REQUEST_SET_NOTIFICATION, index );
					}
					break;
				}
				case 3: // alarm sound
				{
					if ( showAlarmOption )
					{
						if ( canWriteSettings() )
							startSaveWithPermission( PERM_REQUEST_SET_ALARM, index );
						else
							requestWriteSettings( PERM_REQUEST_SET_ALARM, index );
					}
					break;
				}
				case 4: // share
				{
					if ( showShareOption )
					{
						Intent share = null;
						if ( playlist != null )
						{
							AudioItem _item = playlist.getItem( index );
							if ( _item != null )
							{
								String itemText = describeItem( _item );

								if ( itemText.length() == 0 )
									itemText = getString( R.string.listening_to, ResourceHelper.getAppName( this, themeColor ) );

								share = new Intent( Intent.ACTION_SEND );
								share.setType( "text/plain" );
								share.putExtra( Intent.EXTRA_TEXT, itemText );
							}
							else
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
						else
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

						if ( share != null )
							startActivity( share );
					}
					break;
				}
				case 6: // get track info
				{
					if ( playlist != null )
					{
						AudioItem _item = playlist.getItem( index );
						if ( _item != null )
						{
							_item.type.isLiveStream();
							pendingItem = _item;
							showDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
					break;
				}
				case 11: // download and play
				{
					if ( playlist != null )
					{
						AudioItem _item = playlist.getItem( index );
						if ( _item != null && _item.isDownloadable() && !_item.type.isLiveStream() )
						{
							if ( cacheService != null )
							{
								cacheService.downloadItem( _item.uri, false, true );
							}
							else
							{
								Intent _intent;
								_intent = new Intent( "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								_intent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.FROM_URI", _item.uri );
								_intent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", true );
								startService( _intent );
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: // download
				{
					if ( playlist != null )
					{
						AudioItem _item = playlist.getItem( index );
						if ( _item != null && _item.isDownloadable() && !_item.type.isLiveStream() )
						{
							if ( cacheService != null )
							{
								cacheService.downloadItem( _item.uri, false, false );
							}
							else
							{
								Intent _intent;
								_intent = new Intent( "com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								_intent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.FROM_URI", _item.uri );
								_intent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false );
								startService( _intent );
							}
						}
					}
					break;
				}
				case 13: // cancel download
				{
					if ( playlist != null && cacheService != null )
					{
						AudioItem _item = playlist.getItem( index );
						if ( _item != null )
							cacheService.cancelDownload( _item.uri );
					}
					break;
				}
				case 14: // play
				case 15:
				{
					playTrack( index );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: // pause
				{
					// Pause acts only when the row is the service's current track in this same
					// list; autoplay is turned off first.
					if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.playerType = 1;
						audioService.setAutoPlay( false );

						Intent _intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( _intent );
					}
					break;
				}
				case 17: // stop
				{
					if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.playerType = 1;
						audioService.setAutoPlay( false );

						Intent _intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( _intent );
					}
					break;
				}
				case 18: // restart download
				{
					if ( audioService != null && playlist != null )
					{
						boolean cacheChanged;
						// For the playing row, playback is stopped before its download progress is
						// reset to 0, as the existing comment says; other rows only get the
						// progress reset, and only with a cache service.
						if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
						{
							// stop the current file so it can be restarted
							audioService.playerType = 1;
							audioService.setAutoPlay( false );
							audioService.resetPosition();

							if ( cacheService != null )
								cacheService.setProgress( playlist.getUri( index ), 0 );
							cacheChanged = true;
						}
						else if ( cacheService != null )
						{
							cacheService.setProgress( playlist.getUri( index ), 0 );
							cacheChanged = true;
						}
						else
							cacheChanged = false;

						if ( cacheChanged )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: // delete from cache
				{
					if ( playlist != null )
					{
						AudioItem _item = playlist.getItem( index );
						if ( _item != null )
						{
							if ( cacheService != null )
							{
								cacheService.deleteItem( _item.uri );
							}
							else
							{
								Intent _intent;
								_intent = new Intent( "com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								_intent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.FROM_URI", _item.uri );
								startService( _intent );
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected( item );
				}
			}
			handled = true;
		}
		else
			handled = super.onContextItemSelected( item );
		return handled;
	}

	/**
	 * Returning from the write-settings screen resumes the pending request only if access was
	 * actually granted there; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		switch ( requestCode )
		{
			case REQUEST_CHANGE_WRITE_SETTINGS:
			{
				if ( canWriteSettings() )
				{
					// Both pending fields must be set; a request dropped meanwhile is not resumed.
					if ( pendingRequestType != -1 && pendingTrackIndex != -1 )
						startSaveWithPermission( pendingRequestType, pendingTrackIndex );
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult( requestCode, resultCode, intent );
	}

	/**
	 * Finishes a storage-permission request with the saved row and the type picked by the request
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case PERM_REQUEST_SET_RINGTONE:
			{
				// An empty grantResults means the request was interrupted and counts as a denial.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case PERM_REQUEST_SET_NOTIFICATION:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case PERM_REQUEST_SET_ALARM:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
		}
		// Cleared on every path, including unrelated request codes passed to the superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void startRefreshAnimation()
	{
		// the menu item may not exist yet; onCreateOptionsMenu starts the
		// animation when it is still pending
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
			refreshProgressPending = false;
		}
		else
			refreshProgressPending = true;
	}

	/**
	 * Always clears the pending flag, so a menu built later does not start a spinner that was
	 * already stopped.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View) null );
		}
		refreshProgressPending = false;
	}

	/**
	 * On connect, adopts the service's list when it is a non-empty list isSamePlaylist accepts, so
	 * the screen shows the service's current track; otherwise hands this screen's list to the
	 * service. While playlist is still null nothing happens here, and PlaylistManagerReceiver
	 * syncs the list later.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder is cast to ServiceBinder and its serviceRef read, so the service must run
			// in this process.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			serviceBound = true;

			if ( playlist != null && audioService != null )
			{
				Playlist latestPlaylist = audioService.getPlaylist();
				if ( latestPlaylist != null && latestPlaylist.size() != 0 )
				{
					if ( playlist.isSameAs( latestPlaylist ) )
					{
						playlist = latestPlaylist;

						audioService.playerType = 1;
						audioService.setAutoPlay( false );

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( latestPlaylist );
						}
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 1;
					audioService.setAutoPlay( false );
				}

				if ( pendingAutoPlay )
				{
					playTrack( 0 );
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			// Only the flag is reset; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheBound = true;

			// Every connect switches the cache service to this screen's own cache file.
			String cacheName = "Audio307584_cache.dat";
			cacheService.switchCache( cacheName );
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Yields "soundboard_event".
	 */
	private static String getEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Needs mounted external storage, a valid row and a non-live item, and a phone radio for
	 * ringtones; then SetRingtoneService does the work with the item, folder and type. Each failed
	 * check shows its own toast.
	 */
	private void setTrackAs( int index, int ringtoneType )
	{
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			AudioItem item;
			if ( playlist != null )
			{
				if ( playlist.isValidIndex( index ) )
					item = playlist.getItem( index );
				else
					item = null;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
					}
					else if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
					{
						Intent _intent = new Intent( this, SetRingtoneService.class );
						_intent.putExtra( "com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item );
						_intent.putExtra( "com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						_intent.putExtra( "com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( _intent );
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
	}

	/**
	 * Selects the row in the list, then reads the item back from the adapter; with no adapter yet
	 * nothing plays. The intent carries only the row, since the list is set on the service just
	 * before.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( index );
		AudioItem item;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ( adapter != null )
			item = (AudioItem) adapter.getItem( index );
		else
			item = null;
		if ( item != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 1;
				audioService.setAutoPlay( false );

				Intent _intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				_intent.putExtra( "com.ellelor.mlbbnewheroringtones.extra.TRACK_INDEX", index );
				startService( _intent );

				// reset the UI
				trackTitleView = null;

				// With no live connection, binds again using the play intent.
				if ( !serviceBound )
				{
					serviceStartRequested = true;
					bindService( _intent, audioConnection, Context.BIND_AUTO_CREATE );
				}
			}
		}
	}

	/**
	 * Any other type throws IllegalArgumentException; the callers here pass only the three
	 * RingtoneManager types.
	 */
	private String getTypeName( int ringtoneType )
	{
		String nameVal;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameVal = getString( R.string.ringtone );
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameVal = getString( R.string.notification_sound );
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nameVal = getString( R.string.alarm_sound );
				break;
			}
			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			}
		}
		return nameVal;
	}

	/**
	 * The list travels to the manager through its static slot, not the intent; the intent carries
	 * only the target file name.
	 */
	private void savePlaylist()
	{
		Intent _intentService = new Intent( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.action.SAVE", null, this, Audio307584_PlaylistManager.class );
		_intentService.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307584_playlist.json" );
		Audio307584_PlaylistManager.setCurrentPlaylist( playlist );
		startService( _intentService );
	}

	/**
	 * Puts a named list with the current modes and owner class in the static slot, and sends the
	 * four resource array ids with a save-after-expanding flag. The manager answers with
	 * PLAYLIST_EXPANDED or an error, and the spinner started here stops in the receiver either
	 * way.
	 */
	private void expandPlaylist()
	{
		Intent _intentService = new Intent( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307584_PlaylistManager.class );

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.playlistId = "Audio307584/playlist_790458_617121_307584";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist currentPlaylist = builder.build();

		Audio307584_PlaylistManager.setCurrentPlaylist( currentPlaylist );

		_intentService.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307584_track_files );
		_intentService.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307584_track_titles );
		_intentService.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307584_track_descriptions );
		_intentService.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307584_track_types );
		_intentService.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307584_playlist.json" );
		_intentService.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( _intentService );

		startRefreshAnimation();
	}

	/**
	 * Answered by PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent _intent = new Intent( "com.ellelor.mlbbnewheroringtones.Audio307584.PlaylistManager.action.LOAD", null, this, Audio307584_PlaylistManager.class );
		_intent.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME", "Audio307584_playlist.json" );
		_intent.putExtra( "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( _intent );
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, so the RecyclerView
	 * keeps one adapter. It then scrolls to the row saved by saveListIndex, 0 when none was saved.
	 */
	private void refreshList()
	{
		if ( recyclerView != null )
		{
			if ( recyclerView.getAdapter() == null )
			{
				RecyclerView.Adapter adapter = new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio307584 );
				recyclerView.setAdapter( adapter );
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist( playlist );
			}

			SharedPreferences settings = getPreferences( MODE_PRIVATE );
			if ( settings != null )
			{
				int index = settings.getInt( "listIndex", 0 );
				if ( layoutManager != null )
					layoutManager.scrollToPosition( index );
			}
			if ( pendingAutoPlay )
			{
				if ( playlist != null && audioService != null )
				{
					boolean activeList = playlist.isSameAs( audioService.getPlaylist() );
					// && binds tighter than ||, so track 0 plays when the service is stopped, or
					// when it is paused on a different list.
					if ( audioService.isStopped() || audioService.isPaused() && !activeList )
					{
						playTrack( 0 );
					}
					pendingAutoPlay = false;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the list, then stores its enum name under REPEAT_MODE
	 * for getRepeatMode. A null or empty okToast shows nothing, which keeps menu choices silent.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String okToast )
	{
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = getSharedPreferences( "com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE );
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		// commit above writes the preference synchronously before the toast is shown.
		if ( okToast != null )
		{
			if ( okToast.length() > 0 )
			{
				if ( toast == null )
				{
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}
				if ( toast != null )
				{
					toast.setText( okToast );
					toast.show();
				}
			}
		}
	}

	/**
	 * Preferences hold the enum name, and a missing value reads as OFF, so the fallback chain
	 * below runs only when settings is null. A stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences settings = getSharedPreferences( "com.ellelor.mlbbnewheroringtones.SoundBoardActivity", Context.MODE_PRIVATE );
		if ( settings != null )
		{
			String value = settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			repeat = Playlist.RepeatMode.valueOf( value );
		}

		if ( repeat == null )
		{
			if ( playlist != null )
				repeat = playlist.repeatMode;
			else if ( audioService != null )
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * Returns SEQUENTIAL, the value shuffle starts with.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

		if ( shuffle == null )
		{
			if ( playlist != null )
				shuffle = playlist.shuffleMode;
			else if ( audioService != null )
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Stores the first fully visible row in this activity's own preferences; NO_POSITION, for
	 * example with an empty list, is saved as 0.
	 */
	private void saveListIndex()
	{
		if ( layoutManager != null )
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == RecyclerView.NO_POSITION )
				index = 0;
			SharedPreferences settings = getPreferences( MODE_PRIVATE );
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", index );
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks the view up once and keeps it; with no time_current view in the layout, the text is
	 * ignored.
	 */
	private void setCurrentTime( String time )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( time );
		}
	}

	/**
	 * msg is stored first so it reaches onSaveInstanceState even when no title view exists.
	 */
	private void setStatusText( String msg )
	{
		statusText = msg;
		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( msg );
	}

	/**
	 * Polls the service once a second while it plays; each run schedules the next only while
	 * playing, so a pause or stop ends the loop.
	 */
	private Runnable _progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					// -1 means no position, shown as 0:00.
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}

					// still playing? update the progress again later
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( _progressUpdater, 1000L );
					}
				}
			}
		}
	};

	/**
	 * Clears the lookup state at once, then posts the dialog swap, so callers on any thread can
	 * use it and the dialogs change after the current call returns.
	 */
	private void showTrackInfoDialog( final AudioItem item, final StreamMetadata metadata )
	{
		trackInfoTask = null;
		pendingItem = null;
		if ( handler != null )
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_GETTING_TRACK_INFO );
					applyTrackInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewError( item.uri );
				}
			} );
	}

	/**
	 * Fills the dialog fields for a live stream. The title gets the current song after a blank
	 * line, and the stream figures become one block of lines: status, listeners, peak, maximum and
	 * bitrate. Tag fields are cleared and the description comes from the item.
	 */
	private void applyTrackInfo( AudioItem item, StreamMetadata metadata )
	{
		// TrackMetadata.empty() is compared by reference, so only that exact object or null counts
		// as no metadata.
		if ( metadata == null || metadata == StreamMetadata.empty() )
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String sep = System.getProperty( "line.separator" );
			StringBuilder b = new StringBuilder();
			// For example, title Radio and song Tune give Radio, an empty line, then Tune, because
			// the separator is added twice.
			if ( metadata.getSongTitle().length() > 0 )
				trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A non-zero status reads as online, 0 as offline.
			b.append( metadata.status != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) );
			b.append( sep );

			b.append( getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) );
			b.append( sep );
			b.append( getString( R.string.metadata_peak_listeners, metadata.peakListeners ) );
			b.append( sep );
			b.append( getString( R.string.metadata_max_listeners, metadata.maxListeners ) );
			b.append( sep );

			b.append( getString( R.string.metadata_bitrate, metadata.bitrate ) );

			trackInfoShoutcast = b.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null string that differs from lastErrorHtml; null never counts as new.
	 */
	private boolean isNewError( String lastError )
	{
		return lastError != null && !lastError.equals( lastErrorHtml );
	}

	/**
	 * @param uri
	 * 		an item URI
	 *
	 * @return true if the cached file for the given URI exists
	 */
	private boolean isFileCached( String uri )
	{
		// A null or empty URI, or no cache service, counts as not cached.
		if ( cacheService != null && uri != null && uri.length() > 0 )
		{
			String filePath = cacheService.getFilePath( uri );
			File cachedFile = new File( filePath );
			return cachedFile.exists();
		}
		else
			return false;
	}

	/**
	 * After confirmation, opens the system write-settings screen for this app. The result comes
	 * back in onActivityResult with REQUEST_CHANGE_WRITE_SETTINGS, where the saved type and row
	 * resume the request.
	 */
	private void requestWriteSettings( int requestType, int index )
	{
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.ellelor.mlbbnewheroringtones" ) );
						startActivityForResult( intent, REQUEST_CHANGE_WRITE_SETTINGS );
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener proceedHandler, DialogInterface.OnCancelListener cancelHandler )
	{
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( R.string.ok, proceedHandler ).setNegativeButton( R.string.cancel, proceedHandler ).setOnCancelListener( cancelHandler ).create().show();
	}

	/**
	 * True only when the service holds a list that isSamePlaylist accepts as this screen's list.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Before API 23 write-settings access was granted at install, so it counts as true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWrite = Settings.System.canWrite( this );
		else
			canWrite = true;
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Moves the service onto newList while keeping its place. When the service's list does not
	 * match this screen's list but isSamePlaylist accepts it, the current row is carried over; if
	 * that row no longer holds the playing item, the item is looked up again first by identity and
	 * then by URI.
	 */
	private void syncPlaylistWithService( Playlist newList )
	{
		if ( audioService != null && newList != null )
		{
			Playlist oldList = audioService.getPlaylist();
			if ( oldList != null )
			{
				Playlist.prepare();
				if ( !oldList.matches( (Object) playlist ) )
				{
					// A different list returns early and stays in the service, so another screen's
					// playback is not replaced.
					if ( !oldList.isSameAs( newList ) )
						return;

					// Starts from the service list's own index; -1 or a row of the new list
					// holding a different item triggers the search below.
					int listIndex = oldList.getCurrentIndex();

					// find the service's current item again in the new list
					if ( listIndex == -1 || !newList.isValidIndex( listIndex ) || !AudioItem.areSame( newList.getItem( listIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem item = audioService.getCurrentItem();
						if ( item != null )
						{
							listIndex = newList.indexOf( item );

							// fall back to a lookup by URI
							if ( listIndex == -1 )
								listIndex = newList.indexOfUri( item.uri );
						}
						else
							listIndex = -1;
					}

					// An index still -1 or out of range leaves newList's own current row
					// unchanged.
					if ( newList.isValidIndex( listIndex ) )
						newList.setCurrentIndex( listIndex );
				}
				// Copied whether or not the lists matched, so the new list carries the service's
				// playback info.
				newList.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist( newList );
			audioService.playerType = 1;
		}
	}
}
