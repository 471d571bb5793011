/*
 * Base of the cached weather records. It holds the ids, error, station, freshness limit and times
 * shared by current and forecast records, and their JSON round trip. toJson writes the common
 * fields and lets the subclass add its content through writeContent. fromJson picks the subclass
 * by requestId and calls readRecordJson, which subclasses extend to read their content. isValid
 * judges freshness from downloadTime and maxAgeSec.
 */
package weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.time.Clock

/**
 * One cached weather response for a location, request and provider. It is valid while it has no
 * error and is younger than the server's max-age.
 */
abstract class CacheRecord(val locationId: String, val requestId: String, val providerId: String?) {

    fun interface RecordCallback {
        fun onRecordUpdate()
    }

    fun interface Callback {
        fun onResult(record: CacheRecord?)
    }

    /**
     * A non-null error makes the record invalid and is written under "error" with its id and
     * message.
     */
    var error: RsError? = null
    var stationId: String? = null
    var isDirty = false

    /** Seconds the response stays fresh, -1 when the server gave none. */
    var maxAgeSec: Int = -1

    /**
     * Both are GMT milliseconds as Clock measures them; requestTime backs timestamp and
     * downloadTime drives isValid.
     */
    private var requestTime = 0L
    private var downloadTime = 0L

    /** When the record was last asked for; old records are purged by it. */
    val timestamp: Long
        get() = requestTime

    fun setRequestTime(time: Long) {
        requestTime = time
    }

    fun setDownloadTime(time: Long) {
        downloadTime = time
    }

    fun getDownloadTime(): Long = downloadTime

    /** The provider the record holds weather of. */
    fun getId(): String? = providerId

    fun isValid(): Boolean {
        // A record with an error, with no download time or with no max-age counts as stale.
        if (error != null || Clock.isUnset(downloadTime) || maxAgeSec < 0) return false
        // A record downloaded at t with maxAgeSec 600 is valid until just before t + 600000 ms.
        // The product is a Long, so large ages do not overflow Int.
        return Clock.currentGmt() - downloadTime < maxAgeSec * 1000L
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        map["locationId"] = JsonPrimitive(locationId)
        map["requestId"] = JsonPrimitive(requestId)
        // Optional fields are left out when null rather than written as JSON null.
        providerId?.let { map["providerId"] = JsonPrimitive(it) }
        stationId?.let { map["stationId"] = JsonPrimitive(it) }
        map["requestTime"] = JsonPrimitive(Clock.formatTime(requestTime))
        map["downloadTime"] = JsonPrimitive(Clock.formatTime(downloadTime))
        map["maxAgeSec"] = JsonPrimitive(maxAgeSec)
        error?.let { e ->
            val errorMap = LinkedHashMap<String, JsonElement>()
            errorMap["id"] = JsonPrimitive(e.id)
            e.message?.let { errorMap["message"] = JsonPrimitive(it) }
            map["error"] = JsonObject(errorMap)
        }
        // Subclass content is added after the common fields and would replace any key of the same
        // name.
        writeContent(map)
        return JsonObject(map)
    }

    /** Reads what [toJson] wrote. */
    open fun readRecordJson(json: JsonObject) {
        stationId = JsonUtils.findString(json, "stationId")
        requestTime = Clock.parseTime(JsonUtils.findString(json, "requestTime"))
        downloadTime = Clock.parseTime(JsonUtils.findString(json, "downloadTime"))
        // A missing or non-numeric maxAgeSec reads as -1, so the record loads as stale.
        maxAgeSec = JsonUtils.findString(json, "maxAgeSec")?.toIntOrNull() ?: -1
        val e = JsonUtils.findObject(json, "error")
        // An error object without an id still restores as an error with id "error", so the record
        // stays invalid.
        error = if (e == null) null else RsError(JsonUtils.findString(e, "id") ?: "error", JsonUtils.findString(e, "message"))
    }

    protected abstract fun writeContent(map: MutableMap<String, JsonElement>)

    /**
     * The text includes isValid, so it depends on when it is built.
     */
    override fun toString(): String =
        "${javaClass.simpleName}(location=$locationId, request=$requestId, provider=$providerId, valid=${isValid()}, error=$error)"

    companion object {
        /** A record read back from its file, or null when the text is not a record. */
        @JvmStatic
        fun fromJson(json: JsonObject): CacheRecord? {
            // Without locationId or requestId the object is not a record, and the caller skips it.
            val locationId = JsonUtils.findString(json, "locationId") ?: return null
            val requestId = JsonUtils.findString(json, "requestId") ?: return null
            val providerId = JsonUtils.findString(json, "providerId")
            // Only requestId "current" gives a current-weather record; every other id is read as a
            // forecast.
            val record = if (requestId == "current") CurrentWeatherRecord(locationId, requestId, providerId)
            else ForecastWeatherRecord(locationId, requestId, providerId)
            record.readRecordJson(json)
            return record
        }
    }
}
