/*
 * Cached current weather: one Weather stored under "weather" beside the common record fields.
 * Reading parses that object into the weather and then applies the changes. Writing serialises the
 * weather into a new object.
 */
package weather.cache

import app.lib.model.weather.core.Weather
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * The cached current weather.
 */
class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    CacheRecord(locationId, requestId, providerId) {

    val weather = Weather()

    fun readJson(json: JsonObject?) {
        weather.parseJson(json)
        // applyChanges follows every parse, including reads from a cache file.
        weather.applyChanges()
    }

    override fun writeContent(map: MutableMap<String, JsonElement>) {
        val w = LinkedHashMap<String, JsonElement>()
        weather.writeTo(w)
        map["weather"] = JsonObject(w)
    }

    override fun readRecordJson(json: JsonObject) {
        super.readRecordJson(json)
        readJson(JsonUtils.findObject(json, "weather"))
    }
}
