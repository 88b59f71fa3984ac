/*
 * Runs an Android service that owns an audio download cache (a CacheLoader held in the cache
 * field) and answers CacheLoader calls by forwarding them to it, with fallback values when the
 * field is null. Downloads, saving the cache map and loading a saved map are handed off to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services. Their result broadcasts come back
 * through three inner receivers, which update the map and send this service's own AudioCache
 * broadcasts. The file-name fields track which cache file is loaded, being loaded, being saved or
 * waiting. switchCache depends on call order: it saves the current file first and loads the new
 * one only after the saver replies.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Clients bind through ServiceBinder and call the public methods directly, or start the service
 * with one of the action intents handled in onStartCommand; either way the work ends up in the
 * same cache map.
 */
public class AudioCacheService extends Service
        implements CacheLoader {

    /**
     * Name of the cache file whose contents are now in cache; it stays empty until a LOADED reply
     * matches loadingFileName. switchCache loads without saving while it is empty, and onDestroy
     * saves under this name.
     */
    private String loadedFileName = "";
    /**
     * File currently being loaded. A second loadCache call for the same name is skipped, and
     * loader replies for any other name are ignored; reset to "" in onCreate and after each
     * matching reply.
     */
    private String loadingFileName;
    /**
     * File currently being saved. saveCache skips a repeat request for this name, and only saver
     * replies that carry this name end the save and release pendingFileName.
     */
    private String savingFileName;
    /**
     * File that switchCache wants loaded once the running save finishes; empty means nothing is
     * waiting.
     */
    private String pendingFileName = "";
    /**
     * True from the start of a load until its matching reply or until the loader receiver is
     * registered or unregistered.
     */
    private boolean loading;
    /**
     * True from the start of a save until its matching reply or until the saver receiver is
     * registered or unregistered.
     */
    private boolean saving;
    /**
     * Starts as a fresh map and is replaced by the map carried in a LOADED reply. onDestroy sets
     * it to null, which is why each delegate method checks for null; saveCache casts it back to
     * AudioCacheMap to send it as an extra.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * External listener that is told of each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheLoader.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();

    /**
     * From Android 13 (TIRAMISU) onward registerReceiver accepts an export flag;
     * RECEIVER_NOT_EXPORTED means only broadcasts sent by this app reach the receiver. Earlier
     * versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map, together with the target file name, to AudioCacheSaver. Null or empty
     * names are ignored, and so is a name that is already being saved. For example, calling
     * saveCache("a.dat") twice before SAVED arrives starts only one save. savingFileName is set
     * before startService so the saver receiver can match the reply.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !(fileName.equals(savingFileName))) {
                final Context context = this;
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast holds for the field's initial map and for the map taken from a LOADED
                // reply.
                AudioCacheMap map = (AudioCacheMap)cache;
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUDIO_CACHE", map);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                context.startService(intent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // After onDestroy has cleared cache, callers get CacheItem.empty() here instead of an
        // exception.
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(fromUri);
        }
        return item;
    }

    @Override
    public final String getCacheDirPath() {
        // An empty string means there is no cache, which is the case after onDestroy.
        String cacheDir = "";
        if (cache != null) {
            cacheDir = cache.getCacheDirPath();
        }
        return cacheDir;
    }

    @Override
    public final void setListener(CacheLoader.StatusListener listener) {
        // Only stored here; the listener attached to the map in onCreate, or after a load, calls
        // it after broadcasting.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int value) {
        // This and the setters below forward to the map and do nothing once onDestroy has set
        // cache to null.
        if (cache != null) {
            cache.setProgress(fromUri, value);
        }
    }

    @Override
    public final void setProgressAndStatus
            (String fromUri, int progress, CacheItem.CacheState newStatus) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, newStatus);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setSaved(String fromUri, boolean saved) {
        if (cache != null) {
            cache.setSaved(fromUri, saved);
        }
    }

    /**
     * Returns true if a cached file was reported or a download was started. It returns false for a
     * null or empty URI, for a missing cache, or when the item is not usable from cache and
     * storage is unavailable. For example, with overwrite false and the cached file present, the
     * item becomes READY and ALREADY_IN_CACHE is sent with no download. If the entry is cached but
     * its file is gone from disk, a download starts instead.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean inCache = false;
            // With overwrite true this check is skipped, so the item is downloaded again to a
            // newly created path.
            if (!overwrite && cache.isCached(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                final File file = new File(toPath);
                // The file is checked because a cache entry can still be marked cached after its
                // file has been removed.
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TO_PATH", toPath);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    inCache = true;
                    result = true;
                }
            }
            // The storage check guards only the download path; a file that is already cached is
            // reported even when storage is unavailable.
            if (!inCache && CachePreferences.isStorageAvailable()) {
                // QUEUED is set before the downloader starts, so the item has a status before the
                // first DOWNLOADING reply; cancelDownload leaves QUEUED items alone.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                final File cacheDir = new File(cache.getCacheDirPath());
                // mkdirs makes sure the cache directory exists before a path inside it is created;
                // its return value is not checked, and it returns false when the directory already
                // exists.
                cacheDir.mkdirs();
                // A fresh path is stored in the entry and then read back into TO_PATH, so the
                // cache entry and FileDownloader use the same path.
                final String filePath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, filePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", fromUri);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TO_PATH", cache.getFilePath(fromUri));
                // FileDownloader receives an audio Accept header and a list that marks text/html
                // as unacceptable.
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.OVERWRITE", false);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ellelor.mlbbnewheroringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is empty and which has no ERROR_MESSAGE.
     * The receivers use it when a helper service reports an error without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Called from the map's status listener. The status travels as its enum name() string, next to
     * the item's URI in the FILE extra.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.STATUS", status.name());
        intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean containsItem(String fromUri) {
        // Returns false when there is no cache; the same fallback is used in isCached below.
        boolean contains = false;
        if (cache != null) {
            contains = cache.containsItem(fromUri);
        }
        return contains;
    }

    @Override
    public final boolean isCached(String fromUri) {
        boolean isCached = false;
        if (cache != null) {
            isCached = cache.isCached(fromUri);
        }
        return isCached;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        // NONE is reported for every URI once the cache has been cleared.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cache != null) {
            status = cache.getStatus(fromUri);
        }
        return status;
    }

    @Override
    public final String getFilePath(String fromUri) {
        // Returns "" when there is no cache. getFileName and createFilePath below fall back to ""
        // the same way.
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFilePath(fromUri);
        }
        return filePath;
    }

    @Override
    public final String getFileName(String fromUri) {
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFileName(fromUri);
        }
        return filePath;
    }

    @Override
    public final String createFilePath(String fromUri) {
        String filePath = "";
        if (cache != null) {
            filePath = cache.createFilePath(fromUri);
        }
        return filePath;
    }

    /**
     * Starts AudioCacheLoader for the named file. The result arrives in AudioCacheLoaderReceiver,
     * which swaps in the loaded map. A name that is already loading is skipped. If the file being
     * loaded is the pending one, the pending name is cleared so the saver receiver does not load
     * it a second time.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !(fileName.equals(loadingFileName))) {
                final Context context = this;
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                context.startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * fileName must not be null, because length() is called on it. If nothing is loaded yet, the
     * file is loaded directly; if the name matches the loaded file, any pending switch is dropped.
     * Otherwise the file waits in pendingFileName while the current file is saved. For example,
     * with "a.dat" loaded, switchCache("b.dat") saves a.dat, and the saver's reply for a.dat then
     * calls loadCache("b.dat").
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                // save the current cache first; the pending file is loaded once saving has finished
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Only an item in the DOWNLOADING state gets a CANCEL intent for FileDownloader; QUEUED items
     * and items in any other state are left unchanged. The final CANCELLED status comes back
     * through FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status != CacheItem.CacheState.QUEUED) {
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent intent =
                            new Intent("com.ellelor.mlbbnewheroringtones.FileDownloader.action.CANCEL",
                                       null, getApplicationContext(),
                                       FileDownloader.class);
                    intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true as soon as a cached item passes the checks, before any deletion has finished.
     * The outcome arrives later as a DELETED or ERROR broadcast from the callback. If the file is
     * already missing, the entry is marked unsaved and READY straight away with no broadcast. If
     * the stored path is empty, the method returns true and changes nothing.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isStorageAvailable()) {
            if (cache.isCached(fromUri)) {
                result = true;
                final String filePath = cache.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        // FileDeleteTask deletes filePath and reports through onDeleted whether
                        // the deletion succeeded.
                        final FileDeleteTask deleteTask = new FileDeleteTask
                                (new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                        if (deleted) {
                                            // The entry stays in the map as READY but no longer
                                            // saved, and DELETED carries both the URI and the path
                                            // that was removed.
                                            cache.setSaved(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                            final Intent intent = new Intent();
                                            intent.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.DELETED");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", fromUri);
                                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.TO_PATH", filePath);
                                            sendBroadcast(intent);
                                        } else {
                                            // The message is built from a string resource filled
                                            // in with the path. Unlike broadcastError, this ERROR
                                            // broadcast carries both the message and the item's
                                            // URI.
                                            final String message =
                                                    getString(R.string.unable_to_delete_file, filePath);
                                            final Intent intent = new Intent();
                                            intent.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.ERROR");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE", message);
                                            intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILE", fromUri);
                                            sendBroadcast(intent);
                                        }
                                    }
                                });
                        deleteTask.execute(filePath);
                    } else {
                        cache.setSaved(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Used for both cancelled saves and cancelled loads; the extra holds the cache file name, not
     * an item URI.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    // Binding methods

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder wrapping this instance and call its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    // Service methods

    @Override
    public void onCreate() {
        // A new map is created if the field is null or holds AudioCacheMap.EMPTY. The listener
        // attached to it turns each status change into a STATUS_CHANGE broadcast and then passes
        // it to the external listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is registered at most once, guarded by its field; onDestroy unregisters it
        // and sets the field to null, so a later onCreate registers it again.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Saving state is reset on registration, because any reply to an earlier save
                // could not be matched anyway.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ellelor.mlbbnewheroringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ellelor.mlbbnewheroringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // The same reset for loads, so a new loadCache call is never skipped as a
                // duplicate of a load started before this registration.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before cache is cleared, so none of them can run against
        // a null map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here means the following saveCache is never skipped as a
            // repeat, even if a save of the same file was already running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Saves the loaded map under its file name; if nothing was loaded, loadedFileName is empty
        // and nothing is saved. This has to run before cache is set to null, and its reply goes
        // unheard because the saver receiver is already unregistered.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, the delegate methods return their fallback values.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent that carries an action. START_NOT_STICKY below means the
        // system does not restart the service after killing it unless intents are still pending.
        final String action = intent.getAction();
        if (action.equals("com.ellelor.mlbbnewheroringtones.AudioCache.action.START")) {
            // nothing to do besides starting the service
        } else if (action.equals("com.ellelor.mlbbnewheroringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Save and load fall back to this fixed file name when FILENAME is missing or
                // empty.
                fileName = "com.ellelor.mlbbnewheroringtones_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.ellelor.mlbbnewheroringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.ellelor.mlbbnewheroringtones_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.ellelor.mlbbnewheroringtones.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.ellelor.mlbbnewheroringtones.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
            // The result of downloadItem is not used here; callers learn what happened from the
            // broadcasts.
            downloadItem(fromUri, overwrite, autoplay);
        } else if (action.equals("com.ellelor.mlbbnewheroringtones.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into cache status changes and AudioCache broadcasts. Replies
     * for URIs the map does not contain are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // DOWNLOADING is tested in its own if, separate from the chain below; since an intent
            // has one action, at most one branch runs.
            if ("com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        final Intent downloading = new Intent();
                        downloading.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.ellelor.mlbbnewheroringtones.extra.TO_PATH", toPath);
                        sendBroadcast(downloading);
                    }
                }
            }
            if ("com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.TO_PATH");
                        // The item is marked saved and DOWNLOADED. AUTOPLAY is taken from the
                        // downloader's broadcast and defaults to false when it is absent.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", false);
                        final Intent downloaded = new Intent();
                        downloaded.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.ellelor.mlbbnewheroringtones.extra.TO_PATH", toPath);
                        downloaded.putExtra("com.ellelor.mlbbnewheroringtones.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloaded);
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        // A cancelled download only changes the item's status; no CANCELLED
                        // broadcast is sent here.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String message = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded in the FILE extra. Without one,
                        // broadcastError sends an ERROR with an empty FILE.
                        if (message != null && message.length() > 0) {
                            final Intent error = new Intent();
                            error.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILE", message);
                            sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes ends the save the same way: the saving state is cleared and
     * any pending file is loaded. So a failed or cancelled save still lets a pending switch go
     * ahead. Replies that do not carry savingFileName are ignored, such as the reply to the save
     * started by onDestroy.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    final Intent saved = new Intent();
                    saved.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME", fileName);
                    sendBroadcast(saved);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ellelor.mlbbnewheroringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes the cache. On CANCELLED or ERROR the current map and loadedFileName stay
     * as they were, and only the loading state is cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ellelor.mlbbnewheroringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // The whole map is replaced by the one carried in the reply, and
                    // loadedFileName is updated, so a later switch saves under this name.
                    loadedFileName = fileName;
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.ellelor.mlbbnewheroringtones.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map gets the same forwarding listener that onCreate attached to the
                    // first map; without it, status changes on this map would not be broadcast or
                    // passed on to the external listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    final Intent loaded = new Intent();
                    loaded.setAction("com.ellelor.mlbbnewheroringtones.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME", fileName);
                    sendBroadcast(loaded);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.ellelor.mlbbnewheroringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // The cancelled load is reported under its file name, and a later loadCache
                    // for the same file can run again.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.ellelor.mlbbnewheroringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ellelor.mlbbnewheroringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A failed load leaves the previous map in use and sends a generic ERROR with
                    // an empty FILE extra.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
