/*
 * Routes stream metadata results to the activity: loaded metadata goes to showTrackInfo, which
 * opens the info dialog.
 */
package com.ellelor.mlbbnewheroringtones;

final class TrackMetadataCallback implements MetadataFetchTask.MetadataCallback {
    final Audio307566 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio307566 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void onMetadataError(String html, int code) {
        // For codes -1 and -3 the html is stored as lastErrorHtml, which isNewErrorHtml compares
        // with a stream URI; other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                activity.lastErrorHtml = html;
                break;
            default:
                break;
        }
    }
}
