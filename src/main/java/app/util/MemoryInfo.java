/*
 * Reads the system's available-memory figure through the activity service on every call, using the
 * context held by ContextHolder, and reports it in megabytes.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;

import rs.lib.mp.ContextHolder;

/** The device's memory as the system reports it. */
public final class MemoryInfo {
    private MemoryInfo() {
    }

    /** Memory available to apps now, in megabytes. */
    public static double getAvailableMemory() {
        ActivityManager manager = (ActivityManager) ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Divides in floating point by 1048576, so 536870912 bytes gives 512.0 and fractions of a
        // megabyte are kept.
        return info.availMem / (1024.0 * 1024.0);
    }
}
