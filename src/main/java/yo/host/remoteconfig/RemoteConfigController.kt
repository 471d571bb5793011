/*
 * Schedules and runs hourly downloads of a remote configuration and offers typed readings of its
 * values for discounts, SKUs, updates, background downloads and ads. start() either downloads at
 * once, when no attempt is recorded or the last one is over an hour old, or arms a timer for the
 * time left, and each timer tick starts another fetch task. A task's start hook records the
 * attempt time and holds the task as pending. Its finish hook clears the task and, on success,
 * records the download time, activates the fetched values and fires changeListeners before the
 * next download is scheduled. Both times live in preferences behind one shared Timestamps object,
 * so every instance and every restart sees the same history.
 */
package yo.host.remoteconfig

import android.content.SharedPreferences
import android.os.Build
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.mp.event.Signal
import rs.lib.android.system.VersionInfo
import rs.lib.mp.Config
import rs.lib.mp.Diagnostics
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.time.Clock
import rs.lib.mp.time.RepeatTimer
import yo.host.HostApp
import yo.host.model.PlatformInfo
import yo.host.model.AppStore
import yo.host.model.options.PreferenceStore
import java.util.Date

class RemoteConfigController(
    var remoteConfig: RemoteConfig
) {
    /**
     * Keeps the two persisted times as strings formatted by Clock: the attempt time is written
     * when a fetch starts, the download time only after a fetch succeeds.
     */
    private class Timestamps {
        val lastAttemptTimestamp: Long
            get() {
                val timeString =
                    PreferenceStore.getPreferences().getString("remoteConfigDownloadAttemptTimestamp", null)
                return Clock.parseTime(timeString)
            }

        val lastDownloadTimestamp: Long
            get() {
                val timeString =
                    PreferenceStore.getPreferences().getString("remoteConfigDownloadTimestamp", null)
                return Clock.parseTime(timeString)
            }

        fun clearAttemptTimestamp() {
            // Clears by writing time 0 rather than removing the key.
            setAttemptTimestamp(0)
        }

        fun setAttemptTimestamp(value: Long) {
            val preferences: SharedPreferences =
                PreferenceStore.getPreferences()
            val editor = preferences.edit()
            editor.putString(
                "remoteConfigDownloadAttemptTimestamp",
                Clock.formatTime(value)
            )
            editor.apply()
        }

        fun setDownloadTimestamp(value: Long) {
            val preferences: SharedPreferences =
                PreferenceStore.getPreferences()
            val editor = preferences.edit()
            editor.putString("remoteConfigDownloadTimestamp", Clock.formatTime(value))
            editor.apply()
        }

        /**
         * Tests only whether a download time is stored, using Clock.isNull; the age of that time
         * is not checked.
         */
        val isDownloadFresh: Boolean
            get() {
                val downloadTimestamp = this.lastDownloadTimestamp
                return !Clock.isNull(downloadTimestamp)
            }
    }

    /**
     * Dispatched with null after fetched values were activated; onChange returns this same signal.
     */
    var changeListeners =
        Signal<Any?>()
    /**
     * Built in start(). scheduleNextDownload needs it to exist, and onDownloadFinished only
     * reaches that call while isStarted is true.
     */
    private lateinit var nextDownloadTimer: RepeatTimer
    /**
     * Set by onDownloadStarted and cleared by onDownloadFinished; start() begins no new download
     * while it is set.
     */
    private var pendingDownloadTask: Task? =
        null
    private var isStarted = false
    private val tickListener: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(event: Event) {
                onTick(this@RemoteConfigController)
            }
        }

    /**
     * Order matters: the time is saved and the values are activated before listeners hear of it,
     * so they read the new values.
     */
    private fun onDownloadSuccess() {
        Log2.log("Remote config download success")
        timestamps.setDownloadTimestamp(Clock.now())
        remoteConfig.activate()
        changeListeners.dispatch(null)
    }

    /**
     * The delay is whatever is left of the hour since the last attempt, so an attempt 40 minutes
     * ago gives 20 minutes. Debug mode forces 30 s, and a negative delay, such as for an attempt
     * 70 minutes ago, becomes one minute.
     */
    private fun scheduleNextDownload() {
        val now = Clock.now()
        val lastFetchTime =
            timestamps.lastAttemptTimestamp
        var delay: Long
        if (lastFetchTime != 0L) {
            delay = lastFetchTime + downloadIntervalMs - now
        } else {
            Log2.error("RemoteConfigController.scheduleNextDownloadTick(), lastFetchTime is null")
            delay = downloadIntervalMs
        }
        if (debugMode) {
            delay = 30000
        }
        if (delay < 0) {
            delay = (1000 * 60).toLong()
        }
        nextDownloadTimer.apply {
            this.delay = delay
            reset()
            start()
        }
    }

    private fun startDownload() {
        val task = createDownloadTask()
        task.start()
    }

    /**
     * Runs on each timer tick. A task that is still pending is only reported to diagnostics, and a
     * new download starts regardless.
     */
    private fun tickDownload() {
        Log2.log("RemoteConfigController.tickDownload()")
        if (pendingDownloadTask != null) {
            Diagnostics.error(IllegalStateException("myPendingDownloadTask is not null"))
        }
        startDownload()
    }

    /**
     * Creates download task. Start it and the download will start.
     */
    fun createDownloadTask(): Task {
        // Passes cacheExpirationSec, (3 600 000 - 300 000) / 1000 = 3300 s, to the fetch task, or
        // 0 in debug mode.
        var cacheExpiration =
            cacheExpirationSec
        if (debugMode) {
            cacheExpiration =
                0
        }
        Log2.log("cacheExpiration=" + cacheExpiration)
        val task = remoteConfig.createFetchTask(cacheExpiration)
        // These hooks tie any task made here to the controller: its start records the attempt, and
        // its finish applies the result and reschedules.
        task.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                onDownloadStarted(task)
            }
        })
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                onDownloadFinished(task)
            }
        })
        return task
    }

    /**
     * Runs on every finish, failed or not, so a failed fetch still reschedules; only a success
     * updates the download time and activates values.
     */
    fun onDownloadFinished(task: Task) {
        pendingDownloadTask = null
        if (task.isSuccess()) {
            onDownloadSuccess()
        }
        if (isStarted) {
            scheduleNextDownload()
        }
    }

    /**
     * The age is now minus the last attempt. For example, an attempt 20 minutes ago gives 1 200
     * 000 ms, which outside debug builds is logged as lastFetchAge 20.0 minutes together with an
     * error.
     */
    fun onDownloadStarted(task: Task?) {
        val now = Clock.now()
        var lastFetchTime =
            timestamps.lastAttemptTimestamp
        if (lastFetchTime != 0L) {
            lastFetchTime = now - lastFetchTime
            // reported when the last attempt is less than 50 minutes old
            if (lastFetchTime < 3000000L && !debugMode && !Config.isDebug) {
                Diagnostics.setFloat("lastFetchAge", lastFetchTime / (1000 * 60).toFloat())
                Diagnostics.error(RuntimeException("Remote config is fetched too much frequently"))
            }
        }
        // The attempt is recorded at start, so failed fetches also count toward the hourly spacing
        // used by shouldDownload and scheduleNextDownload.
        timestamps.setAttemptTimestamp(now)
        pendingDownloadTask = task
    }

    fun getBoolean(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }

    /**
     * Reads subscription_discount_percent when billing is in subscription mode, and
     * discount_percent otherwise.
     */
    val discountPercent: Long
        get() {
            var valueName =
                "discount_percent"
            if (HostApp.getInstance().getBillingModel().isSubscriptionMode()) {
                valueName =
                    "subscription_discount_percent"
            }
            return getLong(valueName)
        }
    /**
     * Null when there is no discount, otherwise one id per calendar month. Date.month is
     * zero-based and year counts from 1900, so March of year Y yields discountSale_2/Y.
     */
    val discountSaleId: String?
        get() {
            if (!hasDiscount) {
                return null
            }
            val date = Date()
            return "discountSale_" + date.month + "/" + (date.year + 1900)
        }

    fun getLong(key: String): Long {
        return remoteConfig.getLong(key)
    }

    /** The value under [key]; null when neither the defaults nor the server hold it. */
    fun getString(key: String): String? {
        return remoteConfig.getString(key)
    }

    /** The running sale's discount in percent; 0 when no sale is on. */
    fun getSalePercent(): Long {
        return discountPercent
    }

    /** Fires after fetched values were put in force; the same signal as [changeListeners]. */
    val onChange: Signal<Any?>
        get() = changeListeners

    /**
     * Turns a percent into a fraction from 0 to 1: 45 gives 0.45, 150 is capped at 1, and -5 is
     * raised to 0.
     */
    val medMaskPercent: Float
        get() {
            return Math.min(1f, Math.max(0f, getLong("med_mask_percent") / 100f))
        }
    val releaseVersionCode: Long
        get() {
            return getLong("release_version_code")
        }

    /**
     * Locked when the flag is on or the installed version is older than the remote threshold;
     * version 500 with a threshold of 510 is locked.
     */
    fun isInternetAccessLocked(): Boolean {
        val hostContext =
            HostApp.getInstance().getContext()
        val versionCode = VersionInfo.getVersionCode(hostContext)
        val versionCodeThreshold: Long =
            remoteConfig.getLong("internet_access_lock_before_version_code")
        return remoteConfig.getBoolean("internet_access_lock") || versionCode < versionCodeThreshold
    }

    fun getSku(key: String): String? {
        var result =
            remoteConfig.getString(key)
        // On the Huawei store, the monthly SKU unlimited_monthly becomes unlimited_monthly_fixed;
        // every other key and store gets the raw value.
        if ("month_sku" == key && "unlimited_monthly" == result) {
            if (PlatformInfo.store == AppStore.HUAWEI) {
                result =
                    "unlimited_monthly_fixed"
            }
        }
        return result
    }

    /**
     * Accepts only current and forecast; any other id is logged and throws. The key is built from
     * the id, as in current_download_on_user_entrance_timeout_sec.
     */
    fun getDownloadTimeoutMs(requestId: String): Long {
        if ("current" != requestId && "forecast" != requestId) {
            Diagnostics.setString("requestId", requestId)
            throw IllegalStateException("Unexpected requestId")
        }
        val timeoutSec: Long =
            getLong(requestId + "_download_on_user_entrance_timeout_sec")
        // Outside debug builds, any value under 300 s, -1 included, is reported and returns -1,
        // while 600 s returns 600 000 ms. In debug builds -1 stays -1 and other values become
        // milliseconds.
        if (timeoutSec < 300 && !Config.isDebug) {
            Diagnostics.setLong("timeoutSec", timeoutSec)
            Diagnostics.error(IllegalStateException("timeoutSec is less than expected, skipped"))
            return -1
        }
        return if (timeoutSec != -1.toLong()) timeoutSec * 1000 else -1
    }

    val isBackgroundDownloadForbidden: Boolean
        get() {
            val thresholdApi: Long =
                remoteConfig.getLong("aggressive_background_download_forbidden_since_android_api")
            // Forbidden when the device API level is at or above the remote threshold.
            return Build.VERSION.SDK_INT >= thresholdApi
        }
    /**
     * Any nonzero percent, negative ones included, counts as a discount.
     */
    val hasDiscount: Boolean
        get() {
            val discountPercent = this.discountPercent
            return discountPercent != 0L
        }

    fun shouldDownload(): Boolean {
        val now = Clock.now()
        val lastTimestamp =
            timestamps.lastAttemptTimestamp
        // An attempt 61 minutes ago qualifies and one 59 minutes ago does not; debug mode always
        // passes.
        return lastTimestamp == 0L || now - lastTimestamp > downloadIntervalMs || debugMode
    }

    fun isMandatoryUpdate(): Boolean {
        val versionCode =
            VersionInfo.getVersionCode(ContextHolder.getContext())
        return versionCode < getLong("mandatory_version_code")
    }

    fun isUpdateRequired(): Boolean {
        val versionCode =
            VersionInfo.getVersionCode(ContextHolder.getContext())
        return versionCode < releaseVersionCode
    }

    /**
     * A null value means no limit, and all limits every provider. Otherwise the value is a
     * |-separated list matched by substring, so foo|bar limits provider id xfoo.
     */
    fun isBackgroundWeatherLimited(providerId: String?): Boolean {
        val sku =
            getSku("limit_background_weather") ?: return false
        if ("all" == sku) {
            return true
        }
        if (providerId == null) {
            return false
        }

        val providers =
            sku.split("|").toTypedArray()
        for (ourProvider in providers) {
            if (providerId.contains(ourProvider)) {
                return true
            }
        }
        return false
    }

    /**
     * Start scheduler.
     */
    fun start() {
        // isStarted is set first so that a download finishing later reschedules. Each call builds
        // a new timer with a one-hour delay, which scheduleNextDownload then overrides.
        isStarted = true
        Log2.log("RemoteConfigController.start()")
        nextDownloadTimer =
            RepeatTimer(60L * 60 * 1000, 1)
        nextDownloadTimer.onTick.addListener(tickListener)
        if (shouldDownload()) {
            // A pending download is left to run; its finish hook will schedule the next one.
            if (pendingDownloadTask != null) {
                return
            }
            startDownload()
        } else {
            scheduleNextDownload()
        }
    }

    /**
     * Whether to show the post splash interstitial: only if `post_splash_interstitial` remote config flag is set to true
     * and it's `psi_minimal_launch_count`th launch or later
     */
    fun shouldShowPostSplashInterstitial(): Boolean {
        val shouldDisplay = getBoolean("post_splash_interstitial")
        val launchCount = PreferenceStore.getLaunchCount()
        val minimalLaunch: Long =
            getLong("psi_minimal_launch_count")
        return shouldDisplay && launchCount >= minimalLaunch
    }

    companion object {
        private val timestamps =
            Timestamps()

        /**
         * Debug mode cuts the schedule to 30 s, passes a cache expiration of 0, makes
         * shouldDownload always pass, and silences the frequency report.
         */
        @JvmField
        var debugMode =
            false
        private val downloadIntervalMs: Long =
            1000L * 60 * 60
        // download interval minus 5 minutes, in seconds
        private val cacheExpirationSec =
            Math.max(0, ((downloadIntervalMs - 1000 * 60 * 5) / 1000))

        @JvmStatic
        val isFresh: Boolean
            get() {
                return timestamps.isDownloadFresh
            }

        @JvmStatic
        fun resetAttempt() {
            timestamps.clearAttemptTimestamp()
        }

        private fun onTick(controller: RemoteConfigController) {
            controller.tickDownload()
        }
    }
}
