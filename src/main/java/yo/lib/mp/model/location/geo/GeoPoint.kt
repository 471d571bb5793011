/*
 * A latitude/longitude pair whose season id lives in the location model, not in this object. Reads
 * and writes are forwarded to the model, and apply must follow a set for the change to be saved.
 */
package yo.lib.mp.model.location.geo

import rs.lib.mp.geo.LatLng
import yo.lib.mp.model.location.LocationModel

/**
 * The device's position as the home, with the user's season override for it, kept by the
 * location model; [apply] saves and announces a change.
 */
class GeoPoint(latitude: Double, longitude: Double, private val model: LocationModel) : LatLng(latitude, longitude) {
    fun getSeasonId(): String? = model.getGeoSeasonId()

    fun setSeasonId(value: String?) {
        model.setGeoSeasonId(value)
    }

    fun apply() {
        model.apply()
    }
}
