/*
 * Hands the options code the current time from the library clock.
 */
package yo.host.model.options

import rs.lib.mp.time.Clock

/**
 * The time the options code works with.
 */
object TimeProvider {
    @JvmStatic
    fun now(): Long = Clock.now()
}
