/*
 * Maps a server type string to a case, ignoring letter case, and gives CITY for null or unknown
 * text.
 */
package yo.lib.mp.model.location.info

/**
 * What kind of place a location's server info describes.
 */
enum class InfoType {
    CITY,
    DISTRICT;

    companion object {
        @JvmStatic
        fun fromId(id: String?): InfoType = values().firstOrNull { it.name.equals(id, ignoreCase = true) } ?: CITY
    }
}
