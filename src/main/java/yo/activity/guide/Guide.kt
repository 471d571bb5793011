/*
 * Base of the once-only guides: show records the time under a key built from the id, then calls
 * doShow.
 */
package yo.activity.guide

import yo.host.model.options.PreferenceStore

/**
 * A guide the user sees once; [forced] shows it again (a notification asked for it).
 */
abstract class Guide(protected val controller: GuideController, private val id: String) {
    @JvmField
    var forced = false

    fun show() {
        val key = "guide_shown_$id"
        // Any stored value other than 0 counts as already shown, so it returns here unless forced;
        // a forced show also rewrites the stored time.
        if (!forced && PreferenceStore.getLong(key) != 0L) return
        PreferenceStore.putLong(key, PreferenceStore.currentTime())
        doShow()
    }

    protected abstract fun doShow()
}
