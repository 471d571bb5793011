/*
 * A CompositeTask whose only child, added in doInit, downloads and unpacks the set. The child's
 * finish callback calls doFilesReady only when the child succeeded, so subclasses never see a
 * half-made set. The zip is unpacked into a .tmp folder, a marker file is written last, and the
 * folder is then renamed to the versioned target, so the marker's presence means a complete copy.
 */
package app.task

import okhttp3.OkHttpClient
import okhttp3.Request
import rs.lib.mp.Log2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.Task
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * Makes a versioned file set available on disk: the zip [fileName] under [serverDirUrl] is
 * downloaded once per [version] and unpacked into [getTargetDir]; then [doFilesReady] runs on
 * the task's thread, where subclasses add the work that reads the files. Older versions of the
 * set are deleted.
 */
abstract class DiskLoadTask(
    private val fileName: String,
    private val version: Int,
    private val serverDirUrl: String,
    private val localDirPath: String
) : CompositeTask() {

    fun getTargetDir(): File = File(localDirPath, "$fileName.v$version")

    protected abstract fun doFilesReady()

    override fun doInit() {
        val download = object : RunnableTask<Any?>() {
            override fun doRun() {
                ensureFiles()
            }
        }
        download.onFinishCallback = Task.Callback {
            if (download.isSuccess) {
                doFilesReady()
            }
        }
        add(download)
    }

    private fun ensureFiles() {
        val target = getTargetDir()
        val marker = File(target, MARKER)
        // A completed copy of this version skips the download entirely; a target without the
        // marker is rebuilt.
        if (marker.exists()) return
        val parent = File(localDirPath)
        parent.mkdirs()
        val tmp = File(parent, target.name + ".tmp")
        // Wipes leftovers of an earlier run that stopped partway.
        tmp.deleteRecursively()
        tmp.mkdirs()
        val url = "$serverDirUrl/$fileName"
        Log2.debug("DiskLoadTask: downloading $url")
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code + ", url=" + url)
            ZipInputStream(response.body!!.byteStream()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val out = File(tmp, entry.name)
                    // Rejects entries such as "../x" whose resolved path falls outside tmp.
                    if (!out.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) {
                        throw IOException("bad zip entry " + entry.name)
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
        }
        // Written only after every entry, so a crash mid-unpack leaves no marker and the next run
        // starts over.
        File(tmp, MARKER).writeText(version.toString())
        target.deleteRecursively()
        // renameTo reports failure by returning false rather than throwing, hence the explicit
        // check.
        if (!tmp.renameTo(target)) throw IOException("can't move files to $target")
        // older versions of the set
        parent.listFiles { f -> f.name.startsWith("$fileName.v") && f != target }?.forEach { it.deleteRecursively() }
    }

    companion object {
        private const val MARKER = ".complete"
        /**
         * One client is shared by all instances; a call lasting over 60 s fails with an
         * IOException.
         */
        private val client = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()
    }
}
