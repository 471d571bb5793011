/*
 * Immutable holder of one location id, which may be null.
 */
package yo.lib.mp.model.location

/**
 * The location whose weather is shown live (for example by the wallpaper).
 */
class LiveWeatherInfo(private val locationId: String?) {
    fun getLocationId(): String? = locationId
}
