/*
 * Turns a float reading into display text chosen by aspect name. Distances become metres or
 * kilometres, temperatures become whole degrees, and any other aspect gets one decimal. NaN always
 * gives "?".
 */
package rs.lib.mp.unit

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Formats a reading of one aspect ("distance" in metres, "temperature" in °C) for display, in
 * metric units.
 */
object UnitFormatter {

    @JvmStatic
    fun formatValue(aspect: String, value: Float, withUnit: Boolean): String {
        if (value.isNaN()) return "?"
        // Temperature rounds to an int, so 21.6 gives "22°C" or "22°". Other aspects use
        // Locale.US, so the decimal mark is always a dot.
        return when (aspect) {
            "distance" -> formatDistance(value, withUnit)
            "temperature" -> value.roundToInt().toString() + if (withUnit) "°C" else "°"
            else -> String.format(Locale.US, "%.1f", value)
        }
    }

    /** The same as [formatValue]. */
    @JvmStatic
    fun format(aspect: String, value: Float, withUnit: Boolean): String = formatValue(aspect, value, withUnit)

    private fun formatDistance(metres: Float, withUnit: Boolean): String {
        // Below 1000 m in magnitude the metres are rounded: 845.4 gives "845 m".
        if (abs(metres) < 1000) return metres.roundToInt().toString() + if (withUnit) " m" else ""
        val km = metres / 1000f
        // Below 10 km the text has one decimal with a trailing ".0" dropped: 2500 gives "2.5" and
        // 3000 gives "3". From 10 km on it shows whole kilometres, so 12600 gives "13".
        val text = if (km < 10) String.format(Locale.US, "%.1f", km).removeSuffix(".0") else km.roundToInt().toString()
        return text + if (withUnit) " km" else ""
    }
}
