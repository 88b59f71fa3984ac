package com.ellelor.mlbbnewheroringtones;

/**
 * Receives the tags read by an AssetTrackInfoTask or RemoteTrackInfoTask, on the main thread.
 */
public interface TrackInfoCallback {

    /** The file's tags, or null when it has none or could not be read. */
    void onTrackInfo(TrackInfo info);
}
