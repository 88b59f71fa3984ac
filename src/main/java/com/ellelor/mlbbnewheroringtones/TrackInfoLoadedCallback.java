/*
 * Receives the tag info read for a non-stream item and turns it into the info dialog: it closes
 * the progress dialog, clears the fetch state, takes title and description from the item and
 * artist, album and year from the tags.
 */
package com.ellelor.mlbbnewheroringtones;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio307566 activity;

    TrackInfoLoadedCallback(Audio307566 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {

        activity.removeDialog(Audio307566.DIALOG_GETTING_TRACK_INFO);
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;
        // A null result leaves those three rows empty, so the dialog hides them.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.infoTask = null;
        activity.showDialog(Audio307566.DIALOG_TRACK_INFO);

    }
}
