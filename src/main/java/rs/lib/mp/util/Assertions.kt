/*
 * Two runtime checks built on Kotlin's check, which throws IllegalStateException with the given
 * message when the condition is false.
 */
package rs.lib.mp.util

/** Checks of a caller's assumptions; a failed one throws IllegalStateException with [message]. */
object Assertions {
    @JvmStatic
    fun assertNull(value: Any?, message: String) {
        check(value == null) { message }
    }

    @JvmStatic
    fun assertFalse(value: Boolean, message: String) {
        check(!value) { message }
    }
}
