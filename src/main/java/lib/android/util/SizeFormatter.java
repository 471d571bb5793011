/*
 * Formats byte counts in steps of 1024 with one decimal.
 */
package lib.android.util;

import java.util.Locale;

/**
 * Formats byte counts for logs: "512 B", "1.5 KB", "20.0 MB", "1.2 GB".
 */
public final class SizeFormatter {
    private SizeFormatter() {
    }

    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // 1536 divides once, giving 1.5 KB. Values past TB stay in TB, so 2^50 bytes shows as
        // 1024.0 TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
