/*
 * Holds the id of the location on screen, passing each new id through
 * LocationIds.normalizeIdOrNull before keeping it.
 */
package yo.lib.mp.model.location

/**
 * The location the user looks at now; null means the home.
 */
class LocationSelection {
    private var locationId: String? = null

    fun getLocationId(): String? = locationId

    fun setLocationId(value: String?) {
        locationId = LocationIds.normalizeIdOrNull(value)
    }
}
