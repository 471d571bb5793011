/*
 * Reads general options from the read tree and writes them into the write tree, creating the
 * "general" object on the first write. Nothing here saves the tree.
 */
package yo.host.config.general

import org.json.JSONObject
import yo.lib.model.repository.Options

/**
 * General options kept in the app's options tree under "general"; the caller saves them with
 * `Options.getWrite().apply()`.
 */
object GeneralOptions {
    private fun general(): JSONObject {
        val root = Options.getWrite().getJson()
        // Without this step, a first write into a tree that lacks "general" would have no object
        // to go into.
        return root.optJSONObject("general") ?: JSONObject().also { root.put("general", it) }
    }

    /** Minutes the device clock is off the weather server's, rounded to half-hours. */
    @JvmStatic
    fun getGmtCorrection(): Int = Options.getRead().getJson().optJSONObject("general")?.optInt("gmtCorrection", 0) ?: 0

    @JvmStatic
    fun setGmtCorrection(minutes: Int) {
        general().put("gmtCorrection", minutes)
    }

    /** Whether weather is shown and loaded; on unless switched off. */
    @JvmStatic
    fun isWeatherEnabled(): Boolean = Options.getRead().getJson().optJSONObject("general")?.optBoolean("weatherEnabled", true) ?: true
}
