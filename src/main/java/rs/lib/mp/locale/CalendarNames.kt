/*
 * Reads the names from DateFormatSymbols on every access, so each read follows the current default
 * locale.
 */
package rs.lib.mp.locale

import java.text.DateFormatSymbols

/**
 * Day and month names in the default locale: [weekdayNames] is indexed 1 (Sunday) to 7
 * (Saturday), like Calendar.DAY_OF_WEEK; [monthNames] 0 (January) to 11.
 */
object CalendarNames {
    /**
     * Eight entries; index 0 is unused, so a Calendar.DAY_OF_WEEK value can index the list
     * directly.
     */
    val weekdayNames: List<String>
        get() = DateFormatSymbols.getInstance().weekdays.toList()

    /**
     * take(12) drops the thirteenth month slot that DateFormatSymbols carries.
     */
    val monthNames: List<String>
        get() = DateFormatSymbols.getInstance().months.take(12)
}
