/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in response to LOAD,
 * EXPAND, SAVE and CANCEL intents. Progress is kept as a PlaylistStatus in an instance field and
 * in private SharedPreferences that readStatus and its helpers poll from any context. Every
 * outcome is sent out as a broadcast with a filename, playlist id or status extra. The most recent
 * loaded or expanded playlist sits in a static field that EXPAND and SAVE work from, so a
 * successful LOAD (or setCurrentPlaylist) must come first. CANCEL is handled in onStartCommand, on
 * the main thread, so it can stop a loader or expander that onHandleIntent is still running.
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

public class Audio307586_PlaylistManager extends IntentService {
	/**
	 * Preferences file for the status, written by saveStatus and read by the static helpers.
	 */
	private static final String DIR_PREFS="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager";
	private static final String STATUS_PREF_NAME="STATUS";
	private static final String MSG_ERROR="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.ERROR";
	private static final String MSG_PLAYLIST_LOADED="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String MSG_PLAYLIST_EXPANDED="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String MSG_PLAYLIST_SAVED="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String MSG_PLAYLIST_NOT_LOADED="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_LOAD="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL="com.ellelor.mlbbnewheroringtones.Audio307586.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILES_RES_ID="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.STATUS";
	/**
	 * Whatever is read under this key is treated as milliseconds when loadPlaylist compares it
	 * with the loader timestamp.
	 */
	private static final String EXTRA_MAX_AGE_SECS="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID="com.ellelor.mlbbnewheroringtones.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day; the fallback when LOAD supplies no max age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS=24L*3600L*1000L;

	/**
	 * Static, so it survives across service instances in the same process; written by LOAD and
	 * EXPAND, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist=pl;
	}

	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL intent sets this and nothing clears it, so all later LOAD or EXPAND work in
	 * this instance reports cancelled.
	 */
	private volatile boolean cancelRequested;

	public Audio307586_PlaylistManager()
	{
		super("Audio307586_PlaylistManager");
	}

	/**
	 * Gives UNKNOWN when the key is absent; stored values are written with name() in saveStatus,
	 * so valueOf turns them back into the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus rv=PlaylistStatus.UNKNOWN;
		SharedPreferences sPty=cw.getSharedPreferences(DIR_PREFS,Context.MODE_PRIVATE);
		if ((sPty!=null)&&(sPty.contains(STATUS_PREF_NAME)))
			rv=PlaylistStatus.valueOf(sPty.getString(STATUS_PREF_NAME,PlaylistStatus.UNKNOWN.name()));

		return rv;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw)==PlaylistStatus.EXPANDING);
	}

	/**
	 * Every helper reads preferences afresh, so consecutive calls may disagree if the service
	 * changes status between them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s=readStatus(cw);
		return ((s==PlaylistStatus.LOADING)||(s==PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s=readStatus(cw);
		return ((s==PlaylistStatus.SAVING)||(s==PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent==null)
			return;

		final String action=intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Written before the filename check so pollers see LOADING from the start.
			saveStatus(PlaylistStatus.LOADING);
			String filename=intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent.
			long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_SECS,DEFAULT_MAX_AGE_MILLISECS);
			if ((filename!=null)&&(!"".equals(filename))) {
				Playlist playlist=loadPlaylist(filename,maxAgeMilliSecs);
				// If any of the three cancel signals is set the result is thrown away, even a
				// loaded playlist, and CANCELLED_LOADING is reported.
				if ((!cancelRequested)
					&&((playlistStore==null)||(!playlistStore.isCancelled()))
					&&((playlistExpander==null)||(!playlistExpander.isCancelled()))) {
					if (playlist!=null) {
						Intent i=new Intent();
						i.setAction(MSG_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME,filename);
						sendBroadcast(i);
					} else {
						// Receivers learn the reason from the status extra: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without an exception.
						Intent i=new Intent();
						i.setAction(MSG_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS,status.name());
						i.putExtra(EXTRA_FILENAME,filename);
						sendBroadcast(i);
					}
				} else {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
			} else {
				// A null or empty filename ends here without reading anything.
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			Playlist curr=getCurrentPlaylist();
			if (curr!=null) {
				String currPlaylistID=curr.id;
				// A missing extra yields 0, which getStringArray does not accept as a resource id,
				// so all four array ids have to be provided.
				int fileNamesResID=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResID=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResID=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResID=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				String saveFilename=intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still enables doSave because "".equals(null) is false;
				// savePlaylist then turns it into ERROR_SAVING.
				boolean doSave=(!"".equals(saveFilename)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
				Playlist expanded=null;
				// A cancel received before this intent was dequeued ends the work before any
				// resources are read.
				if (cancelRequested) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,curr.id);
					return;
				} else if (curr!=null) {
					Resources res=this.getResources();
					if (res!=null) {
						// Held in the field so onStartCommand and onDestroy can cancel it during
						// expand.
						playlistExpander=new Playlist.PlaylistExpander(curr.id,curr.name);
						if (playlistExpander!=null) {
							String[] fsetFilenames=res.getStringArray(fileNamesResID);
							String[] fsetTitles=res.getStringArray(titlesResID);
							String[] fsetDescriptions=res.getStringArray(descriptionsResID);
							String[] fsetTrackTypes=res.getStringArray(trackTypesResID);
							Playlist.PlaylistExpander expander=playlistExpander;
							// Copying these keeps the expanded playlist's author, description,
							// category and version equal to the current one.
							expander.author=curr.author;
							expander.description=curr.description;
							expander.category=curr.category;
							expander.version=curr.version;
							expanded=expander
								.expand(fsetFilenames,fsetTitles,fsetDescriptions,fsetTrackTypes)
								.build();
						}
					}
				}
				// Checked ahead of success, so output from a cancelled expander is never
				// published.
				if ((playlistExpander!=null)&&(playlistExpander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,currPlaylistID);
				} else if (expanded!=null) {
					saveStatus(PlaylistStatus.EXPANDED);
					Intent i=new Intent();
					i.setAction(MSG_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers that call getCurrentPlaylist already
					// get the expanded playlist.
					setCurrentPlaylist(expanded);
					i.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
					this.sendBroadcast(i);
					if (doSave) {
						// After EXPANDED the status moves to SAVING, then SAVED or ERROR_SAVING,
						// each broadcast separately.
						savePlaylist(expanded,saveFilename);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,currPlaylistID);
				}
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// A null current playlist or missing filename leads to ERROR_SAVING inside
			// savePlaylist.
			saveStatus(PlaylistStatus.SAVING);
			String filename=intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(),filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startID)
	{
		// Runs on the main thread when the intent arrives, before queued work is handled, so it
		// can flag whatever is running now.
		if ((intent!=null)&&(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelRequested=true;
			if (playlistStore!=null)
				playlistStore.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander!=null)
				playlistExpander.cancel();
			this.stopSelf();
		}
		// super still queues this intent; onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent,flags,startID);
	}

	/**
	 * Returns a playlist only for a completed, fresh load. Example: maxAgeSecs 86,400,000 against
	 * a file 90,000,000 ms old gives STALE and null; a negative age is STALE too; maxAgeSecs of 0
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeSecs)
	{
		Playlist rv=null;
		// Kept in the field so a CANCEL can mark it cancelled mid-load.
		playlistStore=new Playlist.PlaylistLoader();
		if (playlistStore!=null) {
			try {
				// Taken before load, so the duration of load itself does not add to the measured
				// age.
				long currTime=System.currentTimeMillis();
				playlistStore.load(this,filename);
				// On cancel or failure the status stays LOADING and null is returned.
				if ((playlistStore.isCancelled())||(playlistStore.hasFailed())) {
				} else {
					long age=currTime-playlistStore.timestamp;
					if ((maxAgeSecs>0)&&((age<0)||(age>maxAgeSecs))) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						rv=playlistStore.readPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fex) {
				// Being a subclass of IOException, FileNotFoundException is caught first so it
				// maps to NOT_FOUND.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rv;
	}

	/**
	 * Null playlist, null filename or empty filename go directly to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		if ((playlist!=null)&&(filename!=null)&&(!"".equals(filename))) {
			saveStatus(PlaylistStatus.SAVING);
			// Overwrites any loader left from a LOAD; onDestroy does not cancel it while status is
			// SAVING.
			playlistStore=new Playlist.PlaylistLoader(playlist);
			if (playlistStore==null)
				return;
			try {
				// keeps the IOException handler below valid
				if (false)
					throw (IOException) null;
				playlistStore.save(this,filename);
				// The early return avoids the shared error path, which only bad input or an
				// IOException reaches.
				saveStatus(PlaylistStatus.SAVED);
				Intent i=new Intent();
				i.setAction(MSG_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME,filename);
				sendBroadcast(i);
				return;
			} catch (IOException ix) {
				ix.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * commit is synchronous, so the new status is visible to readStatus elsewhere as soon as this
	 * returns.
	 */
	private void saveStatus(PlaylistStatus status)
	{
		this.status=status;
		SharedPreferences sPty=this.getSharedPreferences(DIR_PREFS,Context.MODE_PRIVATE);
		if (sPty!=null) {
			SharedPreferences.Editor editor=sPty.edit();
			if (editor!=null) {
				editor.putString(STATUS_PREF_NAME,status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Status in the broadcast is taken from the field, so every caller stores the failure status
	 * first.
	 */
	private void broadcastError(String filename,String playlistID)
	{
		Intent i=new Intent();
		i.setAction(MSG_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS,status.name());
		if (filename!=null)
			i.putExtra(EXTRA_FILENAME,filename);
		if (playlistID!=null)
			i.putExtra(EXTRA_PLAYLIST_ID,playlistID);
		sendBroadcast(i);
	}

	@Override
	public void onDestroy()
	{
		// Loaders are spared while SAVING so teardown cannot interrupt a save; an expander that is
		// pending or running is cancelled regardless.
		if (status!=PlaylistStatus.SAVING) {
			if (playlistStore!=null) {
				if ((playlistStore.isPending())||(playlistStore.isRunning()))
					playlistStore.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander!=null) {
			if ((playlistExpander.isPending())||(playlistExpander.isRunning()))
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
