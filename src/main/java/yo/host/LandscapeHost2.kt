/*
 * Persists the random landscape controller's state as one JSON string in the preferences. start
 * loads it once, the controller's changes mark it dirty through invalidate, and apply writes it
 * only when it is dirty.
 */
package yo.host

import org.json.JSONObject
import rs.lib.mp.Log2
import yo.host.model.options.PreferenceStore

/**
 * Owner of the daily random landscape: keeps the [RandomLandscapeController]'s state as JSON in the
 * preferences. [invalidate] marks it changed, [apply] writes it when changed.
 */
class LandscapeHost2 {
    val randomController = RandomLandscapeController(this)
    private var dirty = false
    private var started = false

    /** Restores the saved state and starts the controller; HostApp calls it once the model is loaded. */
    fun start() {
        // A second call returns at once, so the saved state is never read over a controller that
        // is already running.
        if (started) return
        started = true
        // Loaded even when nothing is saved, so the controller reports its changes from now on.
        val text = PreferenceStore.getString(KEY) ?: "{}"
        try {
            randomController.loadFromJson(JSONObject(text))
        } catch (e: Exception) {
            // Unparsable text is only logged, and the controller still starts with whatever state
            // it had.
            Log2.log("LandscapeHost2: bad saved state, $e")
        }
        randomController.start()
    }

    fun invalidate() {
        dirty = true
    }

    fun apply() {
        // The flag is cleared before writing, so an apply with no invalidate since the last one
        // writes nothing.
        if (!dirty) return
        dirty = false
        val json = JSONObject()
        randomController.saveToJson(json)
        PreferenceStore.putString(KEY, json.toString())
    }

    companion object {
        const val KEY = "random_landscape"
    }
}
