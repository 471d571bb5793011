/*
 * Wraps MathUtil.ease so that a tween holds a replaceable easing curve.
 */
package rs.lib.mp.animator

import rs.lib.mp.math.MathUtil

/** Ease-in-out (smoothstep) of an animation phase 0..1. */
class EasingInterpolator {
    fun getInterpolation(phase: Float): Float = MathUtil.ease(phase)
}
