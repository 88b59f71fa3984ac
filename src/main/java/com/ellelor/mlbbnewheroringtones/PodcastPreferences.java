package com.ellelor.mlbbnewheroringtones;

import android.content.Context;

/**
 * Playback preferences the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type the screens use; the app has only the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
