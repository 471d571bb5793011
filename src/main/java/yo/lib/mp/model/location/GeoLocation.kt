/*
 * Holds one measured device fix as an immutable value: latitude and longitude in degrees, altitude
 * defaulting to 0 when not given, and accuracy defaulting to NaN when unknown.
 */
package yo.lib.mp.model.location

/**
 * The device's measured position, used when the home follows it.
 */
class GeoLocation {
    /** One fix: degrees, metres above the sea and the accuracy radius in metres. */
    class Position(
        private val latitude: Double,
        private val longitude: Double,
        private val altitude: Double = 0.0,
        private val accuracy: Float = Float.NaN
    ) {
        fun getLatitude(): Double = latitude
        fun getLongitude(): Double = longitude
        fun getAltitude(): Double = altitude
        fun getAccuracy(): Float = accuracy
    }
}
