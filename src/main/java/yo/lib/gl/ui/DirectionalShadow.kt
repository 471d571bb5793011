/*
 * Turns a direction in eighths of a turn into x and y offsets for a shadow at a given distance.
 */
package yo.lib.gl.ui

import kotlin.math.cos
import kotlin.math.sin

/**
 * A drop shadow cast in one of eight directions, counted clockwise from up in eighths of a turn
 * (3 is down-right); [offsetX]/[offsetY] give the shadow's offset for a distance.
 */
class DirectionalShadow {
    var direction = 3
        private set

    fun setDirection(value: Int) {
        // floorMod wraps any int into 0..7, negatives too: -1 becomes 7 and 9 becomes 1.
        direction = Math.floorMod(value, 8)
    }

    fun offsetX(distance: Float): Float = distance * sin(direction * Math.PI / 4).toFloat()

    /**
     * Direction 3 at distance 10 gives x ≈ 7.07 and y ≈ 7.07.
     */
    fun offsetY(distance: Float): Float = -distance * cos(direction * Math.PI / 4).toFloat()
}
