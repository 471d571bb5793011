/*
 * Keeps two fixed id lists and hands them out as they are.
 */
package yo.lib.mp.model.location

/**
 * Id lists the location rules need.
 */
object DistrictIds {
    /** Cities that the location server splits into districts. */
    private val districtCityIds = arrayOf(
        "524901", // Moscow
        "498817", // Saint Petersburg
        "2643743", // London
        "5128581", // New York
        "2988507", // Paris
        "2950159", // Berlin
        "1850147", // Tokyo
        "703448" // Kyiv
    )

    /** Countries whose weekend is Friday and Saturday. */
    private val fridaySaturdayWeekend = listOf(
        "102358", // Saudi Arabia
        "289688", // Qatar
        "285570", // Kuwait
        "290291", // Bahrain
        "286963", // Oman
        "357994", // Egypt
        "248816", // Jordan
        "99237", // Iraq
        "294640", // Israel
        "2589581", // Algeria
        "366755", // Sudan
        "163843", // Syria
        "69543", // Yemen
        "2215636" // Libya
    )

    /**
     * Returns the array itself, so a caller that writes into it changes it for every later caller.
     */
    @JvmStatic
    fun allIds(): Array<String> = districtCityIds

    /**
     * contains compares whole strings, so ids must be passed as text, exactly as listed.
     */
    @JvmStatic
    fun fridaySaturdayWeekendIds(): Collection<String> = fridaySaturdayWeekend
}
