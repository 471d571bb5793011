/*
 * Runs as one step of the host's start. It either starts the controller and finishes at once, or
 * first runs the controller's download task and starts the controller when that finishes.
 */
package yo.host.remoteconfig

import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * The host's start step for remote config: fetches fresh values when the last attempt is over an
 * hour old, then starts the hourly schedule. A failed fetch does not stop the start; the app runs
 * on the values it has.
 */
class RemoteConfigLoadTask(private val controller: RemoteConfigController) : Task() {
    override fun doStart() {
        if (!controller.shouldDownload()) {
            controller.start()
            done()
            return
        }
        val download = controller.createDownloadTask()
        // The callback ignores the event's outcome, so start and done follow a failed download as
        // well as a successful one.
        download.onFinishCallback = Task.Callback { _: TaskEvent ->
            controller.start()
            done()
        }
        download.start()
    }
}
