/*
 * Copies each path with overwrite, deletes all the sources only if every copy worked, and records
 * which paths were copied.
 */
package rs.lib.mp.file

import rs.lib.mp.Log2
import rs.lib.mp.task.Task
import java.io.File

/**
 * Moves the given relative [paths] (files or folders) from [srcDir] to [dstDir]: copies them all
 * first, and deletes the sources only when every copy succeeded.
 */
class FileMoveTask(val srcDir: File, val dstDir: File, private val paths: Array<String>) : Task() {
    var isCopyOk = false
        private set
    var copiedPaths: Array<String> = emptyArray()
        private set

    override fun doStart() {
        val copied = ArrayList<String>()
        // all stops at the first failure. With paths a, b, c and b failing, c is never tried,
        // copiedPaths is [a], and no source is deleted.
        isCopyOk = paths.all { path ->
            val ok = try {
                File(srcDir, path).copyRecursively(File(dstDir, path), overwrite = true)
            } catch (e: Exception) {
                Log2.log("FileMoveTask: copy failed, $path, $e")
                false
            }
            if (ok) copied.add(path)
            ok
        }
        copiedPaths = copied.toTypedArray()
        if (isCopyOk) {
            for (path in paths) File(srcDir, path).deleteRecursively()
        }
        done()
    }
}
