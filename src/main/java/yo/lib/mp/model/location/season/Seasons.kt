/*
 * Lists the four season ids in order from spring to winter and maps each id to the key of its
 * display name.
 */
package yo.lib.mp.model.location.season

/** The seasons a landscape can be shown in, in order, with their names (translation keys). */
object Seasons {
    @JvmField
    val ids: List<String> = listOf("spring", "summer", "autumn", "winter")

    @JvmField
    val names: Map<String, String?> = mapOf("spring" to "Spring", "summer" to "Summer", "autumn" to "Autumn", "winter" to "Winter")
}
