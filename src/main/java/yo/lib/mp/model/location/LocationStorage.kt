/*
 * Reads and writes the location model's JSON as locations.json. The folder comes from dirSource,
 * which is called again on every access, so a changed folder is picked up without a new instance.
 * A write first goes to a ".tmp" side file, which is then renamed over the real file.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File

/**
 * The file that keeps the location model: home, list, selection and the location infos.
 */
class LocationStorage(private val dirSource: () -> File) {
    val file: File
        get() = File(dirSource(), FILE_NAME)

    fun read(): JsonObject? {
        val f = file
        if (!f.exists()) return null
        // A missing file gives null, but text that is not JSON, or a top-level value that is not
        // an object, throws instead.
        return Json.parseToJsonElement(f.readText()).jsonObject
    }

    fun write(json: JsonObject) {
        val f = file
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.writeText(json.toString())
        // When the rename fails, the text is written straight into the file and the side file is
        // removed.
        if (!tmp.renameTo(f)) {
            f.writeText(json.toString())
            tmp.delete()
        }
    }

    companion object {
        const val FILE_NAME = "locations.json"
    }
}
