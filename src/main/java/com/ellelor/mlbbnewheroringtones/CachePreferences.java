package com.ellelor.mlbbnewheroringtones;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /** True when the external storage that holds the cache directory is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads are started again; the app has no setting to turn this off. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
