/*
 * Opens a fresh java.io.File on the stored path for each call, caching nothing.
 */
package rs.lib.mp.file

/**
 * A path in local storage.
 */
class File(val path: String) {

    /** Creates the directory and its parents; true when it exists afterwards. */
    fun makeDirs(): Boolean {
        val f = java.io.File(path)
        return f.isDirectory || f.mkdirs()
    }

    fun exists(): Boolean = java.io.File(path).exists()

    fun readText(): String? {
        val f = java.io.File(path)
        // A missing path or a directory gives null instead of an exception.
        return if (f.isFile) f.readText() else null
    }

    fun delete(): Boolean = java.io.File(path).delete()
}
