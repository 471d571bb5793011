/*
 * Null is never an image, and the prefix check is case-sensitive.
 */
package rs.lib.mp.file

/** Questions about MIME types ("image/png"). */
object MimeTypeUtils {

    @JvmStatic
    fun isImage(mimeType: String?): Boolean = mimeType != null && mimeType.startsWith("image/")
}
