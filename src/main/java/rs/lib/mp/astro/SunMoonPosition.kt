/*
 * A plain holder of four numbers that AstroCalculator fills. assign copies all four, so another
 * holder keeps a snapshot across later calculations.
 */
package rs.lib.mp.astro

/**
 * Where the sun or the moon stands in the sky of a place: [altitude] above the horizon without
 * refraction, [elevation] as seen (with atmospheric refraction), [azimuth] from the north towards
 * the east, all in degrees; [distance] in km.
 */
class SunMoonPosition {
    @JvmField
    var altitude = 0.0

    @JvmField
    var elevation = 0.0

    @JvmField
    var azimuth = 0.0

    @JvmField
    var distance = 0.0

    fun assign(p: SunMoonPosition) {
        altitude = p.altitude
        elevation = p.elevation
        azimuth = p.azimuth
        distance = p.distance
    }

    /**
     * distance is left out of the text.
     */
    override fun toString(): String = "altitude=$altitude, elevation=$elevation, azimuth=$azimuth"
}
