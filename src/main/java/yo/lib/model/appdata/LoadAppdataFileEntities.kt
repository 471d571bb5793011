/*
 * A task that parses the stored app-data records from preferences into entities and completes
 * inside doStart itself.
 */
package yo.lib.model.appdata

import app.appdata.AppdataEntity
import org.json.JSONArray
import rs.lib.mp.Log2
import rs.lib.mp.task.Task
import yo.host.model.options.PreferenceStore

/**
 * Reads the app-data records ([AppdataEntity]) kept as a JSON array of {"path", "date"} under the
 * preference [KEY].
 */
class LoadAppdataFileEntities : Task() {
    var entities: List<AppdataEntity> = emptyList()
        private set

    override fun doStart() {
        // With nothing stored, entities stays empty.
        val text = PreferenceStore.getString(KEY)
        if (text != null) {
            try {
                // Any parse error, including a missing "path" or "date" key, is logged and leaves
                // entities empty, because the list is assigned only after every record parses.
                val array = JSONArray(text)
                entities = (0 until array.length()).map {
                    val o = array.getJSONObject(it)
                    AppdataEntity(o.getString("path"), o.getString("date"))
                }
            } catch (e: Exception) {
                Log2.log("LoadAppdataFileEntities: bad records, $e")
            }
        }
        // done runs on every path, so the task always completes.
        done()
    }

    companion object {
        const val KEY = "appdata_entities"
    }
}
