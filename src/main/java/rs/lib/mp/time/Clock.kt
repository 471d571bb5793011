/*
 * Gives the app's wall-clock time in GMT milliseconds, shifting the local clock by a correction in
 * minutes for the server's time. It converts between milliseconds and ISO 8601 text, and reads
 * calendar fields. Calendar fields are always read in GMT with Locale.US, so results do not depend
 * on the device's zone or locale. The value 0 (UNSET) stands for "no time" throughout, and parse
 * failures return it.
 */
package rs.lib.mp.time

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Wall-clock time for the app's code. */
object Clock {

    @JvmField
    val instance: Clock = this

    /** 0 stands for a time that is not set. */
    const val UNSET = 0L

    /**
     * The groups are year, month, day, hour and minute. Seconds are optional. Only the first three
     * fraction digits are captured, and the zone is optional. T or a space can separate the date
     * and the time.
     */
    private val ISO = Regex("(\\d{4})-(\\d\\d)-(\\d\\d)[T ](\\d\\d):(\\d\\d)(?::(\\d\\d)(?:\\.(\\d{1,3})\\d*)?)?(Z|[+-]\\d\\d:?\\d\\d)?")

    /** Minutes added to the local clock to match the server's (see [setGmtCorrection]). */
    @Volatile
    private var gmtCorrectionMin = 0

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /** GMT now, with the server clock correction applied. */
    @JvmStatic
    fun currentGmt(): Long = System.currentTimeMillis() + gmtCorrectionMin * 60_000L

    @JvmStatic
    fun getGmtCorrection(): Int = gmtCorrectionMin

    /** A time of the local clock as the server's GMT: the clock correction applied. */
    @JvmStatic
    fun toGmt(time: Long): Long = time + gmtCorrectionMin * 60_000L

    @JvmStatic
    fun setGmtCorrection(minutes: Int) {
        // The field is volatile, so readers on other threads see a new correction without locking.
        gmtCorrectionMin = minutes
    }

    /**
     * Only exact 0 counts, so GMT midnight at the start of the epoch cannot be told from unset.
     */
    @JvmStatic
    fun isUnset(time: Long): Boolean = time == UNSET

    /** The same as [isUnset]. */
    @JvmStatic
    fun isNull(time: Long): Boolean = isUnset(time)

    /**
     * GMT milliseconds of an ISO 8601 time ("2026-12-14T04:00:00Z", an offset or none, which
     * means GMT); [UNSET] for null or text that is not such a time.
     */
    @JvmStatic
    fun parseTime(s: String?): Long {
        if (s == null) return UNSET
        // The whole trimmed text must match; trailing text or a missing minute gives UNSET.
        val m = ISO.matchEntire(s.trim()) ?: return UNSET
        val g = m.groupValues
        val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
        // clear() zeroes the milliseconds and every other field, so only the parsed values count.
        c.clear()
        // Calendar months are 0-based, hence the -1. Missing seconds read as 0.
        c.set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].ifEmpty { "0" }.toInt())
        // The fraction is padded on the right: ".5" becomes "500", which adds 500 ms, and ".12"
        // adds 120 ms.
        var t = c.timeInMillis + g[7].ifEmpty { "0" }.padEnd(3, '0').toInt()
        val zone = g[8]
        if (zone.isNotEmpty() && zone != "Z") {
            val digits = zone.substring(1).replace(":", "")
            // "+05:30" and "+0530" both give the digits "0530", which is 5 × 60 + 30 = 330
            // minutes.
            val offsetMin = digits.substring(0, 2).toInt() * 60 + digits.substring(2).toInt()
            // Subtracting the offset turns local time into GMT. 10:00+02:00 becomes 08:00Z, and a
            // minus offset is added back instead.
            t -= (if (zone[0] == '-') -offsetMin else offsetMin) * 60_000L
        }
        return t
    }

    @JvmStatic
    fun parseIsoTime(s: String): Long = parseTime(s)

    /** "2026-12-14T04:00:00Z" for GMT milliseconds, "unset" for [UNSET]. */
    @JvmStatic
    fun formatTime(time: Long): String {
        // UNSET prints as "unset" rather than as the epoch.
        if (isUnset(time)) return "unset"
        val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
        c.timeInMillis = time
        // Milliseconds are dropped. Locale.US keeps the digits ASCII.
        return String.format(
            Locale.US, "%04d-%02d-%02dT%02d:%02d:%02dZ", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)
        )
    }

    /** Minute of the hour of a time. */
    @JvmStatic
    fun getMinutes(time: Long): Int = ((time / 60_000L) % 60).toInt()

    /** Second of the minute of a time. */
    @JvmStatic
    fun getSeconds(time: Long): Int = ((time / 1000L) % 60).toInt()

    /** True for [UNSET], the time that stands for "no date". */
    @JvmStatic
    fun isNaN(time: Long): Boolean = time == UNSET

    /** The local clock time of a UTC [time] in a time zone [timeZone] hours from GMT. */
    @JvmStatic
    fun toLocalTime(time: Long, timeZone: Float): Long = time + fromFloat(timeZone)

    /** Milliseconds of a number of hours given as a float (a time-zone offset, for example). */
    @JvmStatic
    fun fromFloat(hours: Float): Long = (hours * 3_600_000.0).toLong()

    /** GMT midnight of a date; [month] is 1-based. */
    @JvmStatic
    fun create(year: Int, month: Int, day: Int): Long {
        // A new Calendar each call avoids sharing a mutable Calendar between threads.
        val c = gmtCalendar()
        c.clear()
        // After clear(), the time of day is 0, so the result is GMT midnight. Month 1 becomes
        // Calendar month 0.
        c.set(year, month - 1, day)
        return c.timeInMillis
    }

    @JvmStatic
    fun getYear(time: Long): Int = gmtCalendar(time).get(Calendar.YEAR)

    /** 1 for January. */
    @JvmStatic
    fun getMonth(time: Long): Int = gmtCalendar(time).get(Calendar.MONTH) + 1

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = gmtCalendar(time).get(Calendar.DAY_OF_MONTH)

    /** 1 for Sunday ... 7 for Saturday. */
    @JvmStatic
    fun getDayOfWeek(time: Long): Int = gmtCalendar(time).get(Calendar.DAY_OF_WEEK)

    /** Whole days since 1970-01-01. */
    @JvmStatic
    fun getDayNumber(time: Long): Long = Math.floorDiv(time, 86_400_000L)

    /**
     * GMT with Locale.US fixes the field values whatever the device's zone and locale.
     */
    private fun gmtCalendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)

    private fun gmtCalendar(time: Long): Calendar = gmtCalendar().also { it.timeInMillis = time }

    /** Same text as [formatTime]. */
    @JvmStatic
    fun formatTimestamp(time: Long): String = formatTime(time)

    @JvmStatic
    fun format(time: Long): String = formatTime(time)
}
