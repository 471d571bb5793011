/*
 * Opens content behind Android uris, including one named entry inside a zipped uri. Each open call
 * starts a fresh stream from the beginning of the content.
 */
package yo.skyeraser.core.stream

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/** Opens a stream of the same content each time it is asked. */
interface StreamProvider {
    fun open(): InputStream
}

object UriStreams {
    /** The content of a content or file uri; null when the resolver can't open it. */
    @JvmStatic
    fun openInputStream(context: Context, uri: Uri): InputStream? {
        return try {
            // Only FileNotFoundException is mapped to null; other failures propagate to the
            // caller.
            context.contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            null
        }
    }
}

/** One entry of a zip file behind a content uri. */
class ZipUriStreamProvider(private val context: Context, private val uri: Uri, private val entryName: String) : StreamProvider {
    override fun open(): InputStream {
        val zip = ZipInputStream(UriStreams.openInputStream(context, uri) ?: throw IOException("Can't open $uri"))
        while (true) {
            val entry = zip.nextEntry ?: break
            // Returns the zip stream positioned at this entry's data, so reading stops at the
            // entry's end; the caller must close it.
            if (entry.name == entryName) return zip
        }
        // Reached once the entries run out without a match, and the stream is closed before the
        // error is thrown.
        zip.close()
        throw IOException("$entryName not in $uri")
    }
}
