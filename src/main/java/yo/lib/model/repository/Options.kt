/*
 * Keeps the options tree as one JSONObject cached in memory and tied to the file path it came
 * from. tree() loads it lazily, and again whenever that path changes. Both Access objects hand out
 * this same tree. Writers change it in place; invalidate() then queues a save on a single worker
 * thread and fires the read access's onChange.
 */
package yo.lib.model.repository

import app.storage.JsonDiskSaveTask
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.mp.event.Signal
import java.io.File
import java.util.concurrent.Executors

/**
 * The app's options: one JSON tree kept in a file of the app's storage. Readers use [getRead],
 * writers change [getWrite]'s tree and call invalidate(), which saves it on a worker thread (through
 * a temporary file and a backup) and tells the listeners.
 */
object Options {
    private const val FILE_NAME = "options.json"

    /** A view of the options tree. */
    class Access internal constructor() {
        /** Fires after the tree changed. */
        @JvmField
        val onChange = Signal<rs.lib.mp.event.Event>()

        fun getJson(): JSONObject = tree()

        /** Saves the changed tree and tells the listeners. */
        fun invalidate() {
            // Whichever access this is, the read access's onChange fires, so listeners belong on
            // getRead().onChange.
            save()
            read.onChange.dispatch(null)
        }

        /** The same as [invalidate]. */
        fun apply() = invalidate()
    }

    private var json: JSONObject? = null
    private var jsonFile: File? = null
    private val read = Access()
    private val write = Access()

    @JvmStatic
    fun getRead(): Access = read

    @JvmStatic
    fun getWrite(): Access = write

    private fun file(): File = File(ContextHolder.getContext().filesDir, FILE_NAME)

    @Synchronized
    private fun tree(): JSONObject {
        var tree = json
        val f = file()
        // File compares by path, so a new files directory from another context reloads the tree
        // from its own file.
        if (tree == null || f != jsonFile) {
            tree = load()
            json = tree
            jsonFile = f
        }
        return tree
    }

    private fun load(): JSONObject {
        val f = file()
        // A missing file gives an empty tree; unreadable JSON also gives one, after logging.
        if (!f.exists()) return JSONObject()
        return try {
            JSONObject(f.readText())
        } catch (e: JSONException) {
            Log2.error("Options: unreadable $f, starting empty")
            JSONObject()
        }
    }

    /** The saves run one after another, each writing the tree as it stood when it was asked. */
    private val saveExecutor = Executors.newSingleThreadExecutor { Thread(it, "Options save").apply { isDaemon = true } }

    @Synchronized
    private fun save() {
        // Synchronized with tree(), so a save cannot run in the middle of a reload of the tree.
        val task = JsonDiskSaveTask(file().path, tree())
        task.executor = saveExecutor
        task.start()
    }

    /** Forgets the tree in memory, so the next read loads the file again once the saves asked for are written. */
    @JvmStatic
    fun reload() {
        // The executor runs its tasks in order on one thread. Waiting on an empty task therefore
        // waits for every save queued before it, and get() blocks the caller meanwhile.
        saveExecutor.submit {}.get()
        // The next tree() call loads the tree from the file again.
        json = null
    }
}
