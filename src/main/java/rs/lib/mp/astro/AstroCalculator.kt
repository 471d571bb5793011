/*
 * Each query converts the stored time to days from J2000 and derives the body's right ascension
 * and declination from mean-anomaly series. It then turns them into altitude, refracted elevation
 * and azimuth for the place through local sidereal time. The moon also gets parallax and a
 * distance, and the phase compares the two ecliptic longitudes. Sunrise and sunset solve for an
 * hour angle around the nearest solar transit. Results land in two reused objects, so each call
 * overwrites what the previous one returned.
 */
package rs.lib.mp.astro

import rs.lib.mp.geo.EarthPosition
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Positions of the sun and the moon for a time ([setTime], UTC ms) and a place, the moon phase,
 * and sunrise/sunset. Low-precision formulas of positional astronomy (about 0.01° for the sun,
 * a fraction of a degree for the moon), counted in days from the J2000 epoch.
 */
class AstroCalculator {
    private var timeMs = 0L
    private val sunPosition = SunMoonPosition()
    private val moonPosition = SunMoonPosition()

    fun setTime(timeMs: Long) {
        this.timeMs = timeMs
    }

    fun getTime(): Long = timeMs

    /** The sun's position for the place; the object is reused on the next call. */
    fun getSunPosition(place: EarthPosition): SunMoonPosition {
        val d = toDays(timeMs)
        val eq = sunCoords(d)
        horizontal(d, place, eq[0], eq[1], sunPosition)
        sunPosition.distance = AU_KM
        return sunPosition
    }

    /** The moon's position for the place; the object is reused on the next call. */
    fun getMoonPosition(place: EarthPosition): SunMoonPosition {
        val d = toDays(timeMs)
        val m = moonCoords(d)
        horizontal(d, place, m[0], m[1], moonPosition)
        // Parallax in altitude: the moon is seen lower than from the Earth's centre.
        val parallax = asin(EARTH_RADIUS_KM / m[2]) * cos(moonPosition.altitude * RAD)
        // asin(R / distance) is the horizontal parallax, scaled down by cos(altitude). At 385001
        // km it is about 0.95 degrees, all of which is subtracted at altitude 0.
        moonPosition.altitude -= parallax / RAD
        // horizontal set elevation from the altitude before parallax, so elevation is recomputed
        // from the corrected altitude.
        moonPosition.elevation = moonPosition.altitude + refraction(moonPosition.altitude)
        moonPosition.distance = m[2]
        return moonPosition
    }

    /**
     * The moon's age as a fraction of the synodic month: 0 new moon, 0.25 first quarter,
     * 0.5 full moon, 0.75 last quarter.
     */
    fun getMoonPhase(): Double {
        val d = toDays(timeMs)
        val sunLon = sunEclipticLongitude(d)
        val moonLon = moonEclipticLongitude(d)
        // The longitudes are in radians and are divided by RAD into degrees. Kotlin's % keeps the
        // sign, hence the fix-up below. Example: the moon 90 degrees ahead of the sun gives 0.25,
        // and 30 degrees behind gives 330, which is 0.9167.
        var a = (moonLon - sunLon) / RAD % 360.0
        if (a < 0) a += 360.0
        return a / 360.0
    }

    /** The lit fraction of the moon's disc, 0..1. */
    fun getMoonIllumination(): Double = (1 - cos(getMoonPhase() * 2 * PI)) / 2

    /**
     * Sunrise of the UTC day that holds the time, in UTC ms, or NaN-time ([NO_EVENT]) when the sun
     * does not rise or set that day (polar day or night).
     */
    fun getSunrise(place: EarthPosition): Long = sunEvent(place, true)

    fun getSunset(place: EarthPosition): Long = sunEvent(place, false)

    private fun sunEvent(place: EarthPosition, rise: Boolean): Long {
        // Longitude is negated so that west is positive, as the transit formulas expect.
        val lw = -place.longitude * RAD
        val phi = place.latitude * RAD
        val d = toDays(timeMs)
        // n counts whole days to the solar transit nearest the time at this longitude, and ds is
        // that transit's approximate day number from J2000.
        val n = (d - J0 - lw / (2 * PI)).roundToLong().toDouble()
        val ds = J0 + lw / (2 * PI) + n
        val m = solarMeanAnomaly(ds)
        val l = eclipticLongitude(m)
        val dec = declination(l, 0.0)
        // Equation-of-time terms shift the mean transit to the true solar noon, given as a Julian
        // date.
        val transit = J2000 + ds + 0.0053 * sin(m) - 0.0069 * sin(2 * l)
        // This is the cosine of the hour angle at which the sun's centre reaches -0.833 degrees,
        // which covers refraction plus the sun's radius. Beyond ±1 the sun stays above or below
        // that height all day.
        val cosH = (sin(SUNRISE_ALTITUDE * RAD) - sin(phi) * sin(dec)) / (cos(phi) * cos(dec))
        if (cosH < -1 || cosH > 1) return NO_EVENT
        val h = acos(cosH)
        // The hour angle divided by 2π is the fraction of a day before or after transit.
        val jd = if (rise) transit - h / (2 * PI) else transit + h / (2 * PI)
        return fromJulian(jd)
    }

    companion object {
        /** Returned by [getSunrise]/[getSunset] when there is no such event that day. */
        const val NO_EVENT = Long.MIN_VALUE

        private const val RAD = PI / 180
        private const val DAY_MS = 86_400_000.0
        private const val J1970 = 2440588.0
        private const val J2000 = 2451545.0
        private const val J0 = 0.0009
        private const val OBLIQUITY = 23.4397 * RAD
        private const val SUNRISE_ALTITUDE = -0.833
        private const val AU_KM = 149_597_870.7
        private const val EARTH_RADIUS_KM = 6378.14

        /**
         * Julian days start at noon, hence the -0.5: ms 0 gives 2440587.5.
         */
        private fun toJulian(ms: Long): Double = ms / DAY_MS - 0.5 + J1970

        private fun fromJulian(j: Double): Long = ((j + 0.5 - J1970) * DAY_MS).roundToLong()

        private fun toDays(ms: Long): Double = toJulian(ms) - J2000

        private fun rightAscension(l: Double, b: Double): Double =
            atan2(sin(l) * cos(OBLIQUITY) - tan(b) * sin(OBLIQUITY), cos(l))

        private fun declination(l: Double, b: Double): Double =
            asin(sin(b) * cos(OBLIQUITY) + cos(b) * sin(OBLIQUITY) * sin(l))

        private fun siderealTime(d: Double, lw: Double): Double = RAD * (280.16 + 360.9856235 * d) - lw

        private fun solarMeanAnomaly(d: Double): Double = RAD * (357.5291 + 0.98560028 * d)

        private fun eclipticLongitude(m: Double): Double {
            // Equation of the centre: the gap between the mean and the true anomaly, at most about
            // 1.9 degrees.
            val center = RAD * (1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m))
            val perihelion = RAD * 102.9372
            // Adding the perihelion longitude and π turns the Earth's heliocentric longitude into
            // the sun's longitude as seen from the Earth.
            return m + center + perihelion + PI
        }

        private fun sunEclipticLongitude(d: Double): Double = eclipticLongitude(solarMeanAnomaly(d))

        /** Right ascension and declination of the sun, radians. */
        private fun sunCoords(d: Double): DoubleArray {
            val l = sunEclipticLongitude(d)
            return doubleArrayOf(rightAscension(l, 0.0), declination(l, 0.0))
        }

        private fun moonEclipticLongitude(d: Double): Double {
            val l = RAD * (218.316 + 13.176396 * d)
            val m = RAD * (134.963 + 13.064993 * d)
            return l + RAD * 6.289 * sin(m)
        }

        /** Right ascension, declination (radians) and distance (km) of the moon. */
        private fun moonCoords(d: Double): DoubleArray {
            val m = RAD * (134.963 + 13.064993 * d)
            val f = RAD * (93.272 + 13.229350 * d)
            val l = moonEclipticLongitude(d)
            val b = RAD * 5.128 * sin(f)
            // The distance swings with the moon's anomaly between 385001 - 20905 = 364096 km and
            // 405906 km.
            val dist = 385001 - 20905 * cos(m)
            return doubleArrayOf(rightAscension(l, b), declination(l, b), dist)
        }

        private fun horizontal(d: Double, place: EarthPosition, ra: Double, dec: Double, out: SunMoonPosition) {
            val lw = -place.longitude * RAD
            val phi = place.latitude * RAD
            val h = siderealTime(d, lw) - ra
            val alt = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h))
            // Azimuth measured from the south westwards, turned to the usual north-based bearing.
            val az = atan2(sin(h), cos(h) * sin(phi) - tan(dec) * cos(phi))
            out.altitude = alt / RAD
            out.elevation = out.altitude + refraction(out.altitude)
            // Adding 180 maps atan2's -180..180 onto 0..360, and the floor step folds 360 back to
            // 0. Example: -90, east of south, becomes 90.
            var bearing = az / RAD + 180.0
            bearing -= 360.0 * floor(bearing / 360.0)
            out.azimuth = bearing
        }

        /** Atmospheric refraction (Bennett) in degrees for a true altitude in degrees. */
        private fun refraction(altitude: Double): Double {
            // Below -2 degrees nothing is added. Example at 0: 10.3/5.11 ≈ 2.02 degrees, tan ≈
            // 0.0352, and 1.02/0.0352 ≈ 29 arcminutes, so r ≈ 0.48 degrees. Between -2 and -1 the
            // value at -1 is scaled down linearly, to half of it at -1.5.
            if (altitude <= -2.0) return 0.0
            val h = if (altitude < -1.0) -1.0 else altitude
            val r = 1.02 / tan((h + 10.3 / (h + 5.11)) * RAD) / 60.0
            // Below -1° the refraction fades out, so deep night keeps the true altitude.
            return if (altitude < -1.0) r * (altitude + 2.0) else r
        }
    }
}
