/*
 * Provides a write task that writes through a temporary file on a new thread and reports back
 * through the task's thread controller.
 */
package rs.lib.mp.file

import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.IOException

/**
 * File tasks that do their I/O on a worker thread and finish on the thread that made them.
 */
object Files {

    /** Writes [data] to [path] through a temporary file, so a reader never sees half a file. */
    @JvmStatic
    fun createWriteTask(path: String, data: String): Task = WriteTask(path, data)

    private class WriteTask(private val path: String, private val data: String) : Task() {
        override fun doStart() {
            Thread({
                var error: RsError? = null
                try {
                    val file = java.io.File(path)
                    val tmp = java.io.File("$path.tmp")
                    tmp.writeText(data)
                    // If renaming over the target fails, the target is deleted and the rename is
                    // tried once more. A second failure is reported as an error.
                    if (!tmp.renameTo(file)) {
                        file.delete()
                        if (!tmp.renameTo(file)) throw IOException("rename failed")
                    }
                } catch (e: IOException) {
                    error = RsError("error", "File write failed", "$path: $e")
                }
                // The result is posted back so that done or errorFinish runs on the task's own
                // thread, not on the worker.
                threadController.post(Runnable {
                    val e = error
                    if (e != null) errorFinish(e) else done()
                })
            }, "Files.write").start()
        }
    }
}
