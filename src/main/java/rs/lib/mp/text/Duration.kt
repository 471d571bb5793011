/*
 * Wraps a millisecond count; each getter gives a whole count of the total span, truncated.
 */
package rs.lib.mp.text

/**
 * A span of time; [getHours] and [getMinutes] give its whole hours and whole minutes.
 */
class Duration private constructor(val millis: Long) {

    fun getHours(): Long = millis / 3_600_000L

    /**
     * Total minutes, not the remainder after hours: 5,400,000 ms gives 1 hour, 90 minutes and 5400
     * seconds.
     */
    fun getMinutes(): Long = millis / 60_000L

    fun getSeconds(): Long = millis / 1000L

    companion object {
        @JvmStatic
        fun fromMillis(ms: Long): Duration = Duration(ms)
    }
}
