/*
 * Keeps the weather-report settings in the shared PreferenceStore file through one instance,
 * reading and writing on each access rather than caching.
 */
package yo.host.model.options

/**
 * The user's weather-report settings: how many reports were sent, how long a report is kept and
 * whether the main screen shows the "Fix Weather" button.
 */
class ReportPreferences private constructor() {

    var reportCount: Long
        get() = PreferenceStore.getLong(REPORT_COUNT)
        set(value) = PreferenceStore.putLong(REPORT_COUNT, value)

    /** Milliseconds; null until the user picks an interval. */
    var keepInterval: Long?
        get() = PreferenceStore.getLong(KEEP_INTERVAL, -1L).takeIf { it >= 0 }
        set(value) = PreferenceStore.putLong(KEEP_INTERVAL, value ?: -1L)

    /**
     * The caller supplies the default, which is used until the button setting is first saved.
     */
    fun isShowReportButton(defaultValue: Boolean): Boolean =
        PreferenceStore.getPreferences().getBoolean(SHOW_BUTTON, defaultValue)

    fun setShowReportButton(value: Boolean) {
        PreferenceStore.getPreferences().edit().putBoolean(SHOW_BUTTON, value).apply()
    }

    companion object {
        private const val REPORT_COUNT = "weather_report_count"
        /**
         * Null is stored as -1, and any negative value reads back as null, while 0 and above read
         * back as stored.
         */
        private const val KEEP_INTERVAL = "weather_report_keep_interval"
        private const val SHOW_BUTTON = "weather_report_show_button"

        @JvmField
        val instance = ReportPreferences()
    }
}
