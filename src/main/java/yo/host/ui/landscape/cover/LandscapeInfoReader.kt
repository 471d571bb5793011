/*
 * Decides whether a content Uri points to a landscape package (.yla) or a JPEG/PNG image, and
 * builds a LandscapeFileInfo that describes it. getInfo is the entry point: for document Uris it
 * first runs the single-document check, then returns what queryDisplayInfo reads from the first
 * row of a content resolver query. Permission and state errors become null. The lowercased
 * display-name extension sets the kind, and the MIME type can add to it or override it.
 */
package yo.host.ui.landscape.cover

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import java.util.Locale
import rs.lib.mp.Log2
import app.platform.CursorUtils
import rs.lib.mp.file.MimeTypeUtils

object LandscapeInfoReader {
    /**
     * Returns null on SecurityException or IllegalStateException, and on IllegalArgumentException
     * from API 29 on; below API 29 that exception reaches the caller.
     */
    fun getInfo(context: Context, uri: Uri): LandscapeFileInfo? {
        try {
            // The document lookup sits inside the same try, so exceptions it throws go to the
            // handlers below; the returned value comes from queryDisplayInfo.
            if (DocumentFile.isDocumentUri(context, uri)) {
                readDocumentInfo(context, uri)
            }
            return queryDisplayInfo(context, uri)
        } catch (e: SecurityException) {
            e.printStackTrace()
            Log2.log("getInfoSafe", "getInfoSafe: error opening $uri")
            Log2.log("getInfoSafe", "getInfoSafe: error $e")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            if (Build.VERSION.SDK_INT < 29) {
                // rethrown below Android 10 (Q)
                throw e
            }
            return null
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Accepts only an existing document whose name ends in .yla, .jpeg, .jpg or .png, ignoring
     * case (e.g. "Sky.JPG"); a missing document, a null name or any other extension gives null,
     * and the MIME type is copied without being checked.
     */
    private fun readDocumentInfo(context: Context, uri: Uri): LandscapeFileInfo? {
        val document = DocumentFile.fromSingleUri(context, uri)
        if (document?.exists() == true) {
            val info = LandscapeFileInfo()
            info.name = document.name ?: return null
            info.mimeType = document.type
            val name = info.name.lowercase(Locale.getDefault())
            var isFound = false
            if (name.endsWith(".yla")) {
                info.isYla = true
                isFound = true
            } else if (name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png")) {
                info.isImage = true
                isFound = true
            }

            if (!isFound) return null

            return info
        } else {
            return null
        }
    }

    private fun queryDisplayInfo(
        context: Context,
        uri: Uri
    ): LandscapeFileInfo? {
        // A null cursor or an empty result leaves isFound true, so the method returns an info with
        // an empty name and both flags false.
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        val info = LandscapeFileInfo()
        var name: String? = ""
        var mimeType: String? = null
        // accepted unless the display name has an unsupported extension
        var isFound = true
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = CursorUtils.getColumnString(cursor, "_display_name")
                mimeType = CursorUtils.getColumnString(cursor, "mime_type")
                // A null or empty display name skips the extension test; e.g. "beach.PNG"
                // lowercases to "beach.png" and sets isImage.
                if (name != null && name.isNotEmpty()) {
                    val nameLower = name.lowercase(Locale.getDefault())
                    isFound = true
                    if (nameLower.endsWith(".yla")) {
                        info.isYla = true
                    } else if (nameLower.endsWith(".jpeg") ||
                        nameLower.endsWith(".jpg") ||
                        nameLower.endsWith(".png")
                    ) {
                        info.isImage = true
                    } else {
                        isFound = false
                    }
                }
                // The MIME checks run after the name check and can re-accept a file: "notes.txt"
                // with "image/jpeg" first sets isFound to false, then becomes an image. A .png
                // name with the yowindow type ends with both flags set.
                if ("application/yowindow" == mimeType) {
                    info.isYla = true
                    isFound = true
                }
                if (MimeTypeUtils.isImage(mimeType)) {
                    info.isImage = true
                    isFound = true
                }
            }
            cursor.close()
        }
        // A null display-name column becomes an empty name.
        name = name ?: ""
        if (!isFound) return null
        info.name = name
        info.mimeType = mimeType

        return info
    }

    class LandscapeFileInfo {
        var isYla = false
        var isImage = false
        var name = ""
        var mimeType: String? = null
    }
}
