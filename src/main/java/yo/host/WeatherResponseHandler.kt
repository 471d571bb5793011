/*
 * Reacts to finished weather loads once register has added its listener to WeatherManager. A task
 * that ended without error, was not cancelled and has a response is routed by request id. Current
 * responses correct the clock offset, check the location and city digests, then record the home
 * provider; forecast responses only record the provider. A digest mismatch or missing cache entry
 * starts DownloadLocationInfoWorker. Provider results are saved through WeatherManager, and clock
 * results through Clock, GeneralOptions and Options.
 */
package yo.host

import android.content.pm.PackageManager
import kotlinx.serialization.json.jsonObject
import app.util.Strings
import lib.mp.weather.server.load.WeatherLoadTask
import lib.mp.weather.server.load.WeatherManager
import lib.mp.weather.server.load.WeatherResponse
import rs.lib.mp.Diagnostics
import rs.lib.mp.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import yo.host.config.general.GeneralOptions
import yo.host.work.DownloadLocationInfoWorker
import yo.lib.model.repository.Options
import yo.lib.mp.model.location.LocationInfoCache
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.lib.mp.thread.ThreadController

class WeatherResponseHandler {

    private val onTaskEvent = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Every event on onLoadTaskFinish is expected to be a TaskEvent carrying a
            // WeatherLoadTask; the casts throw if it is not.
            val event = e as TaskEvent
            val task = event.task as WeatherLoadTask
            val requestInfo = task.request
            if (task.error == null && !task.isCancelled) {
                val json = task.response ?: return
                // Request ids other than current and forecast are ignored.
                if ("current" == requestInfo.requestId) {
                    handleCurrentWeather(json)
                }
                if ("forecast" == requestInfo.requestId) {
                    handleForecastWeather(json)
                }
            }
        }
    }

    /**
     * Listens for finished weather load tasks.
     */
    fun register() {
        WeatherManager.onLoadTaskFinish.addListener(onTaskEvent)
    }

    /**
     * A null or empty digest skips the check. A cached digest that differs starts a download of
     * that location's info with the reason newDigestReceivedWithWeather.
     */
    private fun checkLocationDigest(locationId: String, actualDigest: String?) {
        val expectedDigest = actualDigest
        if (expectedDigest == null || "" == expectedDigest) {
            return
        }

        val locationInfo = LocationInfoCache.get(locationId).info
        if (Strings.isEqual(locationInfo.digest, expectedDigest)) {
            // digests match
            return
        }
        Log2.log("Location digest mismatch digest=$expectedDigest, serverInfo.digest=${locationInfo.digest}")
        DownloadLocationInfoWorker.start(locationId, "newDigestReceivedWithWeather")
    }

    /**
     * Reads digests from the value fields under location/digest and location/cityDigest. A missing
     * cache entry or a missing city digest is reported to Diagnostics, and the info is downloaded
     * again instead of compared.
     */
    private fun verifyCityDigests(i: WeatherResponse) {
        // A response without JSON throws IllegalStateException here.
        val json = i.json?.jsonObject ?: error("Required value was null.")
        val requestInfo = i.request
        val locationId = requestInfo.locationId
        val locationEntry = LocationInfoCache.getOrNull(locationId)
        if (locationEntry == null) {
            Diagnostics.putParam("id", requestInfo.locationId)
            Diagnostics.putParam("resolvedId", locationId)
            Diagnostics.report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            DownloadLocationInfoWorker.start(locationId, "checkDigestChange")
            return
        }
        val locationInfo = locationEntry.info
        checkLocationDigest(
            locationId,
            JsonUtils.findString(
                JsonUtils.findObject(json, "location/digest"),
                "value"
            )
        )
        if (locationInfo.hasCity()) {
            // A location that reports a city must carry cityId; otherwise this throws.
            val firstResolvedId = locationInfo.cityId ?: throw IllegalStateException("cityId missing")
            val cityDigest = JsonUtils.findString(
                JsonUtils.findObject(json, "location/cityDigest"),
                "value"
            )
            if (cityDigest != null) {
                checkLocationDigest(firstResolvedId, cityDigest)
            } else {
                var version: String?
                version = try {
                    // The app version is attached to the report and is ? when the package lookup
                    // fails.
                    HostApp.getInstance().context.packageManager.getPackageInfo(HostApp.getInstance().context.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    Log2.error(e)
                    "?"
                }
                Diagnostics.putParam("cityId", firstResolvedId)
                Diagnostics.putParam("resolvedId", locationId)
                Diagnostics.putParam("version", version)
                Diagnostics.report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                DownloadLocationInfoWorker.start(firstResolvedId, "checkDigestChange")
            }
        }
    }

    /**
     * Steps run in this order; an exception thrown by verifyCityDigests skips provider selection.
     */
    private fun handleCurrentWeather(i: WeatherResponse) {
        updateLocalGmtCorrection2(i)
        verifyCityDigests(i)
        selectGlobalProvider("current", i)
    }

    private fun handleForecastWeather(i: WeatherResponse) {
        selectGlobalProvider("forecast", i)
    }

    /**
     * Stores the provider the server used for the home location as the first home provider
     * of the request, or null when it is the default one.
     */
    private fun selectGlobalProvider(requestId: String, i: WeatherResponse) {
        Log2.log("WeatherResponseMonitor.selectGlobalProviderFromFirstHomeLocation(), requestId=$requestId")
        val home = HostApp.getInstance().model.landscapeModel
        // Nothing is recorded before a home location is defined.
        val homeDefined = home.getDefinedHomeId() != null
        Log2.log("homeDefined=$homeDefined")
        if (!homeDefined) {
            Log2.log("Skipped because home is not defined yet")
            return
        }
        val homeId = home.resolveHomeId()
        if ("2640729" == homeId) {
            // Oxford id
            Diagnostics.report(IllegalStateException("Oxford unexpected"))
            return
        }
        val requestInfo = i.request
        val requestLocationId = requestInfo.locationId
        Log2.log("homeId=$homeId, requestLocationId=$requestLocationId")
        // Only responses for the resolved home location affect the global provider.
        if (!Strings.isEqual(requestLocationId, homeId)) {
            return
        }
        val firstHomeStore = WeatherManager
        // A missing first-home record is created for the current home; if creation yields null,
        // nothing is stored.
        val firstHomeData = firstHomeStore.getFirstHomeInfo() ?: firstHomeStore.createFirstHomeInfo(homeId)
        ?: return
        val firstHomeId = firstHomeData.locationId
        // An existing record for another location is left unchanged.
        if (!Strings.isEqual(homeId, firstHomeId)) {
            Log2.log("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=$firstHomeId")
            return
        }
        val info = LocationInfoCache.get(homeId).info
        var serverProviderId: String? = info.getProviderId(requestId)
        val defaultProviderId = firstHomeStore.getDefaultProviderId(requestId)
        Log2.log("defaultProviderId=$defaultProviderId")
        // When the server id equals the default id, null is stored instead, so only a non-default
        // provider is kept.
        if (Strings.isEqual(defaultProviderId, serverProviderId)) {
            Log2.log("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        Log2.log("firstHomeProvider of request=" + requestId + " set to " + serverProviderId)
        firstHomeData.setProviderId(requestId, serverProviderId)
        firstHomeStore.save()
    }

    private fun updateLocalGmtCorrection2(i: WeatherResponse) {
        // Only successful responses adjust the clock.
        if (!i.isSuccess) return
        val json = i.json?.jsonObject ?: error("Required value was null.")
        val cm = ThreadController.main()
        // Must run on the main thread; assertThread checks this before Clock is read or changed.
        cm.assertThread()
        val localTime = System.currentTimeMillis()
        val serverTime = JsonUtils.findString(json, "serverTime")
        var serverGmt = Clock.parseTime(serverTime)
        // A serverTime that parses to NaN is reported along with the whole JSON, and the
        // correction stays unchanged.
        if (Clock.isNaN(serverGmt)) {
            Diagnostics.putParam("json", JsonUtils.toJsonString(json))
            Diagnostics.report(IllegalStateException("serverTime is NaN"))
            return
        }
        Log2.log(
            "Host, updateLocalGmtCorrection(), serverGmt=" + Clock.formatTime(serverGmt) + ", localGmt=" + Clock.formatTime(
                localTime
            )
        )
        // The correction is the difference in whole minutes, rounded to half-hours.
        val localMinutes = floor(localTime / 60000.0).toLong()
        // Both times are floored to whole minutes first; for example 125000 ms becomes 2 minutes.
        val serverMinutes = floor(serverGmt / 60000.0).toLong()
        var min = (serverMinutes - localMinutes).toInt()

        // Rounds to the nearest half-hour: a difference of 44 minutes gives 44/30 = 1.47, rounded
        // to 1, so 30; 46 gives 1.53, so 60; 14 gives 0.
        min = (min / 30.0f).roundToInt() * 30
        // An unchanged correction writes nothing.
        if (Clock.getGmtCorrection() == min) return
        Log2.warning("Significant GMT difference between this computer and Skyward server.\ndelta: $min min, gmt correction: $min min\nserverGmt=$serverGmt\nlocalGmt=$localTime")
        // Sets the live Clock value and the GeneralOptions copy, then calls apply on the writable
        // Options.
        Clock.setGmtCorrection(min)
        GeneralOptions.setGmtCorrection(min)
        Options.getWrite().apply()
    }
}
