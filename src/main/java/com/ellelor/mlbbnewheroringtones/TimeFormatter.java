package com.ellelor.mlbbnewheroringtones;

/**
 * Formats a playback position for the current-time label.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** The position in minutes and seconds, as "m:ss". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
