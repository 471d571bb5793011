/*
 * Holds the in-memory list of imported ("recent") landscapes and publishes changes to it.
 * reloadLandscapes fills the list from the imported-files directory and the "recent" category, and
 * getRecentItemsList returns it. deleteLandscapeAsync removes an entry after its files are deleted
 * and sends a removal event through updates. process adds the matching "Recent" entry to a
 * category list, and contextProvider must be set before any call that builds a
 * PhotoLandscapeHelper.
 */
package yo.host.ui.landscape.repository

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.android.coroutines.CoroutineContexts
import rs.lib.mp.Diagnostics
import rs.lib.mp.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.locale.Localization
import yo.host.HostApp
import yo.host.ui.landscape.LandscapeItemManager
import yo.host.ui.landscape.cache.LandscapeCache
import yo.host.ui.landscape.organizer.model.data.CategoryChange
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeItem
import yo.skyeraser.core.PhotoLandscapeHelper

object ImportedLandscapeRepository : LandscapeListProcessor {
    private val recentCatalog = CategoryRepository("recent")
    private val recentScanner = FileLandscapeRepository("recent")
    val cache = LandscapeCache()

    /**
     * reloadLandscapes replaces the whole list, so a list taken earlier from getRecentItemsList
     * keeps the old contents; deleteLandscapeAsync changes it in place on the main thread.
     */
    private var recentItems = mutableListOf<LandscapeItem>()
    val updates = EventDispatcher<CategoryChange>()

    fun isImported(landscapeId: String): Boolean {
        val app = HostApp.get()
        val manager = app.model.landscapeManager
        return if (manager.isReady) {
            manager.isLandscapeOfKind(landscapeId, LandscapeItemManager.LandscapeSourceKind.IMPORTED)
        } else {
            createPhotoHelper().getDirPath(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES)
                .let { "file://" + it }
                .let { landscapeId.startsWith(it) }
        }
    }

    private fun createPhotoHelper(): PhotoLandscapeHelper {
        return PhotoLandscapeHelper(contextProvider())
    }

    override fun process(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val item = CategoryViewItem("recent", Localization.get("Recent"))
        // The entry has no children of its own; isRecent ties it to the recent items held here.
        item.children = emptyList()
        item.isRecent = true
        list.add(item)
        return list
    }

    fun getRecentItemsList(): List<LandscapeItem> {
        return recentItems
    }

    /**
     * Deletes the landscape on an IO thread and reports the result to [callback].
     */
    fun deleteLandscapeAsync(landscapeItem: LandscapeItem, callback: (Boolean) -> Unit) {
        // Each call gets a new scope on the main dispatcher, so list changes, the dispatch and the
        // callback run on the main thread; only the file deletion runs on IO.
        val scope = CoroutineScope(CoroutineContexts.base + Dispatchers.Main)
        scope.launch {
            // The position is read before deletion so the removal event reports where the item
            // was.
            val index = recentItems.indexOf(landscapeItem)

            val deleted = withContext(Dispatchers.IO) {
                deleteLandscapeFiles(landscapeItem)
            }
            Log2.i("ImportedLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
            if (deleted) {
                recentItems.remove(landscapeItem)
                updates.dispatch(CategoryChange.removed(index, landscapeItem))
            }

            // Runs on success and on failure; on false, the list and listeners are left unchanged.
            callback(deleted)
        }
    }

    /**
     * Runs synchronously on the caller's thread, including the directory scan and catalog read.
     */
    fun reloadLandscapes(): MutableList<LandscapeItem> {
        val startTime = System.currentTimeMillis()
        val photoHelper: PhotoLandscapeHelper =
            PhotoLandscapeHelper(contextProvider())
        val directory = File(photoHelper.getDirPath(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES))
        val items = arrayListOf<LandscapeItem>()
        // Items from the directory come first, then catalog items; every item is then marked
        // imported and not dirty.
        items.addAll(recentScanner.loadFromFile(directory))
        items.addAll(recentCatalog.loadItems())
        for (item in items) {
            item.isImported = true
            item.isDirty = false
        }
        recentItems = items
        Diagnostics.setValue("recentLandscapesCount", items.size)
        Log2.i("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with ${items.size} items in ${System.currentTimeMillis() - startTime} ms")
        return items
    }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException, so set it before
     * isImported's fallback or reloadLandscapes runs.
     */
    lateinit var contextProvider: () -> Context
}
