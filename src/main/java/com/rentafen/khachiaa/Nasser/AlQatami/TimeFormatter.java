package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * Formats player positions for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour on; 75000 ms gives "1:15".
     */
    public static String format(int ms) {
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
