package com.ellelor.mlbbnewheroringtones;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an app asset, given as the AssetFileDescriptor of an uncompressed asset
 * (AssetManager.openFd). The descriptor is closed when done; the callback gets null when the
 * file has no tags or cannot be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask {

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        try {
            return readTags(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
