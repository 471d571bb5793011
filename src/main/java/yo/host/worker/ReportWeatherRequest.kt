/*
 * A mutable report that round-trips through WorkManager Data: toData writes each field under its
 * own key and fromData reads the same keys back.
 */
package yo.host.worker

import androidx.work.Data

/**
 * One weather report of the user: the weather seen outside, how long to keep it, when and where
 * (a location id, or the measured position with its accuracy; NaN accuracy for a location's own
 * coordinates).
 */
class ReportWeatherRequest {
    var weather: String? = null
    var keepInterval = 0L
    var time = 0L
    var latitude = 0.0
    var longitude = 0.0
    var altitude = 0.0
    var accuracy = Float.NaN
    var locationId: String? = null

    /**
     * These keys must match those in fromData; a key that differs reads back as its default.
     */
    fun toData(): Data = Data.Builder()
        .putString("weather", weather)
        .putLong("keepInterval", keepInterval)
        .putLong("time", time)
        .putDouble("latitude", latitude)
        .putDouble("longitude", longitude)
        .putDouble("altitude", altitude)
        .putFloat("accuracy", accuracy)
        .putString("locationId", locationId)
        .build()

    companion object {
        @JvmStatic
        fun fromData(data: Data): ReportWeatherRequest = ReportWeatherRequest().also {
            it.weather = data.getString("weather")
            // A missing key yields the default: 0 for the numbers, NaN for accuracy and null for
            // the strings. These are the same values a new request starts with.
            it.keepInterval = data.getLong("keepInterval", 0L)
            it.time = data.getLong("time", 0L)
            it.latitude = data.getDouble("latitude", 0.0)
            it.longitude = data.getDouble("longitude", 0.0)
            it.altitude = data.getDouble("altitude", 0.0)
            it.accuracy = data.getFloat("accuracy", Float.NaN)
            it.locationId = data.getString("locationId")
        }
    }
}
