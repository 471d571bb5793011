package yo.lib.gl.ui.weather

/**
 * Picks the icons of weather states; the host model holds the one instance. The weather screens
 * add the picking they need.
 */
class WeatherIconPicker
