/*
 * Deletes a user landscape's file, choosing how by its id's scheme, then its cached thumbnail,
 * then posts the removal of its info to the main thread. Ids that are neither content nor file
 * urls are never deleted and give false.
 */
package yo.host.ui.landscape.repository

import androidx.documentfile.provider.DocumentFile
import android.net.Uri
import java.io.File
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.mp.thread.ThreadController
import yo.host.ui.landscape.view.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

/**
 * Deletes a user landscape: its file (or document in the storage folder) and its cached
 * thumbnail; its info leaves the collection (on the main thread). False when the file stays.
 */
internal fun deleteLandscapeFiles(item: LandscapeItem): Boolean {
    val id = item.landscapeId
    val deleted = when {
        LandscapeInfo.isContentUrl(id) ->
            DocumentFile.fromSingleUri(ContextHolder.getContext(), Uri.parse(id))?.delete() ?: false
        // A file counts as deleted when delete succeeds or the file is already gone, so deleting
        // the same landscape twice still gives true.
        id.startsWith("file://") -> File(Uri.parse(id).path!!).let { it.delete() || !it.exists() }
        else -> false
    }
    if (!deleted) {
        Log2.warn("deleteLandscapeFiles: $id not deleted")
        return false
    }
    // The thumbnail is removed only after the landscape itself is gone, and only when its url is a
    // local file.
    item.thumbnailUrl?.takeIf { it.startsWith("file://") }?.let { File(Uri.parse(it).path!!).delete() }
    // The collection always changes on the main thread, even when the delete ran elsewhere; the
    // has check tolerates an id that was already removed.
    ThreadController.main().post {
        if (LandscapeInfoCollection.has(id)) LandscapeInfoCollection.remove(id)
    }
    return true
}
