/*
 * Stores the wallpaper's landscape id as one string in the shared preference store; the setter
 * takes only a non-null id.
 */
package yo.wallpaper.settings

import yo.host.model.options.PreferenceStore

/** The live wallpaper's own settings: the landscape it shows (null: the home location's). */
object WallpaperSettings {
    private const val LANDSCAPE_ID = "wallpaper_landscape_id"

    fun getLandscapeId(): String? = PreferenceStore.getString(LANDSCAPE_ID)

    fun setLandscapeId(value: String) {
        PreferenceStore.putString(LANDSCAPE_ID, value)
    }
}
