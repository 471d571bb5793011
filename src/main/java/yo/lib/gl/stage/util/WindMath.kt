/*
 * Converts a signed wind speed into a stem force; for example, speed -10 with k 1 gives -10 * 10 *
 * 0.02 = -2, keeping the wind's sign.
 */
package yo.lib.gl.stage.util

import kotlin.math.abs

object WindMath {
    /** The push of a wind (m/s, signed by direction) on a stem: it grows with the square of the speed, times [k]. */
    @JvmStatic
    fun speedToForce(speed: Float, k: Float): Float = speed * abs(speed) * k * 0.02f
}
