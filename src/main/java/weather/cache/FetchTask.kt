/*
 * Wraps a forced WeatherLoadTask and mirrors its outcome. A cancelled download cancels this task,
 * an error finishes it with that error, and success finishes it normally. Cancelling this task
 * cancels the download. createRecord builds an empty cache record of the right kind for a request.
 */
package weather.cache

import app.lib.model.weather.core.WeatherRequest
import lib.mp.weather.server.load.WeatherLoadTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.location.LocationIds

/**
 * Downloads fresh weather for a request past every cache, as a [WeatherLoadTask] (so the response
 * handlers see it too); the download lands in the weather cache (WeatherSettings hands every
 * finished download to it) before this task finishes.
 */
class FetchTask(val request: WeatherRequest) : Task() {
    private var downloadTask: WeatherLoadTask? = null

    override fun doStart() {
        // Sets the flag on the caller's request object itself, so the flag stays set after the
        // fetch.
        request.isForceUpdate = true
        val task = WeatherLoadTask(request)
        downloadTask = task
        task.onFinishCallback = Task.Callback {
            when {
                // Ignores the download's finish if this task has already finished, for example
                // after it was cancelled.
                isFinished -> Unit
                task.isCancelled -> cancel()
                task.error != null -> errorFinish(task.error)
                else -> done()
            }
        }
        task.start()
    }

    override fun doCancel() {
        downloadTask?.cancel()
    }

    companion object {
        /** An empty record of the request's kind. */
        @JvmStatic
        fun createRecord(request: WeatherRequest): CacheRecord {
            // The location id is normalised, so records made here share one id form.
            val locationId = LocationIds.normalizeId(request.locationId)
            return if (request.requestId == "current") CurrentWeatherRecord(locationId, request.requestId, request.providerId)
            else ForecastWeatherRecord(locationId, request.requestId, request.providerId)
        }
    }
}
