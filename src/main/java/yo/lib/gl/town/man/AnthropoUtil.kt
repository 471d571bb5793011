/*
 * Maps a child's age linearly onto body and head scale factors for drawing figures.
 */
package yo.lib.gl.town.man

import rs.lib.mp.math.MathUtil

/**
 * Proportions of a growing child against a grown-up: the figure grows from 0.65 of the adult
 * height at 6 to full height at 18, while the head, larger for its body, grows only from 0.85.
 */
object AnthropoUtil {
    /**
     * Age 12 is halfway along 6..18, so the scale is 0.65 + 0.5 × 0.35 = 0.825.
     */
    @JvmStatic
    fun getInfantScaleForAge(age: Int): Float = MathUtil.mapRange(age.toFloat(), 6f, 18f, 0.65f, 1f)

    /**
     * Age 12 gives 0.85 + 0.5 × 0.15 = 0.925.
     */
    @JvmStatic
    fun getInfantHeadScaleForAge(age: Int): Float = MathUtil.mapRange(age.toFloat(), 6f, 18f, 0.85f, 1f)
}
