/*
 * Posted when an asset cannot be opened for reading tags: it clears the activity's fetch state and
 * still opens the info dialog, filled with the item's title and description and with the other
 * rows emptied and hidden.
 */
package com.ellelor.mlbbnewheroringtones;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio307566 activity;
    final AudioItem item;

    TrackInfoFailureRunnable(Audio307566 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio307566.DIALOG_GETTING_TRACK_INFO);
        activity.pendingItem = null;
        activity.infoTask = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio307566.DIALOG_TRACK_INFO);

    }
}
