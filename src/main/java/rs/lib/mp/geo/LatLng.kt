/*
 * An immutable pair of latitude and longitude compared by value. Because the class is open, a
 * subclass instance with the same coordinates equals a plain LatLng.
 */
package rs.lib.mp.geo

/**
 * A point given by latitude and longitude, in degrees: a map position, a station, a location.
 */
open class LatLng(private val latitude: Double, private val longitude: Double) {
    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = latitude.hashCode() * 31 + longitude.hashCode()

    override fun toString(): String = "LatLng($latitude, $longitude)"
}
