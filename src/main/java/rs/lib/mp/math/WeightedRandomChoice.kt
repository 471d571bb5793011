/*
 * Sums the weights once, in double, at construction. pick subtracts weights from a draw in
 * 0..total until it goes negative, falling back to the last item on rounding. An empty array makes
 * last() throw.
 */
package rs.lib.mp.math

import kotlin.random.Random

/** Picks one of the values at random, each with its weight (the weights need not add up to 1). */
class WeightedRandomChoice<T>(private val items: Array<Pair<Float, T>>) {
    private val total = items.sumOf { it.first.toDouble() }.toFloat()

    fun pick(): T {
        var r = Random.nextFloat() * total
        for (item in items) {
            r -= item.first
            if (r < 0f) return item.second
        }
        return items.last().second
    }

    fun next(): T = pick()
}
