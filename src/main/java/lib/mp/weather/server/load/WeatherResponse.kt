/*
 * Pairs a request with the server's document, which is null when the download failed.
 */
package lib.mp.weather.server.load

import app.lib.model.weather.core.WeatherRequest
import kotlinx.serialization.json.JsonElement

/**
 * What the weather server answered to a request: the document, or nothing when the download
 * failed.
 */
class WeatherResponse(val request: WeatherRequest, val json: JsonElement?) {
    val isSuccess: Boolean
        get() = json != null
}
