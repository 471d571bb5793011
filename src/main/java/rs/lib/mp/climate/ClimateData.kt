/*
 * update stores the month of a time. forDescriptor derives a mean temperature from that month and
 * the absolute latitude, with a cosine over the year.
 */
package rs.lib.mp.climate

import rs.lib.mp.time.Clock
import kotlin.math.abs
import kotlin.math.cos

/**
 * A rough climate model: the mean air temperature (Celsius) of a latitude in the month of the
 * time given to [update]. Near the equator it stays about 28 degrees all year; towards the poles
 * it drops and the summer/winter swing grows, with the seasons swapped in the south.
 */
class ClimateData {
    private var month = 1

    class Value(@JvmField val value: Float)

    fun update(time: Long) {
        month = Clock.getMonth(time)
    }

    fun forDescriptor(descriptor: LocationDescriptor): Value {
        val lat = abs(descriptor.latitude)
        val annualMean = 28.0 - 0.006 * lat * lat
        val swing = 0.25 * lat
        // coldest in mid-January in the north, mid-July in the south
        var phase = (month - 1) / 12.0 * 2 * Math.PI
        if (descriptor.latitude < 0) phase += Math.PI
        // Example at latitude 50: the annual mean is 28 - 0.006*2500 = 13 and the swing is 12.5.
        // January gives 13 - 6.25 = 6.75 and July gives 19.25, while the equator always gives 28.
        val mean = annualMean - swing * cos(phase) / 2
        return Value(mean.toFloat())
    }
}
