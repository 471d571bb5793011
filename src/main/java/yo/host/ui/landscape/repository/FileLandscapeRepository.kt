/*
 * Turns landscape files into organizer cards, reading a manifest only for ids the landscape info
 * collection doesn't hold yet. loadFromFile and the storage-folder reader both feed readItems
 * pairs of an id and a stream opener. readItems builds each card through createItem and hands the
 * new infos to register, which adds them on the main thread and then applies the collection. Cards
 * are built on the calling thread, so a new card's info may reach the collection only after the
 * card has been returned.
 */
package yo.host.ui.landscape.repository

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import rs.lib.mp.Log2
import rs.lib.mp.thread.ThreadController
import yo.host.ui.landscape.view.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.skyeraser.core.PhotoLandscapeHelper

/**
 * The landscape files (.yla) of one folder as the cards of a category: each file's manifest is
 * read from its zip, its info joins the landscape info collection (on the main thread).
 */
class FileLandscapeRepository(private val category: String) {

    /** The cards of the landscape files in [dir], newest first; none when it does not exist. */
    fun loadFromFile(dir: File): List<LandscapeItem> {
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(LandscapeInfo.FILE_NAME_SUFFIX) } ?: return emptyList()
        // Newest first by modification time; the sort is stable, so files with equal times keep
        // the order listFiles gave.
        files.sortByDescending { it.lastModified() }
        val helper = PhotoLandscapeHelper(rs.lib.mp.ContextHolder.getContext())
        return readItems(category, helper, files.map { f -> LandscapeInfo.buildLocalLandscapeId(f) to { f.inputStream() } })
    }

    companion object {
        /** The manifest of a landscape zip; null when it holds none. */
        @JvmStatic
        fun readManifest(stream: InputStream): LandscapeManifest? {
            val zis = ZipInputStream(stream)
            while (true) {
                // Entries are scanned in order and the first whose name ends in "ywlj" is parsed
                // straight from the zip stream at that entry; running out of entries gives null.
                val entry = zis.nextEntry ?: return null
                if (entry.name.endsWith("ywlj")) return LandscapeManifest.loadJson(zis)
            }
        }

        /** New infos join the collection on the main thread (the collection's rule). */
        /**
         * The cards of landscape files given by id and a way to open each: a file whose info isn't
         * known yet has its manifest read; an unreadable one is left out.
         */
        internal fun readItems(category: String, helper: PhotoLandscapeHelper, files: List<Pair<String, () -> InputStream?>>): List<LandscapeItem> {
            val items = ArrayList<LandscapeItem>()
            val newInfos = ArrayList<LandscapeInfo>()
            for ((id, open) in files) {
                // A known id reuses its stored info without opening the file, so a manifest
                // changed on disk isn't read again here.
                var info = LandscapeInfoCollection[id]
                if (info == null) {
                    // Any exception from opening or parsing skips the file after a warning, and so
                    // do a null stream and a zip without a manifest, through the continue below.
                    val manifest = try {
                        // use closes the stream whatever readManifest returns.
                        open()?.use { readManifest(it) }
                    } catch (e: Exception) {
                        Log2.warn("FileLandscapeRepository: unreadable $id: $e")
                        null
                    } ?: continue
                    info = LandscapeInfo(id)
                    info.manifest = manifest
                    newInfos.add(info)
                }
                items.add(createItem(category, info, helper))
            }
            // Registration waits for the loop so that all new infos join in one batch with a
            // single apply.
            register(newInfos)
            return items
        }

        internal fun register(newInfos: List<LandscapeInfo>) {
            // A batch of only known files posts nothing, so the collection is left untouched.
            if (newInfos.isEmpty()) return
            ThreadController.main().runOrPost {
                for (info in newInfos) {
                    // The has check keeps an info that another load added in the meantime from
                    // being replaced.
                    if (!LandscapeInfoCollection.has(info.id)) LandscapeInfoCollection.put(info)
                }
                LandscapeInfoCollection.apply()
            }
        }

        /** The card of a landscape file: its manifest's name, its cached thumbnail. */
        @JvmStatic
        fun createItem(category: String, info: LandscapeInfo, helper: PhotoLandscapeHelper): LandscapeItem {
            val item = LandscapeItem(category, info.id)
            item.info = info
            // The file name is the last segment of the info's uri path, or of the id itself when
            // that path is null.
            val fileName = File(info.uri.path ?: info.id).name
            // The title falls back to the file name without the landscape suffix when there is no
            // manifest or its name is null.
            item.title = (if (info.hasManifest) info.manifest.name else null) ?: fileName.removeSuffix(LandscapeInfo.FILE_NAME_SUFFIX)
            // Only the path is built here: file name plus ".thumb_new2" in the thumbs folder,
            // whether or not that thumbnail exists yet.
            item.thumbnailUrl = "file://" + File(helper.getDirPath(PhotoLandscapeHelper.STORAGE_THUMBS), "$fileName.thumb_new2").absolutePath
            return item
        }
    }
}
