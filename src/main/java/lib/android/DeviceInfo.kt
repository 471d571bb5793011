/*
 * Reads the device class and memory state from the system on every call, through the app context
 * that ContextHolder holds; nothing is cached.
 */
package lib.android

import android.app.ActivityManager
import android.content.Context
import rs.lib.mp.ContextHolder

/**
 * What kind of device the app runs on, for the features that a small or weak one goes without.
 */
object DeviceInfo {
    /** A phone rather than a tablet: the screen's smallest width is under 600 dp. */
    @JvmStatic
    val isPhone: Boolean
        get() = ContextHolder.getContext().resources.configuration.smallestScreenWidthDp < 600

    /** The system counts the device as low-RAM. */
    @JvmStatic
    fun isLowEndDevice(): Boolean = activityManager().isLowRamDevice

    /** The system is short of memory now. */
    @JvmStatic
    fun isLowMemory(): Boolean {
        val info = ActivityManager.MemoryInfo()
        // Fills info in place; lowMemory is the system's flag at the moment of the call.
        activityManager().getMemoryInfo(info)
        return info.lowMemory
    }

    private fun activityManager(): ActivityManager =
        ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
}
