package com.ellelor.mlbbnewheroringtones;

/**
 * Tags of an audio file: title, artist, album and year ("" when a tag is missing).
 */
public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
