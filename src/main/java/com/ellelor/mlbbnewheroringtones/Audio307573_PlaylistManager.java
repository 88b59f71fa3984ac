/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a broadcast. A LOAD reads a saved playlist, rejects it when it is older
 * than a maximum age, and on success keeps it in the static currentPlaylist. An EXPAND builds a
 * new playlist from currentPlaylist plus four string-array resources and can then save it, while a
 * SAVE writes currentPlaylist to a file. Progress and results are recorded as a PlaylistStatus,
 * both in the volatile status field and in private SharedPreferences, which the static isLoading,
 * isSaving and isExpanding helpers read from any context. A CANCEL is acted on in onStartCommand
 * instead of being queued, and it sets flags that the worker checks after a load or expansion
 * finishes.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio307573_PlaylistManager extends IntentService {
	
	/**
	 * Actions this service accepts. onHandleIntent runs LOAD, EXPAND and SAVE, while CANCEL takes
	 * effect in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.action.EXPAND";

	/**
	 * Keys read from incoming intents and written into outgoing broadcasts; EXTRA_FILENAME is used
	 * in both directions.
	 */
	private static final String EXTRA_FILENAME = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT. A load that ends without a playlist and
	 * without cancellation sends PLAYLIST_NOT_LOADED, and the other failures send BROADCAST_ERROR
	 * with the status name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preference file and key that hold the name of the last status written by saveStatus.
	 */
	private static final String PREFS_NAME = "com.ellelor.mlbbnewheroringtones.Audio307573.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getPlaylist and setPlaylist. EXPAND uses it as the template and SAVE uses it as the source.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread changes it
	 * through saveStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load, save or expansion. Volatile so that onStartCommand and onDestroy on
	 * the main thread see the instance the worker is using and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set by a CANCEL and never cleared, so every later load or expansion handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	public Audio307573_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio307573_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist( final Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. saveStatus only writes enum names, so
	 * valueOf finds a constant for any value written by this class.
	 */
	static PlaylistStatus loadStatus( final ContextWrapper context ) {
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( settings != null && settings.contains( PREF_KEY_STATUS ) ) {
			val = PlaylistStatus.valueOf( settings.getString( PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return val;
	}
	
	/**
	 * The field is updated first because broadcastError and the not-loaded broadcast read it.
	 * commit writes synchronously, so a loadStatus call made right afterwards sees the new value.
	 */
	private void saveStatus( final PlaylistStatus status ) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( PREF_KEY_STATUS, status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is always present. Filename and playlist id are added only when non-null,
	 * so receivers must treat both as optional.
	 */
	private void broadcastError( final String filename, final String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( intent );
	}
	
	/**
	 * Returns a playlist only when the file is read and fresh. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or with the status left at LOADING when the loader
	 * reports cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// The clock is read before load, so the age is measured from the moment the load
				// began.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				loader.load( this, filename );
				
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					
					// a non-positive maximum age means the saved playlist never goes stale
					if ( maxAgeMillisecs > 0 && ( (currentTimeMillisecs - loader.timestamp < 0) || (currentTimeMillisecs - loader.timestamp > maxAgeMillisecs) ) ) {
						
						// The playlist is stale when its timestamp lies in the future or is older
						// than the limit. For example, with the default 86,400,000 ms and a
						// timestamp 90,000,000 ms ago, the difference exceeds the limit and
						// readPlaylist is never called.
						saveStatus( PlaylistStatus.STALE );
						
					} else {
						
						playlist = loader.readPlaylist( this );
						
						saveStatus( PlaylistStatus.FRESH );
					}
				}
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to give a missing file its own NOT_FOUND status.
				saveStatus( PlaylistStatus.NOT_FOUND );
			} 
			catch ( IOException e ) {
				e.printStackTrace();
				saveStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected before any loader is created.
	 * Success gives SAVED and a saved broadcast, and an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if ( playlist == null || filename == null || "".equals( filename ) ){
			saveStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		saveStatus( PlaylistStatus.SAVING );
		
		// This overwrites the shared loader field, so a later CANCEL acts on this save's loader.
		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader != null ) {
			
			try {
				
				loader.save( this, filename );
				
				saveStatus( PlaylistStatus.SAVED );
				
				// broadcast saved playlist
				final Intent intent = new Intent();
				intent.setAction( BROADCAST_PLAYLIST_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, filename );
				
				sendBroadcast( intent );
				
				// Returning here skips the error reporting below, which is reached only after an
				// IOException.
				return;
				
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		
		saveStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so callers that poll either helper see a
	 * running expansion as busy.
	 */
	static boolean isLoading( final ContextWrapper context ) {
		final PlaylistStatus status = loadStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving( final ContextWrapper context ) {
		final PlaylistStatus status = loadStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = loadStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// During a save the loader is left untouched. Otherwise a pending or running loader is
		// marked CANCELLED, and a pending or running expander is cancelled.
		if ( status == PlaylistStatus.SAVING ) {
			// do nothing
		} else if ( loader != null ) {
			if ( loader.isPending() || loader.isRunning() ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				// LOADING is stored before the filename is checked, so a null or empty filename
				// moves it straight to ERROR_LOADING below.
				saveStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms, which
				// fits in an int before widening to long.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );
				if ( filename != null && !"".equals( filename ) ) {
					
					Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
					
					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-load discards even a playlist that was read successfully. An expander
					// left cancelled by an earlier expansion also counts.
					if ( cancelled 
							|| ( loader != null && loader.isCancelled() ) 
							|| ( expander != null && expander.isCancelled() ) ) {
						
						saveStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						
					} else if ( playlist != null ) {
						
						if ( playlist != null ) {
							
							// broadcast loaded playlist
							final Intent localIntent = new Intent();
							localIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							localIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist is assigned before sending, so a receiver that calls
							// getPlaylist gets the new playlist.
							currentPlaylist = playlist;
							localIntent.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( localIntent );
							
						}
						
					} else {
						
						// broadcast not loaded
						final Intent localIntent = new Intent();
						localIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						localIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
						// which tells receivers why no playlist arrived.
						localIntent.putExtra( EXTRA_STATUS, status.name() );
						localIntent.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( localIntent );
						
					}
					
					return;
				}
				
				// Reached only when the filename is null or empty.
				saveStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				
				return;
				
			} else if ( ACTION_EXPAND.equals( action ) ) {
				saveStatus( PlaylistStatus.EXPANDING );
				
				// The template is whatever the last load, expansion or setPlaylist left in
				// currentPlaylist. Without one, the request fails at once.
				final Playlist templatePlaylist = currentPlaylist;
				
				if ( templatePlaylist == null ) {
					
					saveStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					
				} else {
					
					final String templatePlaylistId = templatePlaylist.id;
					// A missing extra gives 0. All four ids are passed to getStringArray, so each
					// must name a string-array resource.
					final int songFilenamesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int songTitlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int songDescriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int songTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
					// An empty filename turns saving off. A missing filename gives null, which
					// passes this test, so a save is still attempted and savePlaylist reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( saveFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					Playlist playlist = null;
					
					// A cancel received before expansion starts ends the request without creating
					// an expander.
					if ( cancelled ) {
						
						saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, templatePlaylist.id );
						return;
						
					} else if ( templatePlaylist != null ) {
						
						final Resources res = getResources();
						if ( res != null ) {
							// The constructor takes the template's id and name, and the lines
							// below copy author, description, category and version. The result
							// therefore keeps the template's identity and metadata, with tracks
							// taken from the arrays.
							expander = new Playlist.PlaylistExpander( templatePlaylist.id, templatePlaylist.name );
							if ( expander != null ) {
								
								final String[] filenames = res.getStringArray( songFilenamesResId );
								final String[] titles = res.getStringArray( songTitlesResId );
								final String[] descriptions = res.getStringArray( songDescriptionsResId );
								final String[] types = res.getStringArray( songTypesResId );
								
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = templatePlaylist.author;
								playlistExpander.description = templatePlaylist.description;
								playlistExpander.category = templatePlaylist.category;
								playlistExpander.version = templatePlaylist.version;
								
								// expand and build run synchronously on this worker thread, with
								// the arrays in the order filenames, titles, descriptions, types.
								playlist = playlistExpander

										.expand( filenames, titles, descriptions, types )
										
										.build();
								
							}
						}
					}
					
					// This check runs after build, so a cancel during expansion discards a
					// playlist even if one was built.
					if ( (expander != null && expander.isCancelled()) ) {
						
						saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, templatePlaylistId );
						
					} else if ( playlist != null ) {
						
						saveStatus( PlaylistStatus.EXPANDED );
						
						if ( playlist != null ) {
							
							// broadcast updated playlist
							final Intent intentGlobal = new Intent();
							intentGlobal.setAction( BROADCAST_PLAYLIST_EXPANDED );
							intentGlobal.addCategory( Intent.CATEGORY_DEFAULT );
							// The result replaces the template in currentPlaylist, so a later
							// EXPAND starts from it.
							currentPlaylist = playlist;
							intentGlobal.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( intentGlobal );
							
						}
						
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and a saved or error broadcast later.
						if ( saveAfterExpanding ) {
							savePlaylist( playlist, saveFilename );
						}
						
					} else {
						
						saveStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, templatePlaylistId );
					}
				}
				
				return;
				
			} else if ( ACTION_SAVE.equals( action ) ) {
				// savePlaylist writes SAVING again, or ERROR_SAVING when currentPlaylist is null
				// or the filename is missing or empty.
				saveStatus( PlaylistStatus.SAVING );
					
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				
				savePlaylist( currentPlaylist, filename );
			
			} else if ( ACTION_CANCEL.equals( action ) ) {

			}
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		// This runs on the main thread before the intent is queued, so a CANCEL sets the flags
		// while an earlier request is still running instead of waiting behind it.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// After the stop request, the CANCEL intent still passes to super and is queued,
				// and onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	
}
