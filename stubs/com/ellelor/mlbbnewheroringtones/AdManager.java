package com.ellelor.mlbbnewheroringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ads and leaves the screens'
 * ad container empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the screen's ad container; shows nothing. */
    public static void attach(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen restarts; does nothing. */
    public static void refresh() {
    }
}
