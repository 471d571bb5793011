/*
 * Keeps the landscape showcase in memory and on disk. requestLoadShowcaseTask downloads it and
 * readShowcaseDatabase reads the saved copy and group states on a worker; both feed apply, which
 * pairs each server group with a local state and hands them to showcaseModel. Local states live in
 * localGroups and are written as JSON to showcase_groups.json by one daemon writer thread. Each
 * finish dispatches once, then clears all listeners.
 */
package yo.lib.model.landscape

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import yo.host.startup.ShowcaseStore
import yo.lib.model.landscape.api.showcase.model.GroupModel
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel

/**
 * The landscape server's showcase: kept in the app's files (the server's document in
 * [ShowcaseStore], the user's state of each group beside it), read from there, refreshed from
 * the server. A group that appears after the first showcase the app has seen is new.
 */
class LandscapeShowcaseRepository {
    /**
     * apply hands it the server model together with the paired groups.
     */
    val showcaseModel = ShowcaseModel()

    /** The next download's end; its listeners hear of that one only (callers add one per request). */
    @JvmField
    val onShowcaseLoadFinished = EventDispatcher<Task>()

    /** The next read's end; its listeners hear of that one only. */
    @JvmField
    val onReadShowcaseFinished = EventDispatcher<Task>()

    /**
     * Non-null while a download runs; guards against starting a second one.
     */
    private var loadTask: Task? = null
    /**
     * Non-null while a read runs; guards against starting a second one.
     */
    private var readTask: Task? = null

    /** The user's state of each group by its id; only touched on the main thread. */
    private var localGroups = HashMap<Int, LocalGroupModel>()

    private val groupsFile: File
        get() = File(ContextHolder.getContext().filesDir, "showcase_groups.json")

    /**
     * True from requestLoadShowcaseTask until its finish handler runs.
     */
    fun isShowcaseLoading(): Boolean = loadTask != null

    /** Downloads the showcase from the landscape server unless a download runs already. */
    fun requestLoadShowcaseTask() {
        ThreadController.assertMainThread()
        // A second request while one runs starts nothing, but a listener the caller added still
        // hears the end of the running download.
        if (loadTask != null) return
        val task = JsonDownloadTask(ShowcaseStore.getUrl())
        loadTask = task
        task.onFinishSignal.add {
            // Cleared first, so isShowcaseLoading is already false when listeners run.
            loadTask = null
            val json = task.json
            if (task.isSuccess && json != null) {
                try {
                    // Applied before saving, so a showcase that fails to parse with
                    // IllegalArgumentException is neither shown nor kept.
                    apply(ServerShowcaseModel.fromJson(json))
                    ShowcaseStore.save(json)
                    // Persists any group states that apply just created.
                    writeGroups()
                } catch (e: IllegalArgumentException) {
                    Log2.warn("LandscapeShowcaseRepository: bad showcase: $e")
                }
            } else {
                Log2.warn("LandscapeShowcaseRepository: showcase download failed: ${task.error}")
            }
            // Listeners hear the end on success and failure alike and must check the task
            // themselves.
            finish(onShowcaseLoadFinished, task)
        }
        task.start()
    }

    /** Reads the kept showcase and group states (on a worker); the model holds them after. */
    fun readShowcaseDatabase() {
        ThreadController.assertMainThread()
        if (readTask != null) return
        // Filled by the worker during the run and read by the finish handler afterwards.
        var server: ServerShowcaseModel? = null
        var groups: HashMap<Int, LocalGroupModel>? = null
        val task = object : RunnableTask<Unit>() {
            override fun doRun() {
                val file = ShowcaseStore.file
                // A missing or unparsable saved showcase leaves server null, so apply is skipped,
                // but group states are still read.
                if (file.exists()) {
                    server = try {
                        ServerShowcaseModel.fromJson(Json.parseToJsonElement(file.readText()))
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }
                groups = readGroups()
            }
        }
        readTask = task
        task.onFinishSignal.add {
            readTask = null
            // The read states replace the whole map before apply, so the saved showcase is paired
            // with saved states rather than having every group marked new.
            groups?.let { localGroups = it }
            server?.let { apply(it) }
            finish(onReadShowcaseFinished, task)
        }
        task.start()
    }

    private fun finish(signal: EventDispatcher<Task>, task: Task) {
        signal.dispatch(task)
        // removeAll after dispatch makes every listener one-shot.
        signal.removeAll()
    }

    /** Keeps the user's state of the group. */
    fun writeGroupAsync(group: GroupModel) {
        ThreadController.assertMainThread()
        // The map changes at once; the file is written later on the writer thread.
        localGroups[group.groupId] = group.localModel
        writeGroups()
    }

    private fun apply(server: ServerShowcaseModel) {
        // With no known groups this counts as the first showcase, whose groups are marked not new
        // and already notified.
        val firstShowcase = localGroups.isEmpty()
        val now = System.currentTimeMillis()
        val groups = server.groups.map { g ->
            val local = localGroups.getOrPut(g.id) { LocalGroupModel(now, !firstShowcase, firstShowcase) }
            GroupModel(g.id, g, local)
        }
        showcaseModel.set(server, groups)
    }

    private fun readGroups(): HashMap<Int, LocalGroupModel> {
        val result = HashMap<Int, LocalGroupModel>()
        val file = groupsFile
        // No file gives an empty map, which makes the next apply count as the first showcase.
        if (!file.exists()) return result
        val json = try {
            Json.parseToJsonElement(file.readText()) as? JsonObject
        } catch (e: IllegalArgumentException) {
            // Unparsable text or a non-object top level also gives an empty map.
            null
        } ?: return result
        for ((key, value) in json) {
            // Keys that are not integers and values that are not objects are skipped.
            val id = key.toIntOrNull() ?: continue
            val g = value as? JsonObject ?: continue
            // Missing fields default to timestamp 0, not new, and already notified.
            result[id] = LocalGroupModel(
                g["timestamp"]?.jsonPrimitive?.longOrNull ?: 0,
                g["isNew"]?.jsonPrimitive?.booleanOrNull ?: false,
                g["isNotified"]?.jsonPrimitive?.booleanOrNull ?: true
            )
        }
        return result
    }

    private fun writeGroups() {
        // Ids are written as decimal string keys, since JSON object keys are strings; readGroups
        // parses them back.
        val map = LinkedHashMap<String, JsonElement>()
        for ((id, g) in localGroups) {
            map[id.toString()] = JsonObject(
                mapOf(
                    "timestamp" to JsonPrimitive(g.getTimestamp()),
                    "isNew" to JsonPrimitive(g.isNew),
                    "isNotified" to JsonPrimitive(g.isNotified)
                )
            )
        }
        // Serialised on the calling thread, so the writer gets a snapshot that later map changes
        // don't affect.
        val text = JsonObject(map).toString()
        val file = groupsFile
        // One writer thread runs writes in submission order, so the last state queued is the one
        // left in the file.
        writer.execute { file.writeText(text) }
    }

    private companion object {
        /** Writes the group states one after another, off the main thread. */
        val writer: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "showcase-groups").apply { isDaemon = true } }
    }
}
