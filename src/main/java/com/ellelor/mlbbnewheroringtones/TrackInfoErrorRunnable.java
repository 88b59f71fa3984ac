/*
 * Posted when the progress dialog is prepared with no pending item: it closes that dialog and
 * shows a long toast saying the track info could not be obtained.
 */
package com.ellelor.mlbbnewheroringtones;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio307566 activity;

    TrackInfoErrorRunnable(Audio307566 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio307566.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
