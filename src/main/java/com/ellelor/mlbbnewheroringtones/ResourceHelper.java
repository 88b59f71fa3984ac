package com.ellelor.mlbbnewheroringtones;

import android.content.Context;
import android.util.TypedValue;

/**
 * Looks up the theme colour and the app name the soundboard screens share.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The theme's primary colour, or -1 when the theme sets none. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * The app's name, used when there is nothing else to share. The theme colour the screens
     * pass along does not change it.
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
