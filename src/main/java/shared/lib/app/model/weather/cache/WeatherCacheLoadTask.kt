/*
 * Reads every .json file in the cache directory during doRun and parses each into JSON, keyed by
 * file name. doFinish then applies them: user_weather.json goes to the user weather store, and
 * every other object that reads as a CacheRecord goes into the weather cache. File reading stays
 * in the run step and only model updates happen at finish.
 */
package shared.lib.app.model.weather.cache

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.TaskEvent
import app.lib.model.weather.core.WeatherRequest
import app.lib.model.weather.core.WeatherSettings
import kotlinx.serialization.json.JsonObject
import weather.cache.CacheRecord
import java.io.File

/**
 * Reads the weather cache files (one JSON document per location and request) off the main
 * thread at start. A file that is not JSON is dropped.
 */
class WeatherCacheLoadTask : RunnableTask<Any?>() {
    /** The documents read, by file name. */
    val records = LinkedHashMap<String, JsonElement>()

    override fun doRun() {
        val dir = getCacheDir()
        // Creates the directory on the first run, so listing finds an empty folder rather than
        // none.
        dir.mkdirs()
        // listFiles gives null when the directory cannot be listed; the task then ends with no
        // records.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        for (file in files) {
            try {
                records[file.name] = Json.parseToJsonElement(file.readText())
            } catch (e: IllegalArgumentException) {
                Log2.warn("WeatherCacheLoadTask: unreadable " + file.name + ", deleted")
                file.delete()
            }
        }
    }

    /** Hands the records read to the weather cache, on the thread the load was started on. */
    override fun doFinish(e: TaskEvent) {
        // Nothing is applied after a failed or cancelled run, even if some records were read.
        if (error != null || isCancelled) return
        val cache = WeatherSettings.getCache()
        for ((fileName, json) in records) {
            // Top-level arrays and primitives are skipped.
            val obj = json as? JsonObject ?: continue
            if (fileName == "user_weather.json") {
                WeatherSettings.userWeatherStore.readJson(obj)
                continue
            }
            val record = CacheRecord.fromJson(obj) ?: continue
            // The request key is rebuilt from the record's own ids, not from the file name.
            cache.putRecord(WeatherRequest(record.locationId, record.requestId, record.providerId), record, false, false)
        }
    }

    companion object {
        @JvmStatic
        fun getCacheDir(): File = File(ContextHolder.getContext().filesDir, "weather_cache")
    }
}
