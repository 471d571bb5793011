/*
 * Turns a Weather's temperature value into a short text label.
 */
package yo.lib.mp.model.weather

import app.lib.model.weather.core.Weather
import kotlin.math.roundToInt

/**
 * Weather readings as text. Temperatures are in whole degrees Celsius.
 */
object WeatherFormatter {
    /**
     * The temperature, e.g. "12°", "-3°"; with the unit "12°C"; with [plusSign] a positive
     * temperature gets a "+". An unknown temperature gives "?".
     */
    fun formatTemperature(weather: Weather, withUnit: Boolean, plusSign: Boolean): String {
        val value = weather.temperature.getValue()
        if (value.isNaN()) return "?"
        // Rounds half up: 2.5 gives 3, -2.5 gives -2, and -0.4 gives "0°". A value that rounds to
        // 0 never gets a plus sign.
        val degrees = value.roundToInt()
        val sign = if (plusSign && degrees > 0) "+" else ""
        return sign + degrees + "°" + if (withUnit) "C" else ""
    }
}
