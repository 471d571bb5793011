package rs.lib.mp

/**
 * Build and debug switches of the app. The host sets [isDebug]/[debug] from its build type
 * at start; the other switches are developer options that stay off in a release.
 */
object Config {

    @JvmField
    var isDebug = false

    /** Same switch as [isDebug], read under this name by many callers. */
    @JvmField
    var debug = false

    @JvmField
    var isBeta = false

    @JvmField
    var isTest = false

    @JvmField
    var isTestMode = false

    @JvmField
    var logEnabled = true

    @JvmField
    var checksEnabled = false

    @JvmField
    var assertsEnabled = false

    /** Developer build: shorter periods and extra tools. */
    @JvmField
    var development = false

    /** Automated test run. */
    @JvmField
    var testing = false

    @JvmField
    var isLite = false

    @JvmField
    var demo = false

    @JvmField
    var USE_TEST_ADS = false

    /** Ads behave as for a developer: the interstitial may show on the first run. */
    @JvmField
    var isDebugAds = false

    @JvmField
    var DEBUG_LOG = false

    // Developer options.
    /** Multiplies effect durations (1 = as designed). */
    @JvmField
    var durationScale = 1f

    /** Divides animation time (1 = real time). */
    @JvmField
    var timeScale = 1f

    @JvmField
    var skipEffects = false

    @JvmField
    var animalsEnabled = true

    @JvmField
    var disableQuickScale = false

    @JvmField
    var ignoreTrafficSide = false

    @JvmField
    var keepLaneDirection = false

    @JvmField
    var showSeasonOverride = false

    @JvmField
    var showAdvancedSection = false

    /** Sets the debug switches together. */
    @JvmStatic
    fun setDebugMode(value: Boolean) {
        isDebug = value
        debug = value
        checksEnabled = value
        assertsEnabled = value
    }
}
