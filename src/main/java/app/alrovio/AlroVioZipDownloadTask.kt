/*
 * Runs on a worker thread and returns, as its result, the folder that holds the revision's files.
 * Unless retry is set, it first looks for the bin file in localDir and then in the cache dir.
 * Otherwise it streams the zip from zipUrl into a temporary folder, checks that the bin file came
 * with it, and moves every file into place. Params must be set before the task starts, since doRun
 * reads them then. Any failure leaves the temporary folder deleted and no result set.
 */
package app.alrovio

import okhttp3.OkHttpClient
import okhttp3.Request
import rs.lib.mp.Log2
import rs.lib.mp.task.RunnableTask
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * Makes the files of a sprite-tree library revision (`<fileName>_<revision>.bin` and its atlas
 * image) available on disk: when neither [localDir] nor the cache dir holds the bin file yet, or
 * when [Params.retry] asks for a fresh copy, the zip at [zipUrl] is downloaded on a worker thread
 * and unpacked into the cache dir when one is set, else into [localDir].
 */
class AlroVioZipDownloadTask(
    private val fileName: String,
    private val revision: Int,
    private val zipUrl: String,
    private val localDir: File
) : RunnableTask<File>() {

    class Params {
        var cacheDir: File? = null
        var retry = false
    }

    private val params = Params()

    fun params(): Params = params

    init {
        name = "AlroVioZipDownloadTask, zipUrl=$zipUrl"
    }

    override fun doRun() {
        val binName = "${fileName}_$revision.bin"
        if (!params.retry) {
            // localDir wins when both hold the bin file, and a null cache dir is dropped from the
            // search.
            val existing = listOfNotNull(localDir, params.cacheDir).firstOrNull { File(it, binName).isFile }
            if (existing != null) {
                result = existing
                return
            }
        }
        val targetDir = params.cacheDir ?: localDir
        targetDir.mkdirs()
        // The temp folder is emptied first, so files left by an earlier failed download of the
        // same revision do not mix in.
        val tmp = File(targetDir, "${fileName}_$revision.tmp")
        tmp.deleteRecursively()
        tmp.mkdirs()
        Log2.debug("AlroVioZipDownloadTask: downloading $zipUrl")
        try {
            client.newCall(Request.Builder().url(zipUrl).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP " + response.code + ", url=" + zipUrl)
                ZipInputStream(response.body!!.byteStream()).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        if (entry.isDirectory) continue
                        val out = File(tmp, entry.name)
                        // An entry whose path resolves outside tmp, such as "../a.png", aborts the
                        // whole download instead of being written there.
                        if (!out.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) {
                            throw IOException("bad zip entry " + entry.name)
                        }
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
            if (!File(tmp, binName).isFile) throw IOException("$binName missing in $zipUrl")
            // the bin file moves last, so that its presence means the whole set is there
            val files = tmp.walkTopDown().filter { it.isFile }.sortedBy { it.name == binName }.toList()
            for (f in files) {
                val dest = File(targetDir, f.relativeTo(tmp).path)
                dest.parentFile?.mkdirs()
                // The old file is deleted first because renameTo can fail when the target already
                // exists.
                dest.delete()
                if (!f.renameTo(dest)) throw IOException("can't move $f to $dest")
            }
        } finally {
            // This runs on success and failure alike, so only the moved files remain in targetDir.
            tmp.deleteRecursively()
        }
        result = targetDir
    }

    companion object {
        /**
         * One client serves all tasks. callTimeout caps the whole call, reading of the body
         * included, at 60 seconds, so a download that takes longer fails.
         */
        private val client = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()
    }
}
