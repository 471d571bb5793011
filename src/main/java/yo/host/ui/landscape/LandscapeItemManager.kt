/*
 * Keeps one piece of state: the storage folder's tree URI, saved as a string under STORAGE_URI in
 * the preferences. Every lookup reads and parses it again into a DocumentFile, so a grant or reset
 * takes effect on the next call. Reads need a readable root and return existing folders only.
 * Writes need a writable root.
 */
package yo.host.ui.landscape

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.platform.DocumentFileUtils
import rs.lib.mp.ContextHolder
import yo.host.model.options.PreferenceStore
import yo.host.storage.StorageAccess

/**
 * The user's landscape files (own and imported); the host model holds the one instance. The
 * landscape organizer adds the members it needs.
 */
class LandscapeItemManager {

    /** The folders of the user's landscape storage, each under the storage folder the user granted. */
    enum class LandscapeSourceKind(val dirName: String) {
        /**
         * Each kind's dirName names its child folder under the granted root.
         */
        MY("my"),
        IMPORTED("imported"),
        /** The granted storage folder itself. */
        YOWINDOW("")
    }

    /** The folder the next restore copies the user's landscapes from (picked by the user). */
    var restoreUri: Uri? = null

    /** The platform keeps the user's landscape files behind a document tree the user grants. */
    fun isStorageAccessRequired(): Boolean = StorageAccess.isScoped(ContextHolder.getContext())

    /** The granted folder of one kind; null while no storage is granted or it can't be read. */
    fun getSource(kind: LandscapeSourceKind): DocumentFile? {
        // A URI is still stored but the root can no longer be read gives null, the same as no
        // grant.
        val uri = PreferenceStore.getString(STORAGE_URI) ?: return null
        val root = DocumentFile.fromTreeUri(ContextHolder.getContext(), Uri.parse(uri)) ?: return null
        if (!root.canRead()) return null
        if (kind == LandscapeSourceKind.YOWINDOW) return root
        // A child of that name that is not a folder also gives null.
        return DocumentFileUtils.findDirectory(root, kind.dirName)?.takeIf { it.isDirectory }
    }

    /** Forgets the granted storage folder: the next save or restore asks for it again. */
    fun resetStorage() {
        // Stores null in place of the URI; the lookups here treat a null preference as no storage.
        PreferenceStore.putString(STORAGE_URI, null)
    }

    /** The storage folder the user granted through the system's document-tree picker. */
    fun onStorageAccessGranted(uri: Uri) {
        PreferenceStore.putString(STORAGE_URI, uri.toString())
    }

    /** Whether a granted storage folder is stored and still writable. */
    fun hasStorageAccess(): Boolean {
        val uri = PreferenceStore.getString(STORAGE_URI) ?: return false
        // A granted folder the app can only read counts as no access here.
        return DocumentFile.fromTreeUri(ContextHolder.getContext(), Uri.parse(uri))?.canWrite() == true
    }

    /** The folder of one kind in the granted storage, made when missing; null without storage access. */
    fun getDir(kind: LandscapeSourceKind): DocumentFile? {
        val uri = PreferenceStore.getString(STORAGE_URI) ?: return null
        val root = DocumentFile.fromTreeUri(ContextHolder.getContext(), Uri.parse(uri)) ?: return null
        // Unlike getSource, which needs only read access, this needs write access.
        if (!root.canWrite()) return null
        if (kind == LandscapeSourceKind.YOWINDOW) return root
        return DocumentFileUtils.findOrCreateFile(root, kind.dirName)
    }

    /** The user's landscapes are kept in the granted storage folder (not the app's own files). */
    fun isNewStorage(): Boolean = hasStorageAccess()

    /** The storage folder is granted and reachable, so landscapes can be told by their folder. */
    val isReady: Boolean
        get() = hasStorageAccess()

    /** The landscape (a document id) lies in the folder of this kind. */
    fun isLandscapeOfKind(landscapeId: String, kind: LandscapeSourceKind): Boolean {
        // Ids that are not content URIs give false at once, without touching storage.
        if (!landscapeId.startsWith("content://")) return false
        // Compares the id with each child's full URI string and lists the folder on every call; a
        // folder that can't be had gives false.
        return getDir(kind)?.listFiles()?.any { it.uri.toString() == landscapeId } ?: false
    }

    companion object {
        /** The preference holding the storage folder the user granted (the organizer reads it too). */
        const val STORAGE_URI = "storageYoWindowFolder"
    }
}
