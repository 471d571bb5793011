/*
 * A mutable pair of latitude and longitude with value equality and a hash built from both
 * coordinates.
 */
package rs.lib.mp.geo

/**
 * A place on the Earth: latitude (north positive) and longitude (east positive), in degrees.
 */
class EarthPosition(
    @JvmField var latitude: Double = 0.0,
    @JvmField var longitude: Double = 0.0
) {
    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude

    override fun equals(other: Any?): Boolean {
        // Double == compares by IEEE rules here, so a position with a NaN coordinate is never
        // equal to any position.
        return other is EarthPosition && other.latitude == latitude && other.longitude == longitude
    }

    override fun hashCode(): Int = latitude.hashCode() * 31 + longitude.hashCode()

    override fun toString(): String = "lat=$latitude, lon=$longitude"
}
