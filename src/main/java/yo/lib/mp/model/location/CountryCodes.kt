/*
 * Maps location ids to lower-case two-letter country codes through one fixed map, built once when
 * the object is first used.
 */
package yo.lib.mp.model.location

/**
 * ISO 3166 codes (lower case) of countries, by the country's location id.
 */
object CountryCodes {
    private val map = mapOf(
        "2635167" to "gb", "6252001" to "us", "6251999" to "ca", "2017370" to "ru",
        "3017382" to "fr", "2921044" to "de", "3175395" to "it", "2510769" to "es",
        "2264397" to "pt", "2750405" to "nl", "2802361" to "be", "2658434" to "ch",
        "2782113" to "at", "2661886" to "se", "3144096" to "no", "2623032" to "dk",
        "660013" to "fi", "2963597" to "ie", "798544" to "pl", "3077311" to "cz",
        "3057568" to "sk", "719819" to "hu", "798549" to "ro", "732800" to "bg",
        "390903" to "gr", "298795" to "tr", "690791" to "ua", "630336" to "by",
        "1522867" to "kz", "3194884" to "me", "6290252" to "rs", "3202326" to "hr",
        "3190538" to "si", "2077456" to "au", "2186224" to "nz", "1814991" to "cn",
        "1861060" to "jp", "1835841" to "kr", "1269750" to "in", "3469034" to "br",
        "3865483" to "ar", "3996063" to "mx", "3562981" to "cu", "102358" to "sa",
        "294640" to "il", "357994" to "eg", "953987" to "za"
    )

    /**
     * Returns the same map on every call. Looking up an id that is not listed gives null, and the
     * Map type offers no way to add entries.
     */
    @JvmStatic
    fun getMap(): Map<String, String> = map
}
