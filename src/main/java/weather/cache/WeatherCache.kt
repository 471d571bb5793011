/*
 * Keeps downloaded weather data in memory as cache records keyed by normalized location, request
 * kind and provider, and writes changed records to JSON files under the cache path. Download
 * results arrive through onDownloadFinished on the main thread. A success is parsed into current,
 * nowcasting or forecast records, which are stamped with HTTP max-age and times, stored, and used
 * to update location metadata; a failure sets the error on the existing or a newly created record.
 * Both paths mark records dirty, invalidate a validate action that later purges expired records
 * and then saves dirty ones, and dispatch a change event. Saving runs as a composite task of file
 * writes; only one runs at a time, and a request made meanwhile restarts saving once the running
 * task finishes.
 */
package weather.cache

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.Diagnostics
import rs.lib.mp.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.File
import rs.lib.mp.file.Files
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.action.ValidateAction
import rs.lib.mp.time.Clock
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfos
import yo.lib.mp.model.location.StationInfo
import app.lib.model.weather.core.WeatherDownloadTask
import app.lib.model.weather.core.WeatherRequest
import app.lib.model.weather.core.WeatherSettings
import rs.lib.mp.thread.ThreadController

class WeatherCache (weatherCachePath: String) {
    /**
     * Clock.now() value of the last completed purge scan; zero until the first scan.
     */
    private var lastPurgeTime: Long = 0
    private val cachePath: String = weatherCachePath

    /**
     * Purging runs before saving, so records removed as expired are already out of the map when
     * dirty records are collected and are never written.
     */
    private val maintenanceTask = object: Runnable {
        override fun run() {
            purgeOldRecords()
            saveRecords()
        }
    }
    /**
     * Receives a ChangeEvent whenever a record is stored, updated or marked with an error;
     * listeners get it through getChangeSignal().
     */
    private val changeSignal = EventDispatcher<Event>()

    /**
     * Dispatches when a save task starts, the event target is the [SaveTask].
     */
    @JvmField
    var saveSignal = EventDispatcher<Event>()

    /**
     * Key: record key, value: cache record
     */
    private val records: MutableMap<String, CacheRecord> = mutableMapOf()

    /**
     * Runs purging and saving of the records when invalidated.
     */
    private val validateTask = ValidateAction(maintenanceTask, "WeatherCache.validate", ThreadController.main())

    /**
     * Non-null exactly while a save task is running; saveRecords and the finish listener use it to
     * keep saves from overlapping.
     */
    private var saveTask: Task? = null
    /**
     * Set when a save is asked for while one is running, so the finish listener starts one more
     * save instead of dropping the request.
     */
    private var saveRequested: Boolean = false

    /**
     * Called when save task finished.
     * Restarts saving if it was requested while the previous save was running.
     */
    private val saveFinishListener = object: EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent?) {
            // At this point saveTask still refers to the task that just finished, so the listener
            // detaches itself from that task before a new one may replace it.
            saveTask?.onFinishSignal?.remove(this)
            if (saveRequested) {
                saveRequested = false
                Log2.debug("restarting save task ...")
                // The restarted task collects dirty records afresh, so it picks up records that
                // changed during the previous save, and it reattaches this same listener so the
                // chain continues.
                saveTask = SaveTask(collectDirtyRecords()).also {
                    it.name = "myRunningSaveTask"
                    it.onFinishSignal.add(this)
                }
                saveTask?.start()
            } else {
                saveTask = null
            }
        }
    }

    private fun logInfo(message: String) {
        Log2.info("WeatherCache", message)
    }

    /**
     * Called when error occurs while downloading data to fill the cache.
     * Sets error to the cache record.
     * Schedules purging and saving older records.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val updateTime = Clock.currentGmt()
        // Passing true creates and stores a record when none exists, so an error is recorded even
        // for a request that never succeeded.
        val record = getRecord(request, true)
        if (record != null) {
            record.error = error
            record.setRequestTime(updateTime)
            record.stationId = request.stationId
            record.isDirty = true
        }
        // The error record is dirty, so the scheduled maintenance will save it along with any
        // others.
        validateTask.invalidate()
        val event = ChangeEvent(request.locationId, request.requestId, request.providerId)
        changeSignal.dispatch(event)
    }

    /**
     * Called when successfully downloaded data to fill the cache.
     * Updates cache records with downloaded data.
     * @param task Service web task.
     */
    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        Log2.debug("WeatherCache.onWeatherDownloadSuccess()")
        val request: WeatherRequest = task.request
        // checkNotNull throws IllegalStateException when the task has no JSON body, which stops
        // processing before any record is touched.
        var responseJson: JsonObject = checkNotNull(task.json?.jsonObject)

        val aRequestType = request.requestId
        val requestedLocationId = request.locationId
        val weatherJson: JsonObject? = responseJson.get("weather")?.jsonObject
        val locationId = LocationIds.normalizeId(request.locationId)
        // The provider id reported by the server is required; without it a diagnostic extra is
        // attached and the method throws.
        val serverProviderId = JsonUtils.findString(JsonUtils.findJson(weatherJson, "provider"), "id")

        if (serverProviderId == null) {
            Diagnostics.setExtra("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }

        // When the caller named no provider, the server's choice is written back into the request,
        // so later keys and events use the provider that actually answered.
        if (request.requestedProviderId == null) request.providerId = serverProviderId
        val useProviderId = request.providerId

        // A "current" response yields a current record and, if a "nowcasting" object is present, a
        // separate nowcasting record; "forecast" yields one forecast record; any other kind
        // throws.
        if ("current" == aRequestType) {
            // current
            CurrentWeatherRecord(locationId, aRequestType, useProviderId).also {
            it.readJson(weatherJson)
            fillResponse(request, responseJson, it)
            }

            // nowcasting
            val nowcastingJson: JsonObject? = JsonUtils.findJson(responseJson, "nowcasting")
            if (nowcastingJson != null) {
                // The nowcasting record is stored under its own request with the "nowcasting" kind
                // and the same requested provider, so putRecord builds its key the same way as for
                // the current record.
                val nowcastingRequest: WeatherRequest = WeatherRequest(requestedLocationId, "nowcasting", request.providerId)
                nowcastingRequest.requestedProviderId = request.requestedProviderId
                ForecastWeatherRecord(locationId, "nowcasting", useProviderId).apply {
                    readNowcastingJson(weatherJson, nowcastingJson)
                    fillResponse(nowcastingRequest, responseJson, this)
                }
            }
        } else if ("forecast" == aRequestType) {
            val forecastRecord = ForecastWeatherRecord(locationId, aRequestType, useProviderId)
            forecastRecord.readForecastJson(weatherJson)
            forecastRecord.setLastUpdateTime(task.updateTime)
            val providerUpdateTime = forecastRecord.providerUpdateTime
            val gmt = Clock.currentGmt()
            // The limit is two days in milliseconds (2 × 24 × 3600 × 1000 = 172,800,000); a stale
            // provider time is only logged, and the record is still stored.
            if (gmt - providerUpdateTime > 2 * 24 * 3600 * 1000) {
                Log2.error("ForecastWeatherRecord update time is older than 2 days, updateTime=${providerUpdateTime}, gmt=$gmt")
            }
            fillResponse(request, responseJson, forecastRecord)
        } else {
            throw IllegalArgumentException("Unknown request type $aRequestType")
        }

        updateLocationInfo(task)

        validateTask.invalidate()
        val event = ChangeEvent(requestedLocationId, aRequestType, useProviderId)
        changeSignal.dispatch(event)
    }

    /**
     * Removes old cache records.
     * Does nothing if less than a day passed since the last purge.
     */
    private fun purgeOldRecords() {
        ThreadController.main().checkThread()

        // Purge scans run at most once per day: 86,400,000 ms must have passed since
        // lastPurgeTime.
        if (Clock.now() - lastPurgeTime < 1 * 24 * 3600 * 1000) return

        var count = 0
        val iterator = records.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val record = records[entry.key]!!
            val forecast = "forecast" == record.requestId
            // Forecast records expire after five days (432,000,000 ms); every other kind expires
            // after one day.
            val expirePeriod = if (forecast) 5 * 24 * 3600 * 1000L else 1 * 24 * 3600 * 1000L

            // Records whose timestamp is younger than their expiry period are kept.
            if (Clock.now() - record.timestamp < expirePeriod) continue

            iterator.remove()
            count++
        }
        // Set even when nothing was removed, so the next scan waits a full day either way.
        lastPurgeTime = Clock.now()

        if (count == 0) return

        Log2.log("WeatherCache", "purgeRecords: purged $count. Record count " + records.size)
    }

    /**
     * Writes changed records to their files.
     */
    private fun saveRecords() {
        val tag = "WeatherCache"
        Log2.log(tag, "WeatherCache.save()")
        ThreadController.main().checkThread()
        // A save already running is not interrupted; the flag makes saveFinishListener start
        // another save when it finishes.
        if (saveTask != null) {
            logInfo("save: Attempt to save while saving")
            saveRequested = true
            return
        }
        // The dirty flags are cleared while the task is built, so each dirty record is handed to
        // exactly one save.
        saveTask = SaveTask(collectDirtyRecords()).apply {
            name = "myRunningSaveTask"
            onFinishSignal.add(saveFinishListener)
        }
        saveTask?.start()
    }

    /**
     * Stamps a parsed record with the current time and the server's cache age, clears its error,
     * marks it dirty and stores it without scheduling maintenance or dispatching an event; the
     * caller does both afterwards. Without an "httpHeaders" object the record is not stored.
     */
    private fun fillResponse(request: WeatherRequest, json: JsonObject, record: CacheRecord) {
                val gmt = Clock.currentGmt()
                // why it can be missing?
                val httpHeaders: JsonObject? = json.get("httpHeaders")?.jsonObject
                if (httpHeaders == null) {
                    Log2.warning("WeatherCache.this.fillResponse(), httpHeaders missing")
                    return
                }
                // Stays -1 when maxAge is missing or not an integer; both cases are reported to
                // diagnostics and the record is still stored.
                var maxAgeSec = -1
                val maxAge: String? = httpHeaders.get("maxAge")?.jsonPrimitive?.content
                if (maxAge != null) {
                    try {
                        maxAgeSec = maxAge.toInt()
                    } catch (e: NumberFormatException) {
                        Diagnostics.reportException(
                            IllegalStateException(
                                "WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"
                            )
                        )
                    }
                } else {
                    Diagnostics.reportException(
                        IllegalStateException(
                            "WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"
                        )
                    )
                }
                // The cache age is capped at one day: for example a maxAge of "100000" becomes
                // 86400 seconds.
                if (maxAgeSec > 24 * 60 * 60) {
                    Log2.severe("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAgeSec")
                    maxAgeSec = 24 * 60 * 60
                }

                record.error = null
                record.setDownloadTime(gmt)
                record.setRequestTime(gmt)
                record.maxAgeSec = maxAgeSec
                record.stationId = request.stationId
                record.isDirty = true

                putRecord(request, record, andValidate = false, dispatchEvent = false)
    }

    /**
     * Fill location model from the download [task] result.
     */
    private fun updateLocationInfo(task: WeatherDownloadTask) {
        val request = task.request
        val responseJson: JsonObject = checkNotNull(task.json?.jsonObject)

        val requestType = request.requestId
        val requestedLocationId = request.locationId
        val variant = request.providerId
        val weatherJson: JsonObject? = responseJson.get("weather")?.jsonObject

        // Station details are read only for "current" responses; for other kinds this stays null.
        var stationInfo: StationInfo? = null
        if ("current" == requestType) {
            val stationJson = JsonUtils.findJson(weatherJson, "station")
            stationInfo = StationInfo.fromJson(stationJson)
        }

        val info = LocationInfos.get(requestedLocationId)
        if (info == null) {
            Log2.error("WeatherManager.updateLocationInfo(), info missing, id=${requestedLocationId}")
            return
        }
        val metadata = info.serverInfo
        if (requestType == "current") {
            // The provider is recorded in the location's server info only when the server chose
            // it, so an explicit caller choice never overrides the stored default.
            if (request.requestedProviderId == null) metadata.setProviderId("current", variant)
            // Station info is stored only when the request did not ask for a specific station.
            if (request.stationId == null) metadata.setStationInfo(stationInfo)
        } else if (requestType == "forecast") {
            if (request.requestedProviderId == null) metadata.setProviderId("forecast", variant)
        }
        // The location cache is flagged and flushed only when the metadata actually changed.
        if (metadata.hasChanges()) {
            metadata.commit()
            info.getLocationCache().isChanged = true
            info.flush()
        }
    }

    /**
     * Fill cache with data downloaded from the service
     */
    fun onDownloadFinished(task: WeatherDownloadTask) {
        ThreadController.main().checkThread()

        // Any error takes the error path, even if a response body is also present.
        if(task.error != null) {
            onWeatherDownloadError(task)
            return
        }
        onWeatherDownloadSuccess(task)
    }

    /**
     * Download fresh data from the weather service.
     * Forced refresh data in the cache.
     */
    fun downloadWeather(request: WeatherRequest, callback: CacheRecord.RecordCallback?) {
        // The optional record callback is invoked when the fetch finishes, unless the fetch was
        // cancelled.
        val task = FetchTask(request)
        task.onFinishCallback = DownloadCallback(task, callback)
        task.start()
    }

    fun getChangeSignal(): EventDispatcher<Event> {
        return changeSignal
    }

    /**
     * Returns the record for the [request].
     * A new record is created and stored when there is none and [createIfNone] is set.
     */
    fun getRecord(request: WeatherRequest, createIfNone: Boolean): CacheRecord? {
        val variant = request.providerId
        ThreadController.main().checkThread()

        val key = buildKey(LocationIds.normalizeId(request.locationId), request.requestId, variant)
        // An existing record is returned directly; createIfNone only matters when the key is
        // absent, and with it false the result is null.
        if (records.containsKey(key)) return records[key]

        var record = records[key]
        if (record == null && createIfNone) {
            record = FetchTask.createRecord(request)
            records[key] = record
        }

        return record
    }

    fun getCachePath(): String {
        return cachePath
    }

    /**
     * Store [record] for the [request].
     */
    fun putRecord(request: WeatherRequest, record: CacheRecord, andValidate: Boolean, dispatchEvent: Boolean): CacheRecord {
        ThreadController.main().checkThread()

        // The key's provider part is the explicitly requested provider if any, otherwise the
        // record's own provider; the same rule is used for the dispatched event.
        val variant = request.requestedProviderId?:record.providerId
        val locationId = LocationIds.normalizeId(request.locationId)
        val key = buildKey(locationId, request.requestId, variant)
        records[key] = record

        // Only when andValidate is set is the record marked dirty and maintenance scheduled;
        // otherwise the caller is responsible for both.
        if (andValidate) {
            record.isDirty = true
            validateTask.invalidate() // ask the cache to be written in background task, schedule validation
        }
        if (dispatchEvent) {
            val event = ChangeEvent(locationId, request.requestId, variant)
            changeSignal.dispatch(event)
        }
        return record
    }

    fun updateRecord(record: CacheRecord) {
        ThreadController.main().checkThread()
        // The key comes entirely from the record's own fields; the record is not marked dirty and
        // no save is scheduled, but listeners are still notified.
        val key = buildKey(LocationIds.normalizeId(record.locationId), record.requestId, record.providerId)
        records[key] = record
        val event: Event = ChangeEvent(record.locationId, record.requestId, record.providerId)
        changeSignal.dispatch(event)
    }

    fun validate() {
        validateTask.invalidate()
    }


    /**
     * The variant is private, so listeners can read only the location and request ids.
     */
    class ChangeEvent(locationId: String, requestId: String, variant: String?): Event("change") {
        val locationId: String? = locationId
        val requestId: String? = requestId
        private val variant: String? = variant
    }

    /**
     * Lets the record callback know that the download has finished.
     */
    private class DownloadCallback(
        private val task: FetchTask,
        private val recordCallback: CacheRecord.RecordCallback?
    ) : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled fetch does not notify the record callback.
            if (task.isCancelled) return
            recordCallback?.onRecordUpdate()
        }
    }

    /**
     * Converts cache record into a json object and stores it as json file.
     */
    private inner class SaveTask(dirtyRecords: List<CacheRecord>) : CompositeTask() {

        /**
         * Announces the save on saveSignal with this task as the event target before the child
         * writes begin.
         */
        override fun doStart() {
            val event = TaskEvent(TaskEvent.startEventType())
            event.target = this
            this@WeatherCache.saveSignal.dispatch(event)
            super.doStart()
        }

        /**
         * All write tasks are created at construction, so the saved data is the record JSON as it
         * was when the task was built.
         */
        init {
            for (record: CacheRecord in dirtyRecords) {
                // The cache directory is created before each write task is set up.
                File(getCachePath()).makeDirs()
                val fileName = "${fileNameFor(record)}"
                val file = File(getCachePath() + "/" + fileName)
                val json = record.toJson()
                val data = JsonUtils.format(json)
                val path = file.path
                val writeTask = Files.createWriteTask(path, data)
                writeTask.onFinishCallback = object : Task.Callback {
                    override fun onFinish(event: TaskEvent) {
                        // A failed write is only logged; the record stays clean and will not be
                        // written again unless it becomes dirty again.
                        val error = writeTask.error ?: return
                        Log2.error("WeatherCache, record save failed, path=$path, error=$error")
                    }
                }
                add(writeTask)
            }
            val userWeatherStore = WeatherSettings.userWeatherStore
            if (userWeatherStore.needsSave()) {
                // The needs-save flag is cleared before the write runs, so a failed write of the
                // user weather store is not retried automatically.
                userWeatherStore.setNeedsSave(false)
                val path = getCachePath() + "/user_weather.json"
                val json = userWeatherStore.toJson()
                val data = JsonUtils.format(json)
                val saveTask = Files.createWriteTask(path, data)
                add(saveTask)
            }
        }
    }

    /**
     * Returns every dirty record and clears its flag in the same pass; a record changed after this
     * call becomes dirty again and is taken by the next save.
     */
    private fun collectDirtyRecords(): List<CacheRecord> {
        val dirtyRecords = ArrayList<CacheRecord>(records.size)
        for (key: String in records.keys) {
            val record = records[key]!!
            if (!record.isDirty) continue
            dirtyRecords.add(records[key]!!)
            record.isDirty = false
        }
        return dirtyRecords
    }

    /**
     * Keys and file names of the cache records.
     */
    companion object {

        /**
         * A key that starts with "gn:" has every "gn:" removed; ".json" is then appended, so key
         * "gn:A_current" gives file "A_current.json".
         */
        fun buildFileName(locationId: String, requestId: String, variant: String?): String {
            val key = buildKey(locationId, requestId, variant)
            return if (key.startsWith("gn:")) key.replace("gn:", "") + ".json" else "$key.json"
        }

        fun fileNameFor(record: CacheRecord): String {
            return buildFileName(record.locationId, record.requestId, record.providerId)
        }

        /**
         * With stem S produced by toKeyPart, request "forecast" and variant "x", the key is
         * "S_forecast_x"; a null variant gives "S_forecast".
         */
        fun buildKey(locationId: String, requestId: String, variant: String?): String {
            val stem = LocationIds.toKeyPart(locationId)
            var key = stem + "_" + requestId
            if (variant != null) key += "_$variant"
            return key
        }
    }
}
