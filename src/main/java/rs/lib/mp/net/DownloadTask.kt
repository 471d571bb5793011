/*
 * Runs one download as a Task. doStart finishes at once when the file exists. Otherwise a worker
 * thread fetches the body and posts the outcome back through the task's thread controller, where
 * done or errorFinish ends the task. download reports failures as RsError values instead of
 * throwing.
 */
package rs.lib.mp.net

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.Task

/**
 * Downloads a URL into a directory (file name: the last path segment of the URL, or [fileName]).
 * An existing file is kept unless [force] is set. The body is written to a side file first and
 * renamed when complete.
 */
open class DownloadTask @JvmOverloads constructor(
    val url: String,
    val dir: File,
    fileName: String? = null
) : Task() {

    @JvmField
    var force = false

    /**
     * Example: a URL ending in "/data/b.zip?v=2" gives "b.zip", because the query is cut first.
     */
    val file: File = File(dir, fileName ?: url.substringBefore('?').substringAfterLast('/'))

    /** The same as [file]: where the download is written. */
    fun getFilePath(): File = file

    init {
        name = "DownloadTask, url=$url"
    }

    override fun doStart() {
        // No network is touched for an existing file unless force is set.
        if (!force && file.exists()) {
            done()
            return
        }
        // Captured before the worker starts, so the result is posted back through this task's
        // controller.
        val controller = getThreadController()
        Thread {
            val error = download()
            controller.post {
                // A task cancelled during the download ends with neither done nor errorFinish.
                if (isCancelled) return@post
                if (error != null) errorFinish(error) else done()
            }
        }.start()
    }

    private fun download(): RsError? {
        var connection: HttpURLConnection? = null
        try {
            // An existing directory passes; a missing one that mkdirs can't create is a storage
            // error.
            if (!dir.exists() && !dir.mkdirs()) {
                return RsError("storageError", Localization.translate("Error"), "can't create $dir")
            }
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            val code = connection.responseCode
            // Any other status, 206 and 404 alike, is a load error, and the body is not read.
            if (code != 200) {
                return RsError("loadError", Localization.translate("Error"), "HTTP $code, url=$url")
            }
            // Writing beside the target means a partial body never sits under the final name.
            val part = File(file.path + ".part")
            connection.inputStream.use { input ->
                FileOutputStream(part).use { output -> input.copyTo(output) }
            }
            // The old file is removed first so the rename has a free target.
            if (file.exists()) file.delete()
            if (!part.renameTo(file)) {
                return RsError("storageError", Localization.translate("Error"), "can't rename $part")
            }
            return null
        } catch (e: IOException) {
            return RsError("loadError", Localization.translate("Network error"), "${e.message}, url=$url")
        } finally {
            // Runs on every return path, error returns included.
            connection?.disconnect()
        }
    }
}
