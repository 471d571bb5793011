/*
 * need tells whether the move is due. doRun moves the file from the files folder into
 * storage.file, creating the target's parent folder first.
 */
package yo.host.startup

import rs.lib.mp.ContextHolder
import rs.lib.mp.task.RunnableTask
import yo.lib.mp.model.location.LocationStorage
import java.io.File

/**
 * One-off migration: the location file of older versions lay directly in the app's files
 * folder; it moves into the location storage when that has none yet.
 */
class OpenMetaDataTask(private val storage: LocationStorage) : RunnableTask<Any?>() {
    private val legacyFile: File
        get() = File(ContextHolder.getContext().filesDir, LocationStorage.FILE_NAME)

    val need: Boolean
        get() = legacyFile.exists() && !storage.file.exists()

    override fun doRun() {
        val target = storage.file
        target.parentFile?.mkdirs()
        // Renaming can fail, for example across file systems. copyTo here does not overwrite and
        // throws if the target exists, so run this only while need holds.
        if (!legacyFile.renameTo(target)) {
            legacyFile.copyTo(target)
            legacyFile.delete()
        }
    }
}
