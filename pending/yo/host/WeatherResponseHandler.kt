package yo.host

import android.content.pm.PackageManager
import kotlinx.serialization.json.jsonObject
import lib.android.text.StringUtil
import lib.mp.weather.server.load.WeatherLoadTask
import lib.mp.weather.server.load.WeatherManager
import lib.mp.weather.server.load.WeatherResponse
import rs.lib.mp.CrashReporter
import rs.lib.mp.MpLog
import rs.lib.mp.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeUtil
import yo.host.config.general.GeneralOptions
import yo.host.work.DownloadLocationInfoWorker
import yo.lib.model.repository.Options
import yo.lib.mp.model.location.LocationInfoCache
import kotlin.math.floor
import kotlin.math.roundToInt

class WeatherResponseHandler {

    private val onTaskEvent = object : EventListener<Event>() {
        override fun onEvent(e: Event?) {
            val event = e as TaskEvent
            val task = event.task as WeatherLoadTask
            val requestInfo = task.request
            // Failed or cancelled tasks and empty responses are ignored; only the "current" and
            // "forecast" request ids are handled.
            if (task.error == null && !task.isCancelled) {
                val json = task.response ?: return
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

    private fun checkLocationDigest(locationId: String, actualDigest: String?) {
        val expectedDigest = actualDigest
        // A null or empty digest from the server means there is nothing to compare against.
        if (expectedDigest == null || "" == expectedDigest) {
            return
        }

        val locationInfo = LocationInfoCache.get(locationId).info
        if (StringUtil.isEqual(locationInfo.digest, expectedDigest)) {
            // digests match
            return
        }
        MpLog.log("Location digest mismatch digest=$expectedDigest, serverInfo.digest=${locationInfo.digest}")
        // A digest mismatch means the cached location info is out of date, so a fresh copy is
        // downloaded.
        DownloadLocationInfoWorker.start(locationId, "newDigestReceivedWithWeather")
    }

    private fun verifyCityDigests(i: WeatherResponse) {
        val json = i.json?.jsonObject ?: error("Required value was null.")
        val requestInfo = i.request
        val locationId = requestInfo.locationId
        val locationEntry = LocationInfoCache.getOrNull(locationId)
        // Without a cached entry the digest cannot be checked, so the info is downloaded and the
        // case is reported.
        if (locationEntry == null) {
            CrashReporter.putParam("id", requestInfo.locationId)
            CrashReporter.putParam("resolvedId", locationId)
            CrashReporter.report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            DownloadLocationInfoWorker.start(locationId, "checkDigestChange")
            return
        }
        val locationInfo = locationEntry.info
        checkLocationDigest(
            locationId,
            JsonUtil.findString(
                JsonUtil.findObject(json, "location/digest"),
                "value"
            )
        )
        if (locationInfo.hasCity()) {
            val firstResolvedId = locationInfo.cityId ?: throw IllegalStateException("cityId missing")
            val cityDigest = JsonUtil.findString(
                JsonUtil.findObject(json, "location/cityDigest"),
                "value"
            )
            // When a location has a city but the response has no city digest, the city info is
            // downloaded again and the app version is reported with the details.
            if (cityDigest != null) {
                checkLocationDigest(firstResolvedId, cityDigest)
            } else {
                var version: String?
                version = try {
                    HostApp.getInstance().context.packageManager.getPackageInfo(HostApp.getInstance().context.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    MpLog.error(e)
                    "?"
                }
                CrashReporter.putParam("cityId", firstResolvedId)
                CrashReporter.putParam("resolvedId", locationId)
                CrashReporter.putParam("version", version)
                CrashReporter.report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                DownloadLocationInfoWorker.start(firstResolvedId, "checkDigestChange")
            }
        }
    }

    private fun handleCurrentWeather(i: WeatherResponse) {
        // The clock correction is updated first, before the digest checks and the provider
        // selection.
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
        MpLog.log("WeatherResponseMonitor.selectGlobalProviderFromFirstHomeLocation(), requestId=$requestId")
        val home = HostApp.getInstance().model.locationManager
        val homeDefined = home.homeId != null
        MpLog.log("homeDefined=$homeDefined")
        if (!homeDefined) {
            MpLog.log("Skipped because home is not defined yet")
            return
        }
        val homeId = home.resolveHomeId()
        // This home id is reported and skipped.
        if ("2640729" == homeId) {
            // Oxford id
            CrashReporter.report(IllegalStateException("Oxford unexpected"))
            return
        }
        val requestInfo = i.request
        val requestLocationId = requestInfo.locationId
        MpLog.log("homeId=$homeId, requestLocationId=$requestLocationId")
        // Only responses for the home location update the first home provider.
        if (!StringUtil.isEqual(requestLocationId, homeId)) {
            return
        }
        val firstHomeStore = WeatherManager
        val firstHomeData = firstHomeStore.getFirstHomeInfo() ?: firstHomeStore.createFirstHomeInfo(homeId)
        ?: return
        val firstHomeId = firstHomeData.locationId
        // The stored first home info belongs to another location, so it is left unchanged.
        if (!StringUtil.isEqual(homeId, firstHomeId)) {
            MpLog.log("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=$firstHomeId")
            return
        }
        val info = LocationInfoCache.get(homeId).info
        var serverProviderId: String? = info.getProviderId(requestId)
        val defaultProviderId = firstHomeStore.getDefaultProviderId(requestId)
        MpLog.log("defaultProviderId=$defaultProviderId")
        // Storing null for the default provider means the entry follows any later default.
        if (StringUtil.isEqual(defaultProviderId, serverProviderId)) {
            MpLog.log("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        MpLog.log("firstHomeProvider of request=" + requestId + " set to " + serverProviderId)
        firstHomeData.setProviderId(requestId, serverProviderId)
        firstHomeStore.save()
    }

    private fun updateLocalGmtCorrection2(i: WeatherResponse) {
        if (!i.isSuccess) return
        val json = i.json?.jsonObject ?: error("Required value was null.")
        val cm = Platform.getThreadController()
        cm.assertThread()
        val localTime = System.currentTimeMillis()
        val serverTime = JsonUtil.findString(json, "serverTime")
        var serverGmt = TimeUtil.parseIso(serverTime)
        if (TimeUtil.isNaN(serverGmt)) {
            CrashReporter.putParam("json", JsonUtil.toJsonString(json))
            CrashReporter.report(IllegalStateException("serverTime is NaN"))
            return
        }
        MpLog.log(
            "Host, updateLocalGmtCorrection(), serverGmt=" + TimeUtil.formatIso(serverGmt) + ", localGmt=" + TimeUtil.formatIso(
                localTime
            )
        )
        // The correction is the difference in whole minutes, rounded to half-hours.
        val localMinutes = floor(localTime / 60000.0).toLong()
        val serverMinutes = floor(serverGmt / 60000.0).toLong()
        var min = (serverMinutes - localMinutes).toInt()

        min = (min / 30.0f).roundToInt() * 30
        // Nothing is logged or saved when the rounded correction is unchanged.
        if (TimeUtil.getGmtCorrection() == min) return
        MpLog.warning("Significant GMT difference between this computer and Skyward server.\ndelta: $min min, gmt correction: $min min\nserverGmt=$serverGmt\nlocalGmt=$localTime")
        TimeUtil.setGmtCorrection(min)
        // The correction is saved to the options so that it is kept after a restart.
        GeneralOptions.setGmtCorrection(min)
        Options.getWrite().apply()
    }
}
