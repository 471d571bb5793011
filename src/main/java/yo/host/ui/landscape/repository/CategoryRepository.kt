/*
 * Lists the landscape documents in one category's storage folder and turns them into cards.
 * "author" maps to the MY folder and any other id to the imported one; a null folder yields an
 * empty list. Each document's uri string becomes its id, and its stream opens only on demand, so
 * readItems opens just the files whose info the collection doesn't hold yet.
 */
package yo.host.ui.landscape.repository

import app.platform.DocumentFileUtils
import rs.lib.mp.ContextHolder
import yo.host.HostApp
import yo.host.ui.landscape.LandscapeItemManager.LandscapeSourceKind
import yo.host.ui.landscape.view.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.skyeraser.core.PhotoLandscapeHelper

/**
 * The landscape files of a category ("author": my landscapes, "recent": imported ones) in the
 * storage folder the user granted to the landscape manager; none without that folder.
 */
class CategoryRepository(private val category: String) {

    fun loadItems(): List<LandscapeItem> {
        val kind = if (category == "author") LandscapeSourceKind.MY else LandscapeSourceKind.IMPORTED
        val dir = HostApp.getInstance().model.landscapeManager.getDir(kind) ?: return emptyList()
        val context = ContextHolder.getContext()
        val helper = PhotoLandscapeHelper(context)
        val files = DocumentFileUtils.listFilesWithSuffix(dir, LandscapeInfo.FILE_EXTENSION)
        return FileLandscapeRepository.readItems(category, helper, files.map { doc -> doc.uri.toString() to { context.contentResolver.openInputStream(doc.uri) } })
    }
}
