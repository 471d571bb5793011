/*
 * Reads the forecast download switch from the options read tree, true when it is absent. It writes
 * the switch into the write tree, creating "download" when needed.
 */
package yo.host.model.download

import yo.lib.model.repository.Options

/**
 * What the app downloads in the background, from the options tree ("download"); the forecast
 * is downloaded unless switched off.
 */
object DownloadPolicy {
    @JvmStatic
    fun isForecastDownloadEnabled(): Boolean =
        Options.getRead().getJson().optJSONObject("download")?.optBoolean("forecast", true) ?: true

    @JvmStatic
    fun setForecastDownloadEnabled(value: Boolean) {
        val root = Options.getWrite().getJson()
        val download = root.optJSONObject("download") ?: org.json.JSONObject().also { root.put("download", it) }
        // Nothing is saved here, and unlike NotificationOptions, no apply is called.
        download.put("forecast", value)
    }
}
