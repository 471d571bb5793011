/*
 * Picks one localized sky label by precedence: thunderstorm first, then rain, then snow, and only
 * then the cloud value.
 */
package yo.lib.mp.model.weather

import app.lib.model.weather.core.Weather
import rs.lib.mp.locale.Localization

/** The sky of a weather reading in words: thunderstorm, rain or snow, else the cloud cover. */
object WeatherText {
    @JvmStatic
    fun formatSky(weather: Weather): String {
        val sky = weather.sky
        if (sky.isThunderstorm()) return Localization.get("Thunderstorm")
        val precipitation = sky.precipitation
        if (precipitation.isRain()) return Localization.get("Rain")
        if (precipitation.isSnow()) return Localization.get("Snow")
        // Any cloud value other than the four named ones is shown as Clear.
        return when (sky.clouds.getValue()) {
            "fair" -> Localization.get("Fair")
            "partlyCloudy" -> Localization.get("Partly cloudy")
            "mostlyCloudy" -> Localization.get("Mostly cloudy")
            "overcast" -> Localization.get("Overcast")
            else -> Localization.get("Clear")
        }
    }
}
