/*
 * The central store of the user's locations. Most setters only mark the model invalid. apply()
 * then saves it through storage (when a delegate is set) and dispatches onChange, so callers can
 * batch changes and call apply() once. getHomeId() works out the home on demand from the
 * geolocation result, the fixed home and the chosen home, falling back to the default. Persistence
 * is one JSON object that holds these ids and every info in LocationInfos; on first start load()
 * uses the built-in default home instead.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.lib.model.weather.core.WeatherRequest
import app.lib.model.weather.core.WeatherSettings
import rs.lib.mp.Log2
import rs.lib.mp.geo.LatLng
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import weather.cache.CacheRecord
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.Task

/**
 * The user's locations: the home, the list, the fixed home, the current selection and the
 * live-weather location. It is kept in [storage] together with the infos of [LocationInfos].
 */
class LocationModel {
    private var delegate: LocationDelegate? = null
    /**
     * The storage directory is asked of the delegate only when the storage needs it, so
     * setDelegate must run first; otherwise checkNotNull throws.
     */
    val storage = LocationStorage { checkNotNull(delegate) { "delegate missing" }.getStorageDir() }

    /**
     * Volatile so that a home set by load() on a worker thread is seen by other threads.
     */
    @Volatile
    private var homeId: String? = null
    private var fixedHomeId: String? = null
    private val locationIds = ArrayList<String>()
    private val current = LocationSelection()
    private var liveWeatherInfo: LiveWeatherInfo? = null

    private var geoLocationEnabled = false

    /** Whether the home follows the device's position. */
    fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

    fun setGeoLocationEnabled(value: Boolean) {
        setGeoEnabled(value)
    }

    /**
     * Each monitor change copies the fix into geoPosition. The monitor delivers on the main
     * looper, so geoPosition is written there.
     */
    private val geoLocationMonitor = GeoLocationMonitor().also { monitor ->
        monitor.onChange.add { _ ->
            monitor.location?.let { setGeoPosition(GeoLocation.Position(it.latitude, it.longitude, it.altitude, it.accuracy)) }
        }
    }
    private var lastIpLocation: IpLocation? = null

    /** The device's position while some user has started it. */
    fun getGeoLocationMonitor(): GeoLocationMonitor = geoLocationMonitor

    /** The result of the last IP detection while its info is known, else null. */
    fun getLastIpLocation(): IpLocation? = lastIpLocation?.takeIf { LocationInfos.getInfo(it.getLocationId()) != null }

    /**
     * A started detection of the location by the device's IP address (its result comes on a later
     * main-thread turn); on success its location is remembered as [getLastIpLocation] and put in
     * [LocationInfos].
     */
    fun createIpLocationTask(): IpLocationTask {
        // Started here, so the caller gets a task that is already running and may add its own
        // finish listener to it.
        val task = IpLocationTask(app.lib.model.weather.server.UrlConfig.getLocationServerBaseUrl())
        task.onFinishSignal.add {
            val info = task.getLocationInfo()
            // A failed or empty detection keeps the previous IP location.
            if (task.isSuccess && info != null) {
                LocationInfos.put(info)
                lastIpLocation = IpLocation(LocationIds.normalizeId(info.serverId))
            }
        }
        task.start()
        return task
    }

    /** Makes [info] the home and looks at it; [apply] saves and announces the change. */
    fun selectLocation(info: LocationInfo) {
        // Adds the info to the list (once) and to LocationInfos before it becomes the home. While
        // the home follows the device, the geolocation result is also set to this home, because
        // getHomeId() prefers that result.
        addLocation(info)
        homeId = LocationIds.normalizeId(info.serverId)
        if (geoLocationEnabled) geoLocationId = homeId
        // Clears the selection, so getSelectedId() falls back to the new home.
        current.setLocationId(null)
        invalid = true
    }

    /**
     * Saved as "geo"; set by selectLocation while the home follows the device, and by readJson.
     */
    private var geoLocationId: String? = null
    private var geoSeasonId: String? = null

    /** The same as [isGeoLocationEnabled]. */
    fun isGeoEnabled(): Boolean = geoLocationEnabled

    /** Turns following the device on or off; [apply] saves and announces it. */
    fun setGeoEnabled(value: Boolean) {
        // The same value causes no invalidation, so apply() does not save or notify for it.
        if (geoLocationEnabled == value) return
        geoLocationEnabled = value
        invalid = true
    }

    /** The location found at the device's position, while known. */
    fun getGeoLocationId(): String? = geoLocationId

    /** The info of the location the geolocation found; null before it found one. */
    fun getGeoLocationInfo(): LocationInfo? = geoLocationId?.let { LocationInfos.get(it) }


    fun getGeoSeasonId(): String? = geoSeasonId

    fun setGeoSeasonId(value: String?) {
        if (geoSeasonId == value) return
        geoSeasonId = value
        invalid = true
    }

    /** The city of a location: a district's parent city, else the location itself. */
    fun resolveCityId(id: String?): String? {
        // resolveId turns "#home" into the home id. A location missing from LocationInfos is
        // returned as is, since it cannot be known to be a district.
        val resolved = resolveId(id) ?: return null
        val info = LocationInfos.get(resolved) ?: return resolved
        if (!info.serverInfo.isDistrict) return resolved
        // A district's city is taken from its name field; the result is null when the server gave
        // no name.
        return info.serverInfo.getName()?.let { LocationIds.normalizeId(it) }
    }

    /** Tells the listeners that the locations changed. */
    fun notifyChanged() {
        onChange.dispatch(Event("change"))
    }

    /** The home's id; "#home" in [resolveId] stands for it. */
    fun resolveHomeId(): String = getHomeId()

    /** The home id once a home is chosen or loaded, else null. */
    fun getDefinedHomeId(): String? = homeId

    fun getResolvedHomeId(): String = resolveHomeId()

    /**
     * The weather request for a location: the provider the user chose for it, else the stored
     * default, else the one the server chose before; the user's station for the current weather.
     */
    fun getRequest(locationId: String, requestId: String): WeatherRequest {
        // "#home" and bare ids resolve to the normalized id, which the request is keyed on.
        val id = resolveId(locationId) ?: locationId
        val info = LocationInfos.get(id)
        // Provider precedence is the location's own choice, then the stored app setting, then the
        // server's earlier choice; the result is null when none of them has one.
        val providerId = info?.getProviderId(requestId)
            ?: WeatherSettings.getStoredProviderId(requestId)
            ?: info?.serverInfo?.getProviderId(requestId)
        val request = WeatherRequest(id, requestId, providerId)
        // Only the current-weather request carries a station; the forecast request never does.
        if (requestId == "current") request.stationId = info?.getStationInfo()?.id
        return request
    }

    /**
     * Downloads the location's current weather and forecast into the weather cache where the
     * cached record is missing or expired, or is of another station than the one asked for; on
     * the main thread.
     */
    fun loadWeather(locationId: String) {
        val cache = WeatherSettings.getCache()
        for (requestId in arrayOf("current", "forecast")) {
            val request = getRequest(locationId, requestId)
            val record = cache.getRecord(request, false)
            // Skips a request whose cached record is valid and comes from the station asked for.
            // If the user picks another station, the station ids differ and a download runs even
            // for a valid record.
            if (record?.isValid() == true && record.stationId == request.stationId) continue
            Log2.info("LocationModel", "loadWeather: $request")
            cache.downloadWeather(request, null)
        }
    }

    /** Gives the cached record of the home's weather for the request, or null. */
    fun readHomeWeatherRecord(load: Boolean, requestId: String, callback: CacheRecord.Callback) {
        callback.onResult(WeatherSettings.getCache().getRecord(getRequest(resolveHomeId(), requestId), false))
    }

    fun setDelegate(delegate: LocationDelegate) {
        this.delegate = delegate
    }

    /**
     * The normalized home id: the place found at the device's position while the home follows
     * it, else the home the user fixed, else the chosen or loaded one; Oxford until there is one.
     */
    fun getHomeId(): String {
        // A local copy, so the null check and the return read the same value.
        val geoId = geoLocationId
        // Precedence is the geolocation result (only while enabled), then the fixed home, then the
        // chosen home, then DEFAULT_HOME_ID. Turning geolocation off brings the earlier home back
        // and still keeps the geo result.
        if (geoLocationEnabled && geoId != null) return geoId
        return fixedHomeId ?: homeId ?: DEFAULT_HOME_ID
    }

    @Synchronized
    fun getLocationIds(): Collection<String> = ArrayList(locationIds)

    fun getCurrent(): LocationSelection = current

    /** Dispatched when the location looked at may have changed (the home moved). */
    @JvmField
    val onChange = EventDispatcher<Event>()

    /** The id of the location looked at now: the selection, or the home when none is made. */
    fun getSelectedId(): String = current.getLocationId() ?: getHomeId()

    /** The same as [getSelectedId]. */
    fun getCurrentId(): String = getSelectedId()

    val selectedLocationId: String
        get() = getSelectedId()

    /** The normalized id of a location ("#home" names the home); null for no id. */
    fun resolveId(id: String?): String? = if (id == null) null else if (id == "#home") resolveHomeId() else LocationIds.normalizeId(id)

    fun resolveLocationId(id: String?): String? = resolveId(id)

    fun getLiveWeatherInfo(): LiveWeatherInfo? = liveWeatherInfo

    fun setLiveWeatherInfo(value: LiveWeatherInfo?) {
        liveWeatherInfo = value
    }

    fun getFixedHomeId(): String? = fixedHomeId

    fun setFixedHomeId(value: String?) {
        // Stored normalized. Null clears it, and getHomeId then falls back to the chosen home.
        fixedHomeId = LocationIds.normalizeIdOrNull(value)
    }

    @Synchronized
    fun addLocation(info: LocationInfo) {
        LocationInfos.put(info)
        val id = LocationIds.normalizeId(info.serverId)
        // The id list stays free of duplicates and in insertion order. The info in LocationInfos
        // is replaced even when its id is already listed.
        if (!locationIds.contains(id)) {
            locationIds.add(id)
        }
    }

    @Synchronized
    fun removeLocationId(id: String) {
        // Removes the id from the list only. The info stays in LocationInfos, and writeJson still
        // writes it.
        locationIds.remove(LocationIds.normalizeId(id))
    }

    fun setHomeId(id: String) {
        homeId = LocationIds.normalizeId(id)
        // Unlike the other setters, this announces the change at once and does not save.
        onChange.dispatch(Event("change"))
    }

    /** Makes Oxford the home, with its built-in info. */
    fun assignDefaultHome() {
        val info = LocationInfo.fromJson(DEFAULT_HOME_JSON)
        addLocation(info)
        setHomeId(info.serverId)
        Log2.debug("LocationModel.assignDefaultHome(), homeId=" + getHomeId())
    }

    fun createLoadTask(): Task {
        return object : RunnableTask<Any?>() {
            override fun doRun() {
                load()
            }
        }
    }

    /** Reads the storage; without a file (the first start) Oxford is the home. Runs on a worker thread. */
    fun load() {
        val json = storage.read()
        // On first start the default home is registered and set without marking the model invalid,
        // so nothing is saved until a later apply().
        if (json == null) {
            val info = LocationInfo.fromJson(DEFAULT_HOME_JSON)
            addLocation(info)
            homeId = LocationIds.normalizeId(info.serverId)
            return
        }
        readJson(json)
    }

    @Synchronized
    fun readJson(json: JsonObject) {
        // Missing keys reset these fields to null. geoEnabled counts as on only for the exact
        // content "true", which is what writeJson's JsonPrimitive(true) produces.
        homeId = json.string("home")?.let { LocationIds.normalizeId(it) }
        fixedHomeId = json.string("fixedHome")?.let { LocationIds.normalizeId(it) }
        geoLocationId = json.string("geo")?.let { LocationIds.normalizeId(it) }
        geoSeasonId = json.string("geoSeason")
        geoLocationEnabled = json["geoEnabled"]?.jsonPrimitive?.contentOrNull == "true"
        current.setLocationId(json.string("selected"))
        json["live"]?.jsonPrimitive?.contentOrNull?.let { liveWeatherInfo = LiveWeatherInfo(it) }
        // Only the id list is cleared. Infos already in LocationInfos stay, and the ones read here
        // replace entries with the same id.
        locationIds.clear()
        json["infos"]?.jsonArray?.forEach {
            val info = LocationInfo(null)
            // An info that fails to parse is skipped, while its id in "ids" is still listed.
            if (info.readJson(it.jsonObject)) {
                LocationInfos.put(info)
            }
        }
        json["ids"]?.jsonArray?.forEach { locationIds.add(LocationIds.normalizeId(it.jsonPrimitive.content)) }
    }

    @Synchronized
    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        homeId?.let { map["home"] = JsonPrimitive(it) }
        fixedHomeId?.let { map["fixedHome"] = JsonPrimitive(it) }
        geoLocationId?.let { map["geo"] = JsonPrimitive(it) }
        geoSeasonId?.let { map["geoSeason"] = JsonPrimitive(it) }
        if (geoLocationEnabled) map["geoEnabled"] = JsonPrimitive(true)
        current.getLocationId()?.let { map["selected"] = JsonPrimitive(it) }
        liveWeatherInfo?.getLocationId()?.let { map["live"] = JsonPrimitive(it) }
        map["ids"] = JsonArray(locationIds.map { JsonPrimitive(it) })
        // Writes every info in LocationInfos, not only the listed ids, so the IP and geolocation
        // results are saved too.
        map["infos"] = JsonArray(LocationInfos.getAll().values.map { info ->
            val infoMap = LinkedHashMap<String, JsonElement>()
            info.writeJson(infoMap)
            JsonObject(infoMap)
        })
        return JsonObject(map)
    }

    fun save() {
        storage.write(writeJson())
    }

    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private var geoPosition: GeoLocation.Position? = null
    /**
     * Set by selectLocation, setGeoEnabled, setGeoSeasonId and invalidate(); read and cleared only
     * by apply().
     */
    private var invalid = false

    /** The last measured position of the device, when the home follows it. */
    fun setGeoPosition(value: GeoLocation.Position?) {
        geoPosition = value
    }

    /**
     * Throws until a fix has arrived.
     */
    fun getGeoPosition(): GeoLocation.Position = checkNotNull(geoPosition) { "geo position missing" }

    /** The device's last position (NaN before a fix), with the user's season override for it. */
    fun getGeoPoint(): yo.lib.mp.model.location.geo.GeoPoint {
        val p = geoPosition
        // Without a fix, both coordinates are NaN.
        return yo.lib.mp.model.location.geo.GeoPoint(p?.getLatitude() ?: Double.NaN, p?.getLongitude() ?: Double.NaN, this)
    }

    /** Whether the selected location is the home that follows the device's measured position. */
    fun isGeoLocation(): Boolean = geoLocationEnabled && geoPosition != null && getLocationId() == getHomeId()

    /** The selected location, resolved. */
    fun getLocationId(): String = resolveId(getSelectedId()) ?: getHomeId()

    fun resolveIdOrNull(id: String?): String? = resolveId(id)

    /** The key of the location in [LocationInfos]. */
    fun getLocationKey(id: String?): String? = resolveId(id)

    /** The provider a location takes its weather from: its own choice, else the app's. */
    fun getProviderId(locationId: String, requestId: String): String? {
        // Unlike getRequest, this falls back to the app's selected provider, not to the server's
        // earlier choice.
        val info = resolveId(locationId)?.let { LocationInfos.get(it) }
        return info?.getProviderId(requestId) ?: WeatherSettings.getSelectedProviderId(requestId)
    }

    /** Marks the model changed; [apply] then saves it and tells the listeners. */
    fun invalidate() {
        invalid = true
    }

    fun apply() {
        // Does nothing without an earlier invalidation. The flag is cleared before saving, so a
        // listener that invalidates again needs another apply().
        if (!invalid) return
        invalid = false
        // Saving is skipped while no delegate is set, since the storage directory comes from it;
        // listeners are notified either way.
        if (delegate != null) save()
        onChange.dispatch(Event("change"))
    }

    companion object {
        /**
         * The normalized id of the built-in default home; DEFAULT_HOME_JSON carries the same id.
         */
        const val DEFAULT_HOME_ID = "gn:2640729"

        /** A coordinate as logged: four decimals. */
        @JvmStatic
        fun format(value: Double): String = String.format(java.util.Locale.US, "%.4f", value)

        /**
         * Parsed by LocationInfo.fromJson. The default home's id is taken from the parsed info,
         * not from DEFAULT_HOME_ID.
         */
        private const val DEFAULT_HOME_JSON =
            """{"server":{"id":"gn:2640729","rawId":"2635167/2640729","displayName":"Oxford","latitude":51.75222,"longitude":-1.25596,"timeZone":0}}"""
    }
}
