/*
 * Runs periodic background weather downloads through WorkManager. enqueue schedules one unique
 * periodic job per location and request pair, passing the ids as input data. On each run,
 * startWork stores the future's completer and waits for the host app to load; onHostReady then
 * checks the cache and ends the run successfully if a valid record exists. Otherwise loadWeather
 * starts a WeatherLoadTask, whose finish signal completes the future once the host reports its
 * work done. onStopped cancels a running task on the main thread.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import lib.mp.weather.server.load.WeatherLoadTask
import app.lib.model.weather.core.WeatherRequest
import app.lib.model.weather.core.WeatherSettings
import weather.cache.CacheRecord
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import rs.lib.mp.Log2
import rs.lib.mp.locale.Localization
import lib.android.ui.screen.ScreenUtils
import app.util.Strings
import rs.lib.mp.task.Task
import yo.host.HostApp
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfos
import yo.lib.mp.model.location.LocationModel
import rs.lib.mp.thread.ThreadController

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    /**
     * Set in loadWeather and cleared in onStopped so a stopped worker can cancel its download.
     */
    var downloadTask: Task? = null

    /**
     * Assigned in startWork before any other method reads it; later callbacks use it to finish the
     * returned future.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        return CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            Log2.log("WeatherDownloadWorker.startWork()")
            this@WeatherDownloadWorker.completer = completer
            // onHostReady runs only after the host app has loaded, since it reads the host's model
            // and settings.
            HostApp.geti().requestLoad(object : Runnable {
                override fun run() {
                    onHostReady()
                }
            })
        }
    }

    fun onHostReady() {
        // The cast throws if the key is missing; enqueue puts all three keys into the input data.
        val locationId = params.inputData.getString("locationId") as String
        val contract = LocationInfos.get(locationId)
        // A location that is no longer known cancels the run instead of reporting failure.
        if (contract == null) {
            this.completer.setCancelled()
            return
        }
        val requestId = params.inputData.getString("requestId") as String
        val clientItem = params.inputData.getString("clientItem") as String
        val model = HostApp.geti().getModel().landscapeModel
        val request = model.getRequest(locationId, requestId)
        // With geolocation on, the home record is read asynchronously; the return stops the
        // generic cache check below from also completing the future.
        if ("#home" == locationId && model.isGeoLocationEnabled()) {
            model.readHomeWeatherRecord(true, requestId, object : CacheRecord.Callback {
                override fun onResult(record: CacheRecord?) {
                    if (record != null && record.isValid()) {
                        this@WeatherDownloadWorker.completer.set(ListenableWorker.Result.success())
                    } else {
                        loadWeather(locationId, requestId, clientItem)
                    }
                }
            })
            return
        }
        val record: CacheRecord? = WeatherSettings.getCache().getRecord(request, false)
        // A valid cached record means no download is needed, and the run reports success.
        if (record != null && record.isValid()) {
            this@WeatherDownloadWorker.completer.set(ListenableWorker.Result.success())
        } else {
            loadWeather(locationId, requestId, clientItem)
        }
    }

    override fun onStopped() {
        Log2.log("WeatherDownloadWorker.onStopped()")
        // Cancellation is posted to the main thread, so it happens after onStopped returns.
        ThreadController.main().post {
            val task = downloadTask
            if (task != null) {
                if (task.isRunning) {
                    task.cancel()
                }
                downloadTask = null
            }
        }
    }

    private fun loadWeather(locationId: String, requestId: String, clientItem: String) {
        val locationModel: LocationModel = HostApp.geti().getModel().landscapeModel
        val request: WeatherRequest = locationModel.getRequest(locationId, requestId)
        // If a load for this request is already in progress, the run succeeds without starting a
        // second download.
        val loading: Boolean = WeatherSettings.isLoading(locationId, requestId, request.getResolvedId())
        Log2.log(
            "WeatherDownloadWorker.loadWeather(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", loading=" + loading)
        if (loading) {
            completer.set(ListenableWorker.Result.success())
            return
        }
        request.language = Localization.getCurrentLanguage()
        // Marks the request as coming from this worker, e.g. clientItem "widget" becomes
        // "widget_w".
        request.clientItem = "${clientItem}_w"
        val cacheRecord: CacheRecord? = WeatherSettings.getCache().getRecord(request, false)
        // When the request has no resolved id yet, the cached record's id is used for the
        // remote-config check.
        val resolvedId: String? =
            if (request.getResolvedId() == null && cacheRecord != null) cacheRecord.getId() else request.getResolvedId()
        val remoteConfig = HostApp.geti().getRemoteConfig()
        // A delay is added only when remote config limits this location, weather is enabled and
        // the screen is off.
        if (remoteConfig.isBackgroundWeatherLimited(resolvedId)) {
            if (HostApp.geti().isWeatherEnabled()) {
                val screenOff = !ScreenUtils.isScreenOn(getApplicationContext())
                Log2.log("WeatherJobService.isScreenOff=$screenOff")
                if (screenOff) {
                    request.downloadDelayMs = remoteConfig.getLong("limit_background_weather_delay_ms")
                    Log2.log(
                        "WeatherJobService.downloadDelay=" + request.downloadDelayMs + ", clientItem=" + clientItem
                    )
                }
            }
        }
        val loadThread = WeatherLoadTask(request)
        // Kept so onStopped can cancel it.
        downloadTask = loadThread
        loadThread.setName(loadThread.getName() + ", from WeatherJobService")
        // The listener is added before start so the finish signal cannot be missed.
        loadThread.onFinishSignal.add { onTaskFinished(loadThread) }
        loadThread.start()
    }

    companion object {
        private const val TAG = "weather_download"

        fun enqueue(resolvedId: String, requestId: String, clientItem: String) {
            // The normalized id must not be empty, and the next check rejects any id containing
            // "#".
            require(!Strings.isEqual(LocationIds.normalizeId(resolvedId), "")) { "locationId is an empty string" }
            require(!resolvedId.contains("#"))
            val workManager = WorkManager.getInstance(HostApp.geti().getContext())
            val inputData =
                Data.Builder()
                    .putString("locationId", resolvedId)
                    .putString("requestId", requestId)
                    .putString("clientItem", clientItem)
                    .build()
            // Runs only while a network connection is available.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val intervalMin =
                HostApp.geti().getRemoteConfig().getLong("job_controller_update_interval_minutes")
                    .toLong()
            // For example, 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms; WorkManager raises
            // periodic intervals shorter than 15 minutes to 15.
            val minimalUpdateIntervalMs = intervalMin * 60 * 1_000L
            // The unique work name is also a tag, e.g. "weather_download:123/current" for
            // resolvedId "123" and requestId "current".
            val name = buildTag(resolvedId, requestId)
            val workRequest: PeriodicWorkRequest =
                PeriodicWorkRequest.Builder(/* workerClass = */ WeatherDownloadWorker::class.java, /* repeatInterval = */
                    minimalUpdateIntervalMs, /* repeatIntervalTimeUnit = */
                    TimeUnit.MILLISECONDS
                )
                    .setInputData(inputData)
                    .addTag(TAG)
                    .addTag(name)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1_000L, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()
            val location = LocationInfos.get(resolvedId)
            Log2.log(
                "enqueue weather download, locationId=" + resolvedId
                        + ", requestId=" + requestId
                        + ", name=" + location?.name
            )
            // KEEP leaves existing work with this name in place, so a new interval or new input
            // data is ignored until that work is cancelled.
            workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, workRequest)
        }

        fun buildTag(resolvedId: String, requestId: String): String {
            // Used both as the unique work name and as a tag, so callers can find or cancel work
            // for one location and request.
            return "$TAG:$resolvedId/$requestId"
        }
    }

    private fun onTaskFinished(task: Task) {
        Log2.log("WeatherDownloadWorker.taskFinished(), Waiting for Host to finish work")
        // The future completes only after the host finishes its pending work; a cancelled task
        // yields a cancelled result instead of success.
        HostApp.geti().runAfterWork(object : Runnable {
            override fun run() {
                if (task.isCancelled) {
                    completer.setCancelled()
                    return
                }
                completer.set(ListenableWorker.Result.success())
            }
        })
    }
}
