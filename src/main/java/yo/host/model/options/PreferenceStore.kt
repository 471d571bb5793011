/*
 * Wraps one private SharedPreferences file that holds small settings: strings, longs, booleans, a
 * launch counter and several switches. Every write goes through edit and apply, so it is saved in
 * the background while later reads see the new value at once.
 */
package yo.host.model.options

import android.content.Context
import android.content.SharedPreferences
import rs.lib.mp.ContextHolder

/** The app's small settings, kept in the default SharedPreferences file. */
object PreferenceStore {
    private const val FILE = "yo_preferences"

    /**
     * The file is looked up through the context on each call, and Android returns the same
     * instance for the same name.
     */
    @JvmStatic
    fun getPreferences(): SharedPreferences =
        ContextHolder.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing key gives null, not an empty string.
     */
    @JvmStatic
    fun getString(key: String): String? = getPreferences().getString(key, null)

    @JvmStatic
    fun putString(key: String, value: String?) {
        getPreferences().edit().putString(key, value).apply()
    }

    /** A stored uri (a granted folder), or null. */
    @JvmStatic
    fun getUri(key: String): android.net.Uri? = getString(key)?.let { android.net.Uri.parse(it) }

    @JvmStatic
    @JvmOverloads
    fun getLong(key: String, defaultValue: Long = 0L): Long = getPreferences().getLong(key, defaultValue)

    @JvmStatic
    fun putLong(key: String, value: Long) {
        getPreferences().edit().putLong(key, value).apply()
    }

    /** The same as [putLong]. */
    @JvmStatic
    fun setLong(key: String, value: Long) = putLong(key, value)

    /** Now, in milliseconds since the epoch, the clock that stored due times are compared with. */
    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()

    /** How many times the app has been started, counted by the host. */
    @JvmStatic
    fun getLaunchCount(): Long = getLong(LAUNCH_COUNT)

    @JvmStatic
    fun incrementLaunchCount() {
        // The count starts at 0, so the first increment stores 1, which isFirstRun still treats as
        // the first start. The next start stores 2, and isFirstRun then returns false.
        putLong(LAUNCH_COUNT, getLaunchCount() + 1)
    }

    /** This is the app's first start: no start was counted before this one. */
    @JvmStatic
    fun isFirstRun(): Boolean = getLaunchCount() <= 1

    /** The user's switch for the photo landscapes' animated touches; on unless turned off. */
    @JvmStatic
    fun isMagicEnabled(): Boolean = getPreferences().getBoolean(MAGIC_ENABLED, true)

    /** The user's switch for the landscape following the device's tilt; on unless turned off. */
    @JvmStatic
    fun isParallaxEnabled(): Boolean = getPreferences().getBoolean(PARALLAX_ENABLED, true)

    /** The user lets the exit dialog show an ad; on unless turned off. */
    @JvmStatic
    fun isExitAdAllowed(): Boolean = getPreferences().getBoolean(EXIT_AD_ALLOWED, true)

    /**
     * The switches default to true when they were never stored, so only an explicit false turns
     * them off.
     */
    @JvmStatic
    fun setExitAdAllowed(value: Boolean) {
        getPreferences().edit().putBoolean(EXIT_AD_ALLOWED, value).apply()
    }

    /**
     * These strings are the names the values are stored under, so changing one loses the value
     * saved under it.
     */
    private const val LAUNCH_COUNT = "launchCount"
    private const val EXIT_AD_ALLOWED = "exitAdAllowed"
    const val MAGIC_ENABLED = "magicEnabled"
    const val PARALLAX_ENABLED = "parallaxEnabled"
}
