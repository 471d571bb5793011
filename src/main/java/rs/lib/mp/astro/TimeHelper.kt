/*
 * setTime fixes the moment in the calculator. Each getOffset copies the descriptor's coordinates
 * into a reused place and reads the sun's refracted elevation.
 */
package rs.lib.mp.astro

import rs.lib.mp.climate.LocationDescriptor
import rs.lib.mp.geo.EarthPosition

/**
 * Where a place stands in its day at a set time: [getOffset] gives the sun's elevation there,
 * below 0 at night.
 */
class TimeHelper {
    private val calculator = AstroCalculator()
    private val place = EarthPosition()

    class Offset {
        /** The sun's elevation in degrees; negative between sunset and sunrise. */
        @JvmField
        var value = 0.0
    }

    /**
     * The same Offset object is returned and overwritten by every call to getOffset.
     */
    private val offset = Offset()

    fun setTime(time: Long) {
        calculator.setTime(time)
    }

    fun getOffset(descriptor: LocationDescriptor): Offset {
        place.latitude = descriptor.latitude
        place.longitude = descriptor.longitude
        offset.value = calculator.getSunPosition(place).elevation
        return offset
    }
}
