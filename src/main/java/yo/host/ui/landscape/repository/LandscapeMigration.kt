/*
 * Moves the user's old landscape files from the app folder into the granted storage folder.
 * isRequired is true once new storage is in use and old files remain. migrate copies each file
 * into a document of the same name, maps the old id to the new uri and deletes the original. The
 * map fills only during migrate, so getMigratedIdMap is read after it has returned.
 */
package yo.host.ui.landscape.repository

import android.content.Context
import java.io.File
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import yo.host.HostApp
import yo.host.ui.landscape.LandscapeItemManager.LandscapeSourceKind
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.skyeraser.core.PhotoLandscapeHelper

/**
 * Moves the user's landscape files from the app's own folder into the storage folder the user
 * granted, once that folder is in use; the old ids map to the new ones.
 */
class LandscapeMigration {
    private val migratedIdMap = HashMap<String, String>()

    private fun oldFiles(context: Context): List<File> {
        val dir = File(PhotoLandscapeHelper(context).getDirPath(PhotoLandscapeHelper.STORAGE_MY))
        return dir.listFiles { f -> f.isFile && f.name.endsWith(LandscapeInfo.FILE_NAME_SUFFIX) }?.toList() ?: emptyList()
    }

    fun isRequired(): Boolean {
        val manager = HostApp.getInstance().model.landscapeManager
        return manager.isNewStorage() && oldFiles(ContextHolder.getContext()).isNotEmpty()
    }

    /** Copies each file to the storage folder and deletes it there; false when one failed. */
    fun migrate(context: Context): Boolean {
        // Without a granted folder nothing is tried and the result is false.
        val dir = HostApp.getInstance().model.landscapeManager.getDir(LandscapeSourceKind.MY) ?: return false
        var ok = true
        for (file in oldFiles(context)) {
            try {
                // An existing document with the same name is overwritten rather than duplicated; a
                // null from createFile becomes an exception, so the catch counts it as a failure.
                val doc = dir.findFile(file.name) ?: dir.createFile(LandscapeInfo.MIME_TYPE, file.name)
                    ?: throw IllegalStateException("can't create ${file.name}")
                context.contentResolver.openOutputStream(doc.uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
                // The key is the old file's local id and the value is the document's uri string,
                // so stored ids can be rewritten from the map.
                migratedIdMap[LandscapeInfo.buildLocalLandscapeId(file)] = doc.uri.toString()
                // The original is deleted only after its copy and its mapping have both succeeded.
                file.delete()
            } catch (e: Exception) {
                Log2.warn("LandscapeMigration: ${file.name} not moved: $e")
                // One failure doesn't stop the loop; the remaining files are still moved and the
                // method returns false.
                ok = false
            }
        }
        return ok
    }

    fun getMigratedIdMap(): Map<String, String> = migratedIdMap
}
