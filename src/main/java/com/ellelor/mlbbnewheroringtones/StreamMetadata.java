package com.ellelor.mlbbnewheroringtones;

/**
 * What a stream server's status page reports: online status, listener counts, bitrate and the
 * song playing. The shared {@link #empty()} instance stands for "no stream data".
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero when the server reports the stream as up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song playing now, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
