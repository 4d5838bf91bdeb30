package com.mivorio.dev710560.app762733;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as shown under the seek bar: m:ss below one hour,
 * h:mm:ss from one hour. Negative values give "0:00".
 */
final class TimeFormatter {
    private TimeFormatter() {}

    static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
