/*
 * Moves AppData files out of the app's internal appdata folder into the storage directory when
 * their records have expired or when no record covers them. Control runs asynchronously: doStart
 * loads the entity records, onFileEntitiesReady scans the files and builds the list of paths, a
 * FileMoveTask moves them, and onMoveFiles finishes the task. The expiredEntities field carries
 * the expired records from the scan to the cleanup after a successful move.
 */
package yo.lib.model.appdata

import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import app.platform.StorageLocations
import rs.lib.mp.file.FileMoveTask
import app.appdata.AppdataEntity
import rs.lib.mp.Diagnostics
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import java.io.File
import java.util.Arrays

class PurgeAppdataFilesTask : Task() {
    /**
     * When true, every file matched by a record is treated as expired, whatever its date.
     */
    var debugPurgeAll = false

    private var expiredEntities: ArrayList<AppdataEntity>? = null

    override fun doStart() {
        loadAppdataFileEntities()
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                onFileEntitiesReady(task.entities)
            }
        }
        task.start()
    }

    internal fun onFileEntitiesReady(entities: List<AppdataEntity>) {
        val androidContext = ContextHolder.getContext()
        val nowTime = Clock.now()
        val filesDir = File(androidContext.filesDir, "appdata")
        val files = ArrayList<File>()
        deepCollectFiles(filesDir, files)
        val removePaths: MutableList<String> = ArrayList()
        Log2.log("Purging AppData files...")
        val filesDirPath = filesDir.path
        val expiredEntities = ArrayList<AppdataEntity>()
        for (fileBean in files) {
            val path = fileBean.path
            if (!path.startsWith(filesDirPath)) {
                throw IllegalStateException("path doesn't start with parentPath".apply {
                    Diagnostics.setExtra("path", path)
                    Diagnostics.setExtra("parentPath", filesDirPath)
                })
            }
            // The +1 drops the separator, so files dir /f/appdata and file /f/appdata/maps/a.bin
            // give maps/a.bin.
            val relativePath = path.substring(filesDir.path.length + 1)
            var found = false
            var expired = false
            for (entity in entities) {
                // An entity matches when either path equals the other or lies under it by whole
                // path segments; only the first matching entity counts because of the break below.
                val underEntity = relativePath == entity.path || relativePath.startsWith(entity.path + "/")
                // A record naming a path below this file also counts as found, though such a match
                // queues nothing for removal.
                if (!underEntity && !entity.path.startsWith("$relativePath/")) continue
                found = true
                val t = Clock.parseTime(entity.date)
                expired = nowTime > t || debugPurgeAll
                if (relativePath.startsWith(entity.path)) {
                    if (expired) {
                        expiredEntities.add(entity)
                        Log2.log("$relativePath expired")
                        // A file inside a record's directory queues the whole directory only once,
                        // so an expired record maps with files maps/a and maps/b adds maps a
                        // single time.
                        if (relativePath.startsWith(entity.path + "/")) {
                            if (!removePaths.contains(entity.path)) removePaths.add(entity.path)
                        } else removePaths.add(relativePath)
                    } else {
                        // milliseconds per day
                        val days = (t - nowTime) / 8.64E7f
                        // For example, an expiry 1.728E8 ms away logs 2.0 days.
                        Log2.log("$relativePath expires in $days days")
                    }
                }
                break
            }
            this.expiredEntities = expiredEntities
            // A file that no record covers is reported and queued for removal unless its path is
            // already queued.
            if (!found && !removePaths.contains(relativePath)) {
                Diagnostics.setExtra("relativePath", relativePath)
                Diagnostics.setExtra("installVersionCode", Log2.installVersionCode)
                Diagnostics.report(Exception("file entity not found"))
                Log2.log("$relativePath file missing in records")
                removePaths.add(relativePath)
            }
        }
        // With nothing queued, no move task runs and cleanExpiredEntities is never reached.
        if (removePaths.size == 0) {
            Log2.log("No files to purge. Done.")
            done()
            return
        }
        val srcDir = File(androidContext.filesDir, "appdata")
        val dstStorageDir: File? = StorageLocations.getStorageDir(androidContext)
        val dstDir = File(dstStorageDir, "appdata")
        val removePathsArray = removePaths.toTypedArray()
        // Completion continues in onMoveFiles.
        val moveTask: Task = FileMoveTask(srcDir, dstDir, removePathsArray)
        moveTask.onFinishCallback = onMoveFiles
        moveTask.start()
    }

    /**
     * Fills files with every regular file below dir, recursing into subdirectories; a dir that
     * cannot be listed adds nothing.
     */
    private fun deepCollectFiles(dir: File, files: ArrayList<File>) {
        // The filter only walks the tree and fills the list; it accepts nothing itself
        dir.listFiles { dir1: File, name: String? ->
            if (name == null) return@listFiles false
            val bean = File(dir1, name)
            if (bean.isDirectory) {
                deepCollectFiles(bean, files)
            } else {
                files.add(bean)
            }
            false
        }
    }

    private val onMoveFiles = object : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            val eventTask = e.task as FileMoveTask
            val copyOk = eventTask.isCopyOk
            val log = Arrays.toString(eventTask.copiedPaths)
            // On a failed copy, the failure is reported and the task ends without cleaning
            // expiredEntities.
            if (!copyOk) {
                Diagnostics.setExtra("copiedFiles", log)
                Diagnostics.report(Exception("Failed to copy files"))
                done()
                return
            }
            Log2.log(
                """
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$copyOk, ok=${eventTask.isSuccess}
    srcDir=${eventTask.srcDir}
    dstDir=${eventTask.dstDir}
    paths=$log
    """.trimIndent()
            )
            cleanExpiredEntities()
            done()
        }
    }

    private fun cleanExpiredEntities() {
        val now = Clock.now()
        // Null when the scan found no files, since the field is assigned only inside the file
        // loop.
        val expiredEntities = expiredEntities ?: return
        val it = expiredEntities.iterator()
        while (it.hasNext()) {
            val entity = it.next()
            // Drops records whose date is still past at this moment and leaves the rest in the
            // list.
            if (now > Clock.parseTime(entity.date)) it.remove()
        }
    }
}
