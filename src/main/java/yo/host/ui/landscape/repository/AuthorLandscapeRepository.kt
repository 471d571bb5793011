/*
 * Builds the "My landscapes" ("author") category for the landscape organizer and keeps the loaded
 * list of the user's own landscapes. contextProvider and setOrganizerParams must be set before
 * process, applyCategoryState or loading runs. loadInfoAndViewItems runs on a worker thread: it
 * migrates old data if needed, gathers items from the category repository and the photo directory,
 * then publishes the list and an id map. process picks one of three category shapes from storage
 * access and whether the current landscape has a manifest. deleteLandscapeAsync removes files off
 * the main thread and reports removals through landscapeChanges.
 */
package yo.host.ui.landscape.repository

import android.Manifest
import android.content.Context
import yo.host.model.HostModel
import yo.host.HostApp
import yo.host.ui.landscape.OrganizerParams
import yo.host.ui.landscape.LandscapeItemManager
import yo.host.ui.landscape.view.LandscapeItem
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.PlaceholderItems
import yo.host.ui.landscape.organizer.model.data.CategoryChange
import rs.lib.mp.Diagnostics
import rs.lib.mp.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.locale.Localization
import rs.lib.android.coroutines.CoroutineContexts
import app.platform.AndroidPermissions
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.skyeraser.core.PhotoLandscapeHelper
import yo.wallpaper.settings.WallpaperSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.thread.ThreadController

object AuthorLandscapeRepository : LandscapeListProcessor {
    private const val TAG = "AuthorLandscapeRepository"
    /**
     * Lookup by landscape id; it is replaced only on the main thread, and getLandscape reads it
     * there.
     */
    private var landscapesById: MutableMap<String, LandscapeItem> = HashMap()
    private var customLandscapesEnabled = false
    private lateinit var organizerParams: OrganizerParams
    lateinit var contextProvider: () -> Context
    /**
     * Assigned on the worker thread by loadInfoAndViewItems and changed on the main thread by
     * deleteLandscapeAsync; applyCategoryState hands this same list object to the category.
     */
    private var landscapes: MutableList<LandscapeItem> = ArrayList()
    /**
     * Removal events carry the index the item had before it was taken out of the list.
     */
    private val landscapeChanges = EventDispatcher<CategoryChange>()

    /**
     * Used when storage is accessible but the current landscape is not an author landscape with a
     * manifest.
     */
    private fun buildEmptyCategory(): CategoryViewItem {
        val vi = CategoryViewItem("author", Localization.translate("My landscapes"))
        vi.isEmptyState = true
        return vi
    }

    /**
     * Used when storage is not accessible: shows an action that asks for permission and hides all
     * items.
     */
    private fun buildMinimalCategory(): CategoryViewItem {
        val vi = CategoryViewItem("author", Localization.translate("My landscapes"))
        vi.isVisible = true
        vi.showAction = true
        vi.isPermissionRequired = true
        vi.showProgress = false
        vi.showItems = false
        return vi
    }

    private fun buildFullCategory(): CategoryViewItem {
        val vi = CategoryViewItem("author", Localization.translate("My landscapes"))
        vi.isVisible = true
        vi.showAction = false
        vi.isPermissionRequired = false
        vi.showProgress = false
        vi.items = ArrayList()
        // Throws IllegalStateException if there is no current landscape or its info is unknown;
        // process calls this only after hasLandscapeManifest has confirmed both.
        val landscapeId = organizerParams.getLandscapeId() ?: error("Required value was null.")
        val info = LandscapeInfoCollection[landscapeId] ?: error("Required value was null.")
        val photoLandscapeHelper = PhotoLandscapeHelper(contextProvider())
        vi.items.add(FileLandscapeRepository.createItem("author", info, photoLandscapeHelper))
        // The inclusive range 0..1 adds two placeholders, with ids "0" and "1", after the current
        // landscape.
        for (i in 0..1) {
            vi.items.add(PlaceholderItems.create("author", i.toString()))
        }
        return vi
    }

    /**
     * Returns false for a null id, for an id outside the author landscapes, or for an id with no
     * info in LandscapeInfoCollection.
     */
    private fun hasLandscapeManifest(landscapeId: String?): Boolean {
        if (landscapeId == null) {
            return false
        }
        if (!isAuthorLandscape(landscapeId)) {
            return false
        }
        val info = LandscapeInfoCollection[landscapeId]
        return info?.hasManifest ?: false
    }

    override fun process(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val hasStoragePermission = AndroidPermissions.hasPermission(contextProvider(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With custom landscapes on, storage counts as available through either the write
        // permission or the new storage; otherwise only the permission counts. For example, custom
        // on, no permission and new storage gives true, so the full or empty shape is chosen.
        val vi = if (if (customLandscapesEnabled) hasStoragePermission or HostApp.getInstance().getModel().landscapeManager.isNewStorage() else hasStoragePermission) {
            if (hasLandscapeManifest(organizerParams.getLandscapeId())) buildFullCategory() else buildEmptyCategory()
        } else {
            buildMinimalCategory()
        }
        list.add(vi)
        return list
    }

    fun deleteLandscapeAsync(landscapeItem: LandscapeItem, callback: (Boolean) -> Unit) {
        // Must start on the main thread; the coroutine runs on Main, so list and map changes and
        // the callback stay on the main thread.
        ThreadController.assertMainThread()
        CoroutineScope(CoroutineContexts.base + Dispatchers.Main).launch {
            // Taken before deletion so the removed event reports the former position; it is -1 if
            // the item is not in the list.
            val index = landscapes.indexOf(landscapeItem)
            val deleted = withContext(Dispatchers.IO) {
                deleteLandscapeFiles(landscapeItem)
            }
            Log2.info(TAG, "deleteLandscape: $landscapeItem deleted $deleted")
            // On failure the list and map are left as they were, and the callback still gets
            // false.
            if (deleted) {
                landscapesById.remove(landscapeItem.landscapeId)
                landscapes.remove(landscapeItem)
                landscapeChanges.dispatch(CategoryChange.removed(index, landscapeItem))
            }
            callback(deleted)
        }
    }

    /**
     * Updates state of a given category item.
     */
    fun applyCategoryState(categoryViewItem: CategoryViewItem) {
        categoryViewItem.isVisible = true
        categoryViewItem.isEmptyState = false
        // Shares the repository's list, so later deletions show up in this category without
        // reassigning it.
        categoryViewItem.items = landscapes
        categoryViewItem.showItems = landscapes!!.isNotEmpty()
        categoryViewItem.isPermissionRequired = true
        categoryViewItem.showAction = true

        if (organizerParams.readOnly) {
            categoryViewItem.showAction = false
            categoryViewItem.showItems = false
            categoryViewItem.isPermissionRequired = false
        }
        // With custom landscapes off, a granted read permission drops the permission prompt.
        if (!customLandscapesEnabled && AndroidPermissions.hasPermission(
                contextProvider(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            categoryViewItem.isPermissionRequired = false
        }

        if (organizerParams.getLandscapeId() != null) {
            // Only the matching item is marked; the selection flag on other items is left as it
            // was.
            val landscapeItem = landscapes.firstOrNull { it.landscapeId == organizerParams.getLandscapeId() }
            if (landscapeItem != null) {
                landscapeItem.isSelected = true
            }
        }
        categoryViewItem.showAction = true

        // Read-only mode has the last word: after showAction is set to true above, this turns the
        // action, the items and the permission prompt off again.
        if (organizerParams.readOnly) {
            categoryViewItem.showAction = false
            categoryViewItem.showItems = false
            categoryViewItem.isPermissionRequired = false
        }
    }

    fun getLandscape(landscapeId: String): LandscapeItem? {
        // Main thread only, because landscapesById is swapped on the main thread after loading.
        ThreadController.assertMainThread()
        return landscapesById[landscapeId]
    }

    fun getLandscapeChanges(): EventDispatcher<CategoryChange> {
        return landscapeChanges
    }

    fun isCustomLandscapesEnabled(): Boolean = customLandscapesEnabled

    /** My landscapes live in the storage folder, and the user has yet to grant one. */
    fun isStorageWizardRequired(): Boolean =
        customLandscapesEnabled && !HostApp.getInstance().getModel().landscapeManager.hasStorageAccess()

    fun isAuthorLandscape(landscapeId: String): Boolean {
        val manager = HostApp.getInstance().getModel().landscapeManager
        if (manager.isNewStorage()) {
            return manager.isLandscapeOfKind(landscapeId, LandscapeItemManager.LandscapeSourceKind.MY)
        }
        val photoLandscapeDirPath = PhotoLandscapeHelper(contextProvider()).getDirPath(1)
        return landscapeId.startsWith("file://$photoLandscapeDirPath")
    }

    /**
     * Loads info and view items for author landscapes.
     *
     * Runs the landscape migration first when it is required, then collects custom landscapes
     * (when enabled) and file-based landscapes.
     *
     * @return List of processed landscape items.
     */
    fun loadInfoAndViewItems(): MutableList<LandscapeItem> {
        // Blocking work that must stay off the main thread; migration runs before listing so the
        // listing reads the state after migration.
        ThreadController.assertWorkerThread()
        val t = System.currentTimeMillis()
        val migration = LandscapeMigration()
        if (migration.isRequired()) {
            Log2.info(TAG, "loadInfoAndViewItems: performing migration")
            val ok = migration.migrate(contextProvider())
            Log2.info(TAG, "loadInfoAndViewItems: finished ok=$ok")
            // A failed migration is logged but loading still goes on with whatever is on disk.
            if (!ok) {
                Diagnostics.logException(IllegalStateException("Landscape migration failed"))
            }
            val migratedIdMap = migration.getMigratedIdMap()
            if (migratedIdMap.isNotEmpty()) {
                // Posted to the main thread because updateLandscapeReferences2 asserts it runs
                // there.
                ThreadController.main().post {
                    updateLandscapeReferences2(migratedIdMap)
                }
            }
        }
        val list = ArrayList<LandscapeItem>()

        // Custom items come first, then file items; if two items share an id, both stay in the
        // list but the later one wins in byId.
        if (customLandscapesEnabled) {
            val info = CategoryRepository("author")
            list.addAll(info.loadItems())
        }

        // handle file based landscapes
        val photoLandscapeHelper = createPhotoLandscapeHelper()
        val file = File(photoLandscapeHelper.getDirPath(1))
        list.addAll(FileLandscapeRepository("author").loadFromFile(file))

        val byId = HashMap<String, LandscapeItem>()
        // Every author landscape is unlocked, editable and deletable, and is selected only when it
        // matches the organizer's current landscape.
        for (i in list) {
            i.setLocked(false)
            i.isEditable = true
            i.isDeletable = true
            i.model = HostModel.current
            i.isSelected = i.landscapeId == organizerParams.getLandscapeId()
            byId[i.landscapeId] = i
        }
        Diagnostics.setCustomKey("authorLandscapesCount", list.size)
        // The list is published at once from the worker thread, but the id map only once the
        // main-thread post runs; until then getLandscape still sees the previous map.
        this.landscapes = list
        ThreadController.main().post {
            landscapesById = byId
        }
        Log2.info(TAG, "loadInfoAndViewItems: finished with " + list.size + " items in " + (System.currentTimeMillis() - t) + " ms")
        return list
    }

    private fun createPhotoLandscapeHelper(): PhotoLandscapeHelper = PhotoLandscapeHelper(contextProvider())

    fun setOrganizerParams(landscapeOrganizerParams: OrganizerParams) {
        this.organizerParams = landscapeOrganizerParams
    }

    fun setCustomLandscapesEnabled(value: Boolean) {
        customLandscapesEnabled = value
    }

    /**
     * Replaces migrated landscape ids referenced by locations, the geolocation and the wallpaper
     * with their new ids from the given map.
     */
    fun updateLandscapeReferences2(migratedIdMap: Map<String, String>) {
        Log2.debug("updateLandscapeReferences()")
        ThreadController.assertMainThread()
        // Records whether any location info was rewritten, so the location manager is invalidated
        // and applied only once, at the end.
        var haChanges = false

        for ((locationId, info) in yo.lib.mp.model.location.LocationInfos.getAll()) {
            val landscapeId = info.landscapeId
            // Locations whose landscape id is not a migrated old id are left unchanged.
            if (migratedIdMap.containsKey(landscapeId)) { // If oldId is in the map
                info.landscapeId = migratedIdMap[landscapeId]
                Log2.debug("updateLandscapeReferences: updating landscapeId=$landscapeId, locationId=$locationId")
                info.apply()
                haChanges = true
            }
        }
        // geolocation
        val geoDb = HostApp.getInstance().getModel().getLocationManager()
        val glm = geoDb.getGeoLocationInfo()
        val glmLandscapeId = glm?.landscapeId
        // The geolocation is updated only when it exists and its id is in the map.
        if (glm != null && migratedIdMap.containsKey(glmLandscapeId)) {
            glm.landscapeId = migratedIdMap[glmLandscapeId]
            Log2.debug("updateLandscapeReferences: updating landscapeId=$glmLandscapeId in geolocation")
            glm.apply()
            haChanges = true
        }
        if (haChanges) {
            geoDb.invalidate()
            geoDb.apply()
        }
        val currentWallpaperId = WallpaperSettings.getLandscapeId()
        // The wallpaper id is rewritten whether or not any location changed; an empty or missing
        // id is skipped.
        if (!currentWallpaperId.isNullOrEmpty() && migratedIdMap.containsKey(currentWallpaperId)) {
            WallpaperSettings.setLandscapeId(migratedIdMap[currentWallpaperId]!!)
        }
    }
}
