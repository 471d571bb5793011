package yo.host.ui.landscape.repository

import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import yo.host.HostApp
import yo.host.ui.landscape.LandscapeItemManager.LandscapeSourceKind
import yo.host.ui.landscape.view.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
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
        val items = ArrayList<LandscapeItem>()
        val newInfos = ArrayList<LandscapeInfo>()
        for (doc in dir.listFiles()) {
            if (!doc.isFile || doc.name?.endsWith(LandscapeInfo.FILE_NAME_SUFFIX) != true) continue
            val id = doc.uri.toString()
            var info = LandscapeInfoCollection[id]
            if (info == null) {
                val manifest = try {
                    context.contentResolver.openInputStream(doc.uri)?.use { FileLandscapeRepository.readManifest(it) }
                } catch (e: Exception) {
                    Log2.warn("CategoryRepository: unreadable $id: $e")
                    null
                } ?: continue
                info = LandscapeInfo(id)
                info.manifest = manifest
                newInfos.add(info)
            }
            items.add(FileLandscapeRepository.createItem(category, info, helper))
        }
        FileLandscapeRepository.register(newInfos)
        return items
    }
}
