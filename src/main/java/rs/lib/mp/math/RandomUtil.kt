/*
 * Draws from Kotlin's shared default Random, which has no seed, so results differ from run to run.
 * Most members are aliases of randomFloat or randomInt. randomInRange(range) wraps hours past
 * midnight, and pickIndex chooses by weight.
 */
package rs.lib.mp.math

import rs.lib.mp.FloatRange
import kotlin.random.Random

/** Random numbers and picks for the app's animations and scenery. */
object RandomUtil {

    /** Uniform in [min, max). */
    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    /**
     * With start above end, the value still lies between the two ends.
     */
    @JvmStatic
    fun randomFloat(range: FloatRange): Float = randomFloat(range.start, range.end)

    @JvmStatic
    fun floatInRange(min: Float, max: Float): Float = randomFloat(min, max)

    @JvmStatic
    fun nextFloat(min: Float, max: Float): Float = randomFloat(min, max)

    @JvmStatic
    fun randomFromRange(range: FloatRange): Float = randomFloat(range)

    /**
     * Uniform in the range; a range of hours whose start is greater than its end runs past
     * midnight (23 to 1 is 23:00 to 01:00), so it is drawn from its start through 24 to its end.
     */
    @JvmStatic
    fun randomInRange(range: FloatRange): Float =
        if (range.start <= range.end) randomFloat(range) else randomFloat(range.start, range.end + 24) % 24

    /**
     * Unlike randomInRange, this does not wrap: a range from 23 to 1 draws between 1 and 23.
     */
    @JvmStatic
    fun nextInRange(range: FloatRange): Float = randomFloat(range)

    @JvmStatic
    fun randomFloatIn(range: FloatRange): Float = randomFloat(range)

    /**
     * Truncates toward zero, so 0.5..2.5 gives 0, 1 or 2.
     */
    @JvmStatic
    fun randomLongIn(range: FloatRange): Long = randomFloat(range).toLong()

    /** Uniform in [min, max], both ends included. */
    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = if (max <= min) min else Random.nextInt(min, max + 1)

    /**
     * Like randomInt: max + 1 makes max reachable, and a max not above min returns min.
     */
    @JvmStatic
    fun randomInRange(min: Int, max: Int): Int = randomInt(min, max)

    @JvmStatic
    fun nextInt(min: Int, max: Int): Int = randomInt(min, max)

    /**
     * An empty array throws from nextInt, whose bound must be positive.
     */
    @JvmStatic
    fun <T> randomItem(items: Array<T>): T = items[Random.nextInt(items.size)]

    @JvmStatic
    fun <T> randomItem(items: List<T>): T = items[Random.nextInt(items.size)]

    @JvmStatic
    fun pickInt(items: IntArray): Int = items[Random.nextInt(items.size)]

    /** An index picked with the given weights (they need not add up to 1). */
    @JvmStatic
    fun pickIndex(weights: FloatArray): Int {
        val total = weights.sum()
        // A total of zero or less falls back to a uniform pick; an empty array throws here.
        if (total <= 0f) return Random.nextInt(weights.size)
        // Example: weights 1 and 3 give a total of 4; r below 1 picks 0, otherwise 1.
        var r = Random.nextFloat() * total
        for (i in weights.indices) {
            r -= weights[i]
            if (r < 0f) return i
        }
        // Reached when r never drops below zero, which float rounding can cause.
        return weights.size - 1
    }
}
