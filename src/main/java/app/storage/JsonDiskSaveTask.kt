/*
 * Writes a JSON object to disk as UTF-8 text on another thread, either on a supplied executor or
 * on a new thread of its own, and reports the result back through the task's thread controller.
 * The text first goes to a side file. The existing file is then renamed to a backup, the side file
 * is renamed into place, and the backup is deleted. If the final rename fails, the backup is
 * renamed back. onSaveFinish then runs on the controller's thread and ends the task with an error
 * or with done.
 */
package app.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor
import rs.lib.mp.Log2
import org.json.JSONObject
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.Task

open class JsonDiskSaveTask (val path: String, private var json: JSONObject) :Task() {
    init {
        name = "JsonDiskSaveTask, path=" + path
    }

    /**
     * When this is null at start, a dedicated thread is used instead. onSaveFinish checks it
     * again, so changing it while a save runs would unbalance the running-thread count.
     */
    var executor: Executor? = null
    override fun doStart() {
        // The JSON is serialized here on the starting thread, so changes made to json afterwards
        // do not reach the written text.
        var jsonString = json.toString()
        val saveTask = SaveRunnable(path, jsonString)
        val executor = this.executor
        if (executor == null) {
            // Without an executor every save gets its own thread, counted until it finishes
            Log2.totalThreadCount += 1
            Log2.runningThreadCount += 1
            try {
                Thread(saveTask).start()
            } catch (e: OutOfMemoryError) {
                val s = "\n" + "    Looks like too many download threads, running=" + Log2.runningThreadCount + ", total=" + Log2.totalThreadCount + "\n" + "    caused by " + Log2.formatThrowable(e) + "\n    "
                throw RuntimeException(s.trimIndent())
            }
            return
        }
        executor.execute(saveTask)
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    /**
     * A null error means success. Posting moves completion off the save thread onto the task's
     * thread controller.
     */
    private fun saveFinish(b: RsError?) {
        getThreadController().post(object:Runnable{
            override fun run() {
                onSaveFinish(b)
            }
        })
    }

    private inner class SaveRunnable(myPath: String, myJsonString: String) : Runnable {
        private val filePath: String
        private val jsonText: String
        override fun run() {
            var fo: FileOutputStream? = null
            var error: RsError? = null
            try {
                // Writing to a sibling ".newFile" first means a failed write leaves the existing
                // file untouched.
                val newFile = File(filePath + ".newFile")
                try {
                    if (newFile.exists()) {
                        newFile.delete()
                    }
                    fo = FileOutputStream(newFile)
                    fo.write(jsonText.toByteArray(Charsets.UTF_8))
                    fo.flush()
                    fo.close()
                    fo =null

                    // now Replace file
                    val file = File(filePath)
                    var oldFile: File? = null
                    // For example, saving "a.json" over an existing one renames it to
                    // "a.json.oldFile", renames "a.json.newFile" to "a.json", and then deletes the
                    // backup.
                    if (file.exists()) {
                        // rename existed file to oldFile
                        oldFile = File(filePath + ".oldFile")
                        if (oldFile.exists()) {
                            if (!oldFile.delete()) {
                                saveFinish(RsError(
                                    "error",
                                    "Problem removing old backup file " + oldFile.absolutePath
                                ))
                                // Returning here skips the saveFinish call at the end of run, so
                                // this failure is reported only once.
                                return
                            }
                        }
                        if (!file.renameTo(oldFile)) {
                            saveFinish(RsError(
                                "error",
                                "Problem creating backup file " + oldFile.absolutePath
                            ))
                            return
                        }
                    }
                    // new file to the name of the original file
                    val file2 = File(filePath)
                    if (!newFile.renameTo(file2)) {
                        if (oldFile != null) {
                            // restore from old file
                            if (!oldFile.renameTo(file2)) {
                                throw RuntimeException(
                                    "Problem restoring from old file " + oldFile.absolutePath
                                )
                            }
                        }
                        saveFinish(RsError(
                            "error",
                            "Problem renaming new file " + newFile.absolutePath
                        ))
                        return
                    }
                    // remove old file
                    oldFile?.delete()
                } catch (e2: IOException) {
                    // Only IOException is turned into a task error. The error is reported after
                    // the finally block runs.
                    error = RsError(
                        "error",
                        Localization.translate("Error"),
                        e2.message
                    )
                    Log2.log("Failed saving dom, path: $filePath, e...\n$e2")
                }
            } finally {
                // fo is still set only when writing, flushing or the first close threw. Closing it
                // again releases the file handle.
                if (fo != null) {
                    try {
                        fo.close()
                    } catch (e: IOException) {
                        // the stream is abandoned anyway
                    }
                }
            }
            saveFinish(error)
        }

        init {
            filePath = myPath
            jsonText = myJsonString
        }
    }

    private fun onSaveFinish(e: RsError?) {
        // This undoes the increment in doStart, which happens only when no executor was used.
        if (executor == null) {
            Log2.runningThreadCount += -1
        }
        if (e != null) {
            errorFinish(e)
        } else {
            done()
        }
    }
}
