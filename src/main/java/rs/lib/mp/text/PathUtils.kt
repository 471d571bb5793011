/*
 * Splits path strings into file name, extension and parent, cutting any ?query and accepting both
 * / and \ as separators, except in getSimpleName. Each function returns null for a null path.
 */
package rs.lib.mp.text

object PathUtils {

    @JvmStatic
    fun getExtension(path: String?): String? {
        if (path == null) return null
        // Only the last dot of the file name counts, so "a.b/c.tar.gz" gives "gz" and "a.b/c"
        // gives null.
        val fileName = getFileName(path) ?: return null
        var name: String? = null
        val i = fileName.lastIndexOf(".")
        if (i != -1) {
            name = fileName.substring(i + 1)
        }
        return name
    }

    @JvmStatic
    fun getSimpleName(path: String?): String? {
        // Unlike getFileName, this splits only at / and keeps any query.
        if (path == null) return null
        var path = path
        val n = path.lastIndexOf("/")
        if (n != -1) {
            path = path.substring(n + 1)
        }
        return path
    }

    @JvmStatic
    fun getParentPath(path: String?): String? {
        if (path == null) return null
        var path = path
        val n = path.indexOf("?")
        if (n != -1) {
            path = path.substring(0, n)
        }
        var i = path.lastIndexOf("/")
        val i2 = path.lastIndexOf("\\")
        i = if (i > i2) i else i2
        // Ignore a trailing separator
        if (i == path.length - 1) {
            path = path.substring(0, i)
            i = path.lastIndexOf("/")
            val i2 = path.lastIndexOf("\\")
            i = if (i > i2) i else i2
        }
        return if (i != -1) path.substring(0, i) else null
    }

    fun getFileName(path: String?): String? {
        if (path == null) return null
        var path = path
        val n = path.indexOf("?")
        if (n != -1) {
            path = path.substring(0, n)
        }
        var i = path.lastIndexOf("/")
        val i2 = path.lastIndexOf("\\")
        i = if (i > i2) i else i2
        return if (i == -1) path else path.substring(i + 1)
    }
}
