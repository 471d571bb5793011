/*
 * Reads and writes the temperature notification switch in the options tree, and checks the system
 * settings that can block it.
 */
package yo.host.model.options

import rs.lib.android.system.SystemSettings
import rs.lib.mp.ContextHolder
import yo.host.HostApp
import yo.lib.model.repository.Options

/**
 * The temperature notification: whether the user turned it on (options tree,
 * "notifications"/"temperature"), and whether the system blocks it (all notifications off, or
 * its channel "prima" off).
 */
object NotificationOptions {
    const val TEMPERATURE_CHANNEL = "prima"

    @JvmStatic
    fun isTemperatureEnabled(): Boolean =
        Options.getRead().getJson().optJSONObject("notifications")?.optBoolean("temperature", false) ?: false

    @JvmStatic
    fun setTemperatureEnabled(value: Boolean) {
        // An unchanged value is not written, saved or signalled.
        if (value == isTemperatureEnabled()) return
        val root = Options.getWrite().getJson()
        val n = root.optJSONObject("notifications") ?: org.json.JSONObject().also { root.put("notifications", it) }
        n.put("temperature", value)
        Options.getWrite().apply()
        // Listeners of the ongoing-notification switch hear of the change after it has been saved.
        // When there is no app instance, the signal is skipped.
        HostApp.geti()?.onOngoingNotificationSwitch?.dispatch(null)
    }

    @JvmStatic
    fun isBlocked(): Boolean {
        val context = ContextHolder.getContext()
        // Either an app-wide notification block or the "prima" channel being off counts as
        // blocked.
        return !SystemSettings.areNotificationsEnabled(context) || !SystemSettings.isChannelEnabled(context, TEMPERATURE_CHANNEL)
    }
}
