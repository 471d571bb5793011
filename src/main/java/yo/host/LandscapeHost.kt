/*
 * Picks the landscape id for a location by resolving the id, reading the location's info and
 * falling back to the plain sky landscape.
 */
package yo.host

import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.model.location.LocationInfos
import yo.lib.mp.model.location.LocationModel

/** Which landscape the app shows for a location. */
class LandscapeHost(private val locationModel: LocationModel) {
    /**
     * The location's own landscape (a district's city's), else the server's choice for it, else
     * the plain sky.
     */
    fun getLandscapeIdForLocation(locationId: String?): String {
        val id = locationModel.resolveId(locationId)
        // An id that doesn't resolve, or one without stored info, leaves info null, so the result
        // is SkyLandscape.ID.
        val info = if (id == null) null else LocationInfos.get(id)
        return info?.getLandscapeIdOrDefault() ?: SkyLandscape.ID
    }
}
