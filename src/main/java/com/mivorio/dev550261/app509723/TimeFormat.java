package com.mivorio.dev550261.app509723;

import java.util.Locale;

/**
 * Playback positions as text.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** m:ss below one hour, h:mm:ss from one hour; a negative position reads 0:00. */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
