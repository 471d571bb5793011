/*
 * need checks the stored view mode; doStart overwrites it with the new mode and finishes at once,
 * without checking again.
 */
package yo.host.startup

import rs.lib.mp.task.Task
import yo.host.model.options.PreferenceStore

/**
 * One-off migration: the landscape view mode "perspective" of older versions is now "normal".
 */
class PerspectiveToNormalTask : Task() {
    /**
     * An unset preference reads as null, which never equals OLD_MODE, so it never needs the
     * migration.
     */
    val need: Boolean
        get() = PreferenceStore.getString(KEY_VIEW_MODE) == OLD_MODE

    override fun doStart() {
        PreferenceStore.putString(KEY_VIEW_MODE, NEW_MODE)
        done()
    }

    companion object {
        const val KEY_VIEW_MODE = "landscape_view_mode"
        const val OLD_MODE = "perspective"
        const val NEW_MODE = "normal"
    }
}
