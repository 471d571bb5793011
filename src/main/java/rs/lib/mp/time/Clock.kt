package rs.lib.mp.time

/** Wall-clock time for the app's code. */
object Clock {

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
