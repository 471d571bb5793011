/*
 * Joins the current time in base 36 with a process-wide atomic counter, so two calls in the same
 * millisecond still differ by the counter.
 */
package rs.lib.mp.text

import java.util.concurrent.atomic.AtomicLong

/**
 * Unique tokens: the time in base 36 and a counter, e.g. "mj5x0q2a-7".
 */
object IdGenerator {
    @JvmField
    val instance: IdGenerator = this

    private val counter = AtomicLong()

    @JvmStatic
    fun generate(): String = System.currentTimeMillis().toString(36) + "-" + counter.incrementAndGet()
}
