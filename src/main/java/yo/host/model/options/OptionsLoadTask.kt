/*
 * Forces the preferences file to load on a worker thread by reading all of its entries, then fills
 * the debug options.
 */
package yo.host.model.options

import rs.lib.mp.task.RunnableTask

/**
 * Reads the option files (the app's preferences and the developer options) off the main thread.
 */
class OptionsLoadTask : RunnableTask<Any?>() {
    override fun doRun() {
        PreferenceStore.getPreferences().all
        DebugOptions.load()
    }
}
