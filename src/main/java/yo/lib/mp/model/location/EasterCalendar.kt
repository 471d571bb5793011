/*
 * Computes Easter Sunday for a year and returns the time value that Clock.create gives for that
 * Gregorian date.
 */
package yo.lib.mp.model.location

import rs.lib.mp.time.Clock

/**
 * The date of Easter Sunday: the Western (Gregorian) one, or the Orthodox one (Julian
 * computus, shown in the Gregorian calendar).
 */
object EasterCalendar {
    @JvmStatic
    fun getDate(year: Int, western: Boolean): Long {
        return if (western) western(year) else orthodox(year)
    }

    /** Anonymous Gregorian algorithm (Meeus/Jones/Butcher). */
    private fun western(year: Int): Long {
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        // Example for 2024: a = 10, h = 4, l = 5 and m = 0, so month = 123 / 31 = 3 and day = 123
        // % 31 + 1 = 31, which is March 31.
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        return Clock.create(year, month, day)
    }

    /** Meeus' Julian algorithm, moved by the Julian-Gregorian difference of the century. */
    private fun orthodox(year: Int): Long {
        val a = year % 4
        val b = year % 7
        val c = year % 19
        val d = (19 * c + 15) % 30
        val e = (2 * a + 4 * b - d + 34) % 7
        val month = (d + e + 114) / 31
        // Example for 2024: d = 25 and e = 6 give month 145 / 31 = 4 and day 21 + 1 = 22, so April
        // 22 in the Julian calendar.
        val day = (d + e + 114) % 31 + 1
        // The gap is 13 days for every year from 1900 to 2099 (for 2024: 20 − 5 − 2). Adding it in
        // milliseconds lets the date roll into the next month without adjusting month and day, so
        // 2024 gives May 5.
        val julianShift = year / 100 - year / 400 - 2
        return Clock.create(year, month, day) + julianShift * 86_400_000L
    }
}
