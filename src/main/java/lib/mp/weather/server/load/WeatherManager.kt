/*
 * Keeps the first home's provider choices in memory, read once from a JSON file in the weather
 * cache and written back by save. Also holds the dispatcher that announces finished weather loads.
 */
package lib.mp.weather.server.load

import app.lib.model.weather.core.WeatherSettings
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.file.File
import rs.lib.mp.file.Files
import rs.lib.mp.json.JsonUtils

/**
 * Where finished weather loads are announced, and the store of the providers the server chose
 * for the first home location (null meaning the default one), kept in first_home.json beside
 * the weather cache.
 */
object WeatherManager {
    @JvmField
    val onLoadTaskFinish = EventDispatcher<Event>()

    class FirstHomeInfo(val locationId: String) {
        private val providerIds = LinkedHashMap<String, String?>()

        fun getProviderId(requestId: String): String? = providerIds[requestId]

        fun setProviderId(requestId: String, providerId: String?) {
            // A null provider is kept in memory, but toJson leaves it out, so after a reload it
            // reads back as absent.
            providerIds[requestId] = providerId
        }

        fun toJson(): JsonObject {
            val map = LinkedHashMap<String, JsonElement>()
            map["locationId"] = JsonPrimitive(locationId)
            // Only locationId and the non-null providers are written, keyed by request id.
            for ((k, v) in providerIds) if (v != null) map[k] = JsonPrimitive(v)
            return JsonObject(map)
        }
    }

    private var firstHome: FirstHomeInfo? = null
    private var loaded = false

    private fun path(): String = WeatherSettings.getCache().getCachePath() + "/first_home.json"

    fun getFirstHomeInfo(): FirstHomeInfo? {
        if (!loaded) {
            // Set before reading, so a missing or unreadable file is not read again and null stays
            // the answer.
            loaded = true
            val text = File(path()).readText() ?: return firstHome
            val json = JsonUtils.parse(text) as? JsonObject ?: return firstHome
            val id = JsonUtils.findString(json, "locationId") ?: return firstHome
            // Only the current and forecast providers are read back; any other request id is not
            // restored.
            firstHome = FirstHomeInfo(id).also { info ->
                for (requestId in listOf("current", "forecast")) info.setProviderId(requestId, JsonUtils.findString(json, requestId))
            }
        }
        return firstHome
    }

    fun createFirstHomeInfo(homeId: String): FirstHomeInfo? {
        val info = FirstHomeInfo(homeId)
        firstHome = info
        // Marks the data loaded, so a later get does not replace this info with the file's
        // contents.
        loaded = true
        return info
    }

    fun getDefaultProviderId(requestId: String): String = WeatherSettings.getDefaultProviderId(requestId)

    fun save() {
        // Without a first home, nothing is written.
        val info = firstHome ?: return
        File(WeatherSettings.getCache().getCachePath()).makeDirs()
        // The write task is started here and not awaited.
        Files.createWriteTask(path(), JsonUtils.format(info.toJson())).start()
    }
}
