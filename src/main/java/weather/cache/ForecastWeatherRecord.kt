/*
 * Cached forecast or nowcasting intervals, kept in file order and linked by next so a reader can
 * walk forward from a found interval. A forecast reads both updateTime and intervals from one
 * object. Nowcasting takes the update time from the weather object and the intervals from a
 * separate object. writeContent always writes the forecast form, so any record read back from a
 * file goes through readForecastJson.
 */
package weather.cache

import app.lib.model.weather.core.WeatherInterval
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.time.Clock

/**
 * The cached forecast or nowcasting: weather intervals, each with start and end, chained by
 * their next field. Server form: {"updateTime": {...}, "intervals": [{"start": ISO, "end": ISO,
 * weather readings...}, ...]}.
 */
class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    CacheRecord(locationId, requestId, providerId) {

    val intervals = ArrayList<WeatherInterval>()

    /** When the provider last updated the forecast (GMT ms). */
    var providerUpdateTime: Long = 0L
        private set

    private var lastUpdateTime: Long = 0L

    fun setLastUpdateTime(time: Long) {
        lastUpdateTime = time
    }

    fun getLastUpdateTime(): Long = lastUpdateTime

    fun readForecastJson(weatherJson: JsonObject?) {
        // The provider time is read from updateTime.value.
        providerUpdateTime = Clock.parseTime(JsonUtils.findString(JsonUtils.findObject(weatherJson, "updateTime"), "value"))
        readIntervals(weatherJson)
    }

    /** Nowcasting intervals come in their own object; the update time is the current weather's. */
    fun readNowcastingJson(weatherJson: JsonObject?, nowcastingJson: JsonObject) {
        providerUpdateTime = Clock.parseTime(JsonUtils.findString(JsonUtils.findObject(weatherJson, "updateTime"), "value"))
        readIntervals(nowcastingJson)
    }

    private fun readIntervals(json: JsonObject?) {
        // Intervals are replaced, not merged; a missing or non-array "intervals" leaves the list
        // empty.
        intervals.clear()
        val array = json?.get("intervals") as? JsonArray ?: return
        var previous: WeatherInterval? = null
        for (e in array) {
            // Non-object entries are skipped without breaking the chain: the next object links to
            // the last interval read.
            val o = e as? JsonObject ?: continue
            val interval = WeatherInterval()
            interval.start = Clock.parseTime(JsonUtils.findString(o, "start"))
            interval.end = Clock.parseTime(JsonUtils.findString(o, "end"))
            // Weather readings sit beside start and end in the same object.
            interval.weather.parseJson(o)
            interval.weather.applyChanges()
            // Each interval's next is set to the following interval; nothing sets next on the last
            // one.
            previous?.next = interval
            previous = interval
            intervals.add(interval)
        }
    }

    /** The interval that holds [time], or null. */
    fun findInterval(time: Long): WeatherInterval? = intervals.firstOrNull { time >= it.start && time < it.end }

    override fun writeContent(map: MutableMap<String, JsonElement>) {
        val list = intervals.map { interval ->
            val m = LinkedHashMap<String, JsonElement>()
            // Written in the shape readForecastJson reads: one object per interval with start, end
            // and readings, and the update time wrapped as {"value": ...}.
            m["start"] = JsonPrimitive(Clock.formatTime(interval.start))
            m["end"] = JsonPrimitive(Clock.formatTime(interval.end))
            interval.weather.writeTo(m)
            JsonObject(m)
        }
        val w = LinkedHashMap<String, JsonElement>()
        w["updateTime"] = JsonObject(mapOf("value" to JsonPrimitive(Clock.formatTime(providerUpdateTime))))
        w["intervals"] = JsonArray(list)
        map["weather"] = JsonObject(w)
    }

    override fun readRecordJson(json: JsonObject) {
        super.readRecordJson(json)
        readForecastJson(JsonUtils.findObject(json, "weather"))
    }
}
