/*
 * Float helpers built around clamp and mapRange: map, linearMap and mapPiecewise all go through
 * mapRange. random forwards to RandomUtil, hashRandom hashes its inputs without keeping state, and
 * crosses uses wrap to measure angles along a single turn.
 */
package rs.lib.mp.math

import rs.lib.mp.FloatRange
import kotlin.math.PI
import kotlin.math.abs

/** Interpolation, mapping and comparison helpers. */
object MathUtil {

    /**
     * An absolute tolerance, so large values must be this close in absolute terms to compare
     * equal.
     */
    private const val EPSILON = 1e-5f

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /** [value] mapped from [a0]..[a1] onto [b0]..[b1]; outside [a0]..[a1] it stays at the nearer end. */
    @JvmStatic
    fun mapRange(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float {
        // With an empty source range, the result jumps from b0 to b1 at a0.
        if (a0 == a1) return if (value < a0) b0 else b1
        // Example: mapRange(15, 10, 20, 0, 100) gives 50. A0 greater than a1 also works, because
        // the denominator turns negative.
        val t = clamp((value - a0) / (a1 - a0), 0f, 1f)
        return b0 + (b1 - b0) * t
    }

    @JvmStatic
    fun map(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float = mapRange(value, a0, a1, b0, b1)

    @JvmStatic
    fun linearMap(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float = mapRange(value, a0, a1, b0, b1)

    /**
     * A trapezoid: [low] up to [x0], rising to [high] at [x1], [high] up to [x2], falling
     * back to [low] at [x3].
     */
    @JvmStatic
    fun mapPiecewise(value: Float, x0: Float, x1: Float, x2: Float, x3: Float, low: Float, high: Float): Float =
        if (value <= x1) mapRange(value, x0, x1, low, high) else mapRange(value, x2, x3, high, low)

    /** Linear interpolation from [a] to [b] by [t]. */
    @JvmStatic
    fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** Smooth ease-in-out of [t] in 0..1. */
    @JvmStatic
    fun ease(t: Float): Float {
        val x = clamp(t, 0f, 1f)
        // Example: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5; the slope is zero at both ends.
        return x * x * (3f - 2f * x)
    }

    /** [value] wrapped into 0..[period). */
    @JvmStatic
    fun wrap(value: Float, period: Float): Float {
        val r = value % period
        // % keeps the sign of value, so a negative remainder moves up one period: wrap(-1, 24)
        // gives 23.
        return if (r < 0f) r + period else r
    }

    /**
     * Example: 0.1f + 0.2f and 0.3f compare equal.
     */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = a == b || abs(a - b) < EPSILON

    @JvmStatic
    fun isEqual(a: Int, b: Int): Boolean = a == b

    @JvmStatic
    fun areEqual(a: Float, b: Float): Boolean = isEqual(a, b)

    @JvmStatic
    fun random(range: FloatRange): Float = RandomUtil.randomFloat(range)

    /** A value in 0..1 that depends only on [x] and [salt]: the same inputs give the same value. */
    @JvmStatic
    fun hashRandom(x: Long, salt: Float): Float {
        // Mixes x with the salt's bit pattern by multiplying and xor-shifting; nothing is stored,
        // so the result depends on the arguments alone.
        var h = x * -0x61c8864680b583ebL + java.lang.Float.floatToIntBits(salt).toLong()
        h = (h xor (h ushr 33)) * -0xae502812aa7333L
        h = (h xor (h ushr 33)) * -0x3b314601e57a13adL
        h = h xor (h ushr 33)
        // The top 24 bits, 0 to 16777215, divided by 2^24 give a value in [0, 1).
        return (h ushr 40).toFloat() / (1L shl 24).toFloat()
    }

    /**
     * Whether turning from [from] to [to] (radians) passes [angle]; [counterClockwise] tells the
     * direction of the turn (decreasing angles). The angle turned from does not count, the one
     * turned to does (a turn that starts on the angle has not passed it yet).
     */
    @JvmStatic
    fun crosses(from: Float, to: Float, angle: Float, counterClockwise: Boolean): Boolean {
        // Both directions become one increasing sweep from start, measured with wrap so that turns
        // across zero work.
        val twoPi = (2 * PI).toFloat()
        val start = if (counterClockwise) to else from
        val end = if (counterClockwise) from else to
        val sweep = wrap(end - start, twoPi)
        // Example, clockwise from 0.5 to 1.0: the sweep is 0.5, so angle 1.0 (offset 0.5) counts
        // and angle 0.5 (offset 0) does not. Counter-clockwise, start is the target, so offset 0
        // counts and an offset equal to the sweep does not. When from equals to, the sweep is 0
        // and nothing is crossed.
        val offset = wrap(angle - start, twoPi)
        return if (counterClockwise) offset >= 0f && offset < sweep else offset > 0f && offset <= sweep
    }
}
