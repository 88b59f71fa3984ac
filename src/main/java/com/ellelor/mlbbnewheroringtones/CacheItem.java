package com.ellelor.mlbbnewheroringtones;

/**
 * One entry of the audio cache: the state of a URI's download and the file it is saved to.
 */
public class CacheItem {

    /** The download states set by AudioCacheService and the playback states set by the screens. */
    public static enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** True once the file has been downloaded to filePath. */
    public boolean saved;
    public String filePath = "";
    public int progress;

    /** A new entry that is in no map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
