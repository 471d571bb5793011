/*
 * Waits the request's download delay, then runs a WeatherDownloadTask and finishes the way that
 * download did: cancelled, with its error, or done. A WeatherResponse is kept in each case.
 */
package lib.mp.weather.server.load

import app.lib.model.weather.core.WeatherDownloadTask
import app.lib.model.weather.core.WeatherRequest
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Loads the weather for one request from the server, after the request's download delay. The
 * download lands in the weather cache (see WeatherSettings.onTaskFinish); this task keeps the
 * [response] and, when it finishes, tells [WeatherManager.onLoadTaskFinish].
 */
class WeatherLoadTask(val request: WeatherRequest) : Task() {
    var response: WeatherResponse? = null
        private set

    private var downloadTask: WeatherDownloadTask? = null
    private val startDownload = Runnable { download() }

    init {
        name = "WeatherLoadTask, $request"
    }

    override fun doStart() {
        val delay = request.downloadDelayMs
        if (delay > 0) threadController.postDelayed(startDownload, delay) else download()
    }

    private fun download() {
        // The task may have been cancelled while the delayed start was still waiting.
        if (isFinished) return
        val task = WeatherDownloadTask(request)
        downloadTask = task
        task.onFinishCallback = Task.Callback {
            // Once this task has finished, for example through its own cancel, the download's late
            // result is ignored.
            if (isFinished) return@Callback
            // A response is kept even on failure, with a null document.
            response = WeatherResponse(request, if (task.error == null) task.json else null)
            when {
                task.isCancelled -> cancel()
                task.error != null -> errorFinish(task.error)
                else -> done()
            }
        }
        task.start()
    }

    override fun doCancel() {
        // Drops a start still waiting out its delay and stops a download that is already running.
        threadController.removeCallbacks(startDownload)
        downloadTask?.cancel()
    }

    override fun doFinish(e: TaskEvent) {
        WeatherManager.onLoadTaskFinish.dispatch(TaskEvent(TaskEvent.FINISH, this))
    }
}
