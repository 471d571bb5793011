/*
 * Downloads a revision-specific zip archive and then loads the resulting file into an AlroVio
 * object for a stage renderer. The outer task adds a main-thread BuilderTask whose LoadTask either
 * waits on a running task found in TaskQueue or starts an AlroVioZipDownloadTask. When the
 * download succeeds, its finish callback adds a disk-load task on the renderer's thread, and
 * LoadTask's doFinish copies the loaded alroVio upward. Cancellation passes between the outer task
 * and the main-thread task through their finish hooks, and doRetry rebuilds the main-thread task
 * only once the previous one has stopped running.
 */
package app.alrovio

import rs.lib.mp.Log2
import app.lib.task.TaskQueue
import java.io.File
import java.util.HashMap
import rs.lib.mp.Config
import rs.lib.mp.Diagnostics
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.locale.Localization
import rs.lib.mp.display.AlroVioLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.thread.ThreadController

/**
 * Must be built on the renderer's thread, because init calls checkThread on its controller. With
 * fileName "city" and revision 3, the zip name is "city_3.zip" and zipUrl is serverDirUrl plus
 * "/city_3.zip".
 */
class AlroVioDownloadTask(
    val fileName: String,
    private val revision: Int,
    renderer: StageRenderer,
    private val localDir: File,
    serverDirUrl: String,
    private val version: Int
) : AlroVioLoadTask(renderer) {
    /**
     * Optional fallback directory. It is passed to the zip download and searched for the .bin file
     * when localDir lacks it, so it must be set before a LoadTask builds its download task.
     */
    var cacheDir: File? = null
    /**
     * Dispatched with null each time a LoadTask starts, including LoadTasks rebuilt by doRetry.
     */
    val startSignal = EventDispatcher<Any>()
    private val zipUrl: String
    /**
     * Current main-thread wrapper. doFinish cancels it if it is still running after this task was
     * cancelled, and doRetry throws while it runs.
     */
    private var mainTask: BuilderTask? = null
    /**
     * Captured only in beta builds, so that a later task for the same zip can report where this
     * one was created.
     */
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null

    init {
        Log2.log("AlroVioDownloadTask(), serverDir=${serverDirUrl}, fileName=$fileName")
        renderer.threadController().checkThread()
        val zipName = "${fileName}_${revision}.zip"
        zipUrl = "${serverDirUrl}/$zipName"
        name = "AlroVioDownloadTask(), zipName=$zipName"

        if (Config.isBeta) {
            creationStack = RuntimeException()
            val stage = renderer.stage ?: throw IllegalStateException("Required value was null.")
            stageName = stage.name
        }
        // Lets the task framework offer a retry after an error, which reaches doRetry.
        userCanRetryAfterError = true
    }

    /**
     * Built by RetryTaskFactory and run on the main thread. Its retry flag is forwarded to the zip
     * download's params.
     */
    private inner class LoadTask(private val retry: Boolean) : CompositeTask() {
        private var diskLoadTask: BuilderTask? = null

        private fun createDownloadTask() {
            TaskQueue.register(this)
            val downloadTask = AlroVioZipDownloadTask(fileName, revision, zipUrl, localDir)
            downloadTask.params().cacheDir = cacheDir
            downloadTask.params().retry = retry
            downloadTask.onFinishCallback = downloadFinishCallback
            add(downloadTask)
        }

        private fun startDownload() {
            createDownloadTask()
        }

        private val downloadFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                val downloadTask = event.task() as AlroVioZipDownloadTask
                Log2.log("downloadTask.isSuccess()=${downloadTask.isSuccess()}")
                // On failure no disk-load task is added, so diskLoadTask stays null.
                if (!downloadTask.isSuccess()) return

                // For fileName "city" and revision 3, binFilePath is localDir.path + "/city_3" and
                // the file checked is ".../city_3.bin". AlroVioLoadTask receives binFilePath
                // without the extension.
                val fileNameRev = "/${fileName}_$revision"
                var binFilePath = "${localDir.path}$fileNameRev"
                var fileName = binFilePath + ".bin"
                var binFile = File(fileName)
                // The cache is consulted only when the local file is absent. If the file is
                // missing there too, diagnostics are reported and the task fails with a translated
                // message.
                if (cacheDir != null && !binFile.exists()) {
                    binFilePath = "${cacheDir!!.path}$fileNameRev"
                    fileName = "${cacheDir!!.path}$fileNameRev.bin"
                    binFile = File(fileName)
                    if (!binFile.exists()) {
                        val d = Diagnostics
                        d.setString("filePath", binFilePath)
                        d.reportError(IllegalStateException("AlroVio bin file missing even in cache"))
                        errorFinish(RsError("error", Localization.translate("Error")))
                        return
                    }
                }

                // Does not build a loader for a renderer that was disposed while the download ran.
                if (renderer.isDisposed()) {
                    errorFinish(RsError("error", "Error"))
                    return
                }

                val diskLoadThread = renderer.threadController()
                Log2.log("before diskLoadTask = new BuilderTask()")

                // The loader is built and run on the renderer's thread controller rather than on
                // the main thread.
                val task =
                    BuilderTask(diskLoadThread, object : TaskBuilder {
                        override fun build(): Task {
                            return AlroVioLoadTask(renderer, binFilePath, version)
                        }
                    })
                add(task)
                diskLoadTask = task
            }
        }

        /**
         * Takes over a running task from TaskQueue by replacing its onFinishCallback, so that this
         * LoadTask starts its own download once that task ends. Any callback the found task
         * already had is overwritten.
         */
        private fun findCachedTask(): Task? {
            val task = TaskQueue.findRunningTask() ?: return null
            return task.apply {
                onFinishCallback = object : Task.Callback {
                    override fun onFinish(event: TaskEvent) {
                        startDownload()
                    }
                }
            }
        }

        /**
         * On success, copies alroVio from the task wrapped by diskLoadTask; a success without a
         * disk-load task throws. The reference is cleared in every case.
         */
        override fun doFinish(event: TaskEvent) {
            super.doFinish(event)

            if (isSuccess()) {
                val diskLoadTask = diskLoadTask ?: throw IllegalStateException("Required value was null.")
                val task = diskLoadTask.innerTask() as AlroVioLoadTask
                alroVio = task.alroVio
            }

            diskLoadTask = null
        }

        override fun doInit() {
            name = "LoadTask(), fileName=$fileName"

            // If another task is already running, wait for it to finish and download afterwards.
            val cachedTask = findCachedTask()
            if (cachedTask != null) {
                add(cachedTask)
            } else {
                createDownloadTask()
            }
        }

        /**
         * Dispatches startSignal only after the composite has started.
         */
        override fun doStart() {
            Log2.log("AlroVioDownloadTask.doStart()")
            super.doStart()
            startSignal.dispatch(null)
        }
    }

    /**
     * Produces a new LoadTask for each BuilderTask. retry stays false for the first run and is set
     * by doRetry.
     */
    private inner class RetryTaskFactory : TaskBuilder {
        private var retry = false
        override fun build() = LoadTask(retry)

        fun setRetry(value: Boolean) {
            retry = value
        }
    }

    /**
     * Removes this task's beta registry entry and, if this task was cancelled, cancels a
     * still-running main-thread task before dropping the reference.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)

        Log2.log("AlroVioDownloadTask.doFinish(), zipUrl=$zipUrl")
        if (Config.isBeta) {
            pendingTasks.remove(zipUrl)
        }

        if (isCancelled()) {
            mainTask?.let {
                if (it.isRunning) {
                    Log2.log("Before mainThreadTask.cancel()")
                    it.cancel()
                }
            }
        }

        mainTask = null
    }

    override fun doInit() {
        // A renderer without a stage makes doInit throw.
        val stage = renderer.findStage() ?: throw IllegalStateException("Required value was null.")
        Log2.log("AlroVioDownloadTask.doInit(), zipUrl=${zipUrl}, stage.name=${stage.name}")
        if (Config.isBeta) {
            creationStack = RuntimeException()
            stageName = stage.name

            // Report a still pending task for the same zip on the same renderer.
            pendingTasks[zipUrl]?.let {
                // Tasks are compared by renderer hashCode, so a pending task for the same zip on
                // another renderer is replaced without a report.
                if (it.renderer.hashCode() == renderer.hashCode()) {
                    val d = Diagnostics
                    d.setString("stageName", stageName)
                    d.setString("zipUrl", zipUrl)
                    d.setBoolean("pending.finished", it.isFinished())
                    d.setBoolean("pending.cancelled()", it.isCancelled())
                    d.setString("pending.error", "${it.getError()}")
                    d.setInt("renderer.hash", renderer.hashCode())
                    d.setInt("pending.renderer.hash", it.renderer.hashCode())
                    if (it.creationStack != null) {
                        d.setString("pending.stack", Log2.formatStackTrace(it.creationStack!!, true))
                    }
                    d.reportError(IllegalStateException("BETA AlroVioDownloadTask launched for the same file in parallel"))
                }
            }
            // Replaces any earlier entry for this zipUrl; doFinish removes the entry by the same
            // key.
            pendingTasks[zipUrl] = this
        }
        val mainThreadTask = BuilderTask(ThreadController.main(), RetryTaskFactory())
        mainThreadTask.name = "AlroVioDownloadTask.mainThreadTask, zipUrl=$zipUrl"
        mainThreadTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // Propagates a cancelled main-thread task to this task. The isCancelled guard
                // stops the cancel issued from doFinish from looping back.
                if (!isCancelled() && mainThreadTask.isCancelled) {
                    cancel()
                }
            }

        }
        add(mainThreadTask)
        mainTask = mainThreadTask
    }

    /**
     * Clears the previous error and adds a new main-thread task built with the given retry flag.
     */
    override fun doRetry(retry: Boolean) {
        error = null
        if (mainTask?.isRunning == true) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        val f = RetryTaskFactory()
        f.setRetry(retry)
        val mainThreadTask = BuilderTask(ThreadController.main(), f)
        mainThreadTask.name = "AlroVioDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl"
        add(mainThreadTask)
        mainTask = mainThreadTask
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=${zipUrl}"
    }

    companion object {
        /**
         * Registry used only in beta builds, mapping zipUrl to the most recently initialized task
         * for it.
         */
        private val pendingTasks = HashMap<String, AlroVioDownloadTask>()
    }
}
