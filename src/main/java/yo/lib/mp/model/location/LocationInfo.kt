/*
 * Holds one saved location's user settings (name, landscape, season, provider ids, station, and
 * the pinned, demo and auto flags) on top of the server's LocationMetadata, and derives calendar
 * and display facts from the country part of the raw id. Setters that really change a value mark a
 * LocationCache, made on first use, as changed. flush() then sends that cache to onChange
 * listeners in a DeltaEvent and drops it, so the next edit starts a new one. A district location
 * finds its parent city through LocationInfos and takes that city's landscape and name. readJson
 * and writeJson round-trip everything under a "server" node plus flat keys, and most accessors
 * first pass checkInit(), which checks the calling thread.
 */
package yo.lib.mp.model.location

import rs.lib.mp.geo.EarthPosition

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Config
import rs.lib.mp.Diagnostics
import rs.lib.mp.Log2
import rs.lib.mp.climate.ClimateData
import rs.lib.mp.climate.LocationDescriptor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.time.Clock
import yo.lib.mp.model.location.info.InfoType
import rs.lib.mp.thread.ThreadController

class LocationInfo {
    /**
     * Left unset when the constructor gets null metadata, so accessors fail on it until readJson
     * assigns it; hasServerInfo() reports whether that has happened.
     */
    lateinit var serverInfo: LocationMetadata
    private var myName: String? = null
    private var myAuto = false
    private var myLandscapeId: String? = null
    private var mySeasonId: String? = null
    private var myStationInfo: StationInfo? = null
    private var myDemo: Boolean = false
    private var myFixedId: String? = null
    private var myWeather: Any? = null
    private var myPinned = false
    private var myLocationCache: LocationCache? = null
    @JvmField
    var onChange: EventDispatcher<Event> = EventDispatcher()

    /**
     * Set only by refresh() and never cleared; once true, checkInit() skips its thread check for
     * good.
     */
    private var dirty = false

    private var myCurrentProviderId: String? = null
    private var myForecastProviderId: String? = null
    /**
     * Taken at construction, falling back to the main controller, and handed to every
     * LocationMetadata this instance owns so both check against the same thread.
     */
    private val threadController = ThreadController.current() ?: ThreadController.main()

    constructor(metadata: LocationMetadata?) {
        // Null is accepted so that Factory.fromJson can build an empty instance and let readJson
        // create the metadata.
        if (metadata == null) return
        serverInfo = metadata
        metadata.setThreadController(threadController)
    }

    val lazyCode: Int by lazy {
        checkInit()
        val cityId = LocationIds.cleanId(countryId)
        listOf(*DistrictIds.allIds()).contains(cityId)
        2
    }

    private val info: ClimateData by lazy {
        checkInit()
        ClimateData()
    }

    /**
     * Text before the first "/" of the raw id, e.g. "A/B/C" gives "A"; an id with no slash fails
     * the check with IllegalStateException. Being lazy, it is computed once and does not follow a
     * later readJson or copyFrom.
     */
    val countryId: String by lazy {
        checkInit()
        val id = getRawId()
        val i = id.indexOf("/")
        check(i != -1) { "LocationInfo.getCountryId(), country id missing" }
        id.substring(0, i)
    }

    /**
     * Segment between the first and second "/", e.g. "A/B/C" gives "B"; "A/B" has no second slash
     * and gives null. Cached once like countryId.
     */
    private val district: String? by lazy {
        checkInit()
        val id = getRawId()
        val i = id.indexOf("/")
        val i2 = if (i != -1) id.indexOf("/", i + 1) else -1
        if (i != -1 && i2 != -1) {
            id.substring(i + 1, i2)
        } else null
    }

    fun getLocationCache(): LocationCache {
        checkInit()
        // One cache is kept and reused by every setter until flush() clears it, so several edits
        // go out together as one change event.
        return myLocationCache ?: LocationCache(serverId).also { myLocationCache = it }
    }

    fun getParentOrSelf(): LocationInfo {
        checkInit()
        // myCity is filled only by getDistrictCity() or copyFrom(), so a district whose city was
        // never resolved still returns itself here.
        return myCity ?: this
    }

    /**
     * Resolves the city by normalizing the server name into an id and looking it up in
     * LocationInfos, then caches it in myCity. It throws when this is not a district, the name is
     * null, the lookup fails or the result is itself a district.
     */
    private fun getDistrictCity(): LocationInfo {
        checkInit()
        if (!serverInfo.isDistrict) {
            throw IllegalStateException("Not a district")
        }
        if (myCity != null) {
            return myCity!!
        }
        val name = serverInfo.getName() ?: throw IllegalStateException("Required value was null.")
        val cityId = LocationIds.normalizeId(name)
        val mainInfo = LocationInfos.get(cityId) ?: throw IllegalStateException("city info missing, id=$cityId")
        if (mainInfo.serverInfo.isDistrict) {
            throw IllegalStateException("city must not be a district")
        }
        myCity = mainInfo
        return mainInfo
    }

    val name: String
        get() {
            checkInit()
            // A name set by the user wins over the server's default name.
            return myName ?: serverInfo.getDefaultName()
        }

    fun setName(name: String) {
        checkInit()
        // The equality guard keeps a repeated identical name from marking the cache as changed.
        if (myName == name) return
        myName = name
        getLocationCache().isChanged = true
    }

    fun getServerNameOrId(): String {
        checkInit()
        return serverInfo.getName() ?: serverId
    }

    fun getProviderId(requestId: String): String? {
        checkInit()
        // "nowcasting" always maps to a fixed value and is never stored; any other unknown request
        // id throws.
        return when (requestId) {
            "nowcasting" -> "foreca-nowcasting"
            "current" -> myCurrentProviderId
            "forecast" -> myForecastProviderId
            else -> throw IllegalStateException("Unexpected requestId=" + requestId)
        }
    }

    fun setProviderId(requestId: String, providerId: String?) {
        checkInit()
        // Null clears a provider, but an empty string is rejected so that stored ids are either
        // null or non-empty, matching what readJson normalizes.
        check(providerId != "") { "LocationInfo.setProviderId(), providerId is empty string, requestId=" + requestId }
        // For "nowcasting" this returns early only when the value equals the fixed one; any other
        // value falls through to the throwing branch.
        if (getProviderId(requestId) == providerId) return
        when (requestId) {
            "current" -> myCurrentProviderId = providerId
            "forecast" -> myForecastProviderId = providerId
            else -> throw IllegalStateException("Unexpected providerId=$providerId")
        }
        getLocationCache().isChanged = true
    }

    fun getCurrentProviderId(): String? {
        checkInit()
        // Null for an ordinary location; a district returns its own name.
        return if (!serverInfo.isDistrict) null else name
    }

    fun getForecastProviderId(): String? {
        checkInit()
        return if (serverInfo.isDistrict) {
            getDistrictCity().name
        } else name
    }

    fun getTimeOffset(): Long {
        checkInit()
        val temperature = serverInfo.temperature
        // A NaN temperature gives an offset of 0 instead of being passed to Clock.fromFloat.
        return if (temperature.isNaN()) {
            0
        } else Clock.fromFloat(temperature)
    }
    val temperature: Float
        get() {
            checkInit()
            return serverInfo.temperature
        }

    fun refresh() {
        // dirty is set before the update, so this and every later call skip the thread check. A
        // district also resolves and refreshes its parent city, which can throw if the city is
        // missing.
        dirty = true
        serverInfo.update()
        if (serverInfo.isDistrict) {
            getDistrictCity().refresh()
        }
    }

    val locationDescriptor: LocationDescriptor
        get() {
            checkInit()
            return serverInfo.getLocationDescriptor()
        }

    val serverId: String
        get() {
            checkInit()
            return serverInfo.getId()
        }
    var landscapeId: String?
        get() {
            checkInit()
            return myLandscapeId
        }
        set(value) {
            checkInit()
            // The literal text "null" is reported to Diagnostics and dropped, keeping the previous
            // value; writeJson throws if such a value is ever present.
            if (value == "null") {
                Diagnostics.report(IllegalStateException("landscape id is null string"))
                return
            }
            if (myLandscapeId == value) return
            myLandscapeId = value
            getLocationCache().isChanged = true
        }

    fun getLandscapeIdOrDefault(): String? {
        checkInit()
        var result = landscapeId
        // A district always takes its city's landscape, even when it has one of its own; the
        // server default is used only when the result is still null.
        if (serverInfo.isDistrict) {
            result = getDistrictCity().landscapeId
        }
        if (result == null) {
            result = serverInfo.getDefaultLandscapeId()
        }
        return result
    }

    fun getSeasonId(): String? {
        checkInit()
        return mySeasonId
    }

    fun getId(): String = serverId

    /** The location id this one stands fixed for (a home the user fixed), if any. */
    fun getFixedId(): String? = myFixedId

    fun setFixedId(value: String?) {
        myFixedId = value
    }

    /** The weather last cached for this location, if any. */
    fun getWeather(): Any? = myWeather

    fun setWeather(value: Any?) {
        myWeather = value
    }

    fun isPinned(): Boolean = myPinned

    fun setPinned(value: Boolean) {
        // Same-value guard, so only a real change marks the cache.
        if (myPinned == value) return
        myPinned = value
        getLocationCache().isChanged = true
    }

    fun getRawId(): String {
        checkInit()
        return serverInfo.getRawId()
    }

    fun setSeasonId(seasonId: String?) {
        checkInit()
        if (mySeasonId == seasonId) return
        mySeasonId = seasonId
        getLocationCache().isChanged = true
    }

    val infoType: InfoType
        get() {
            checkInit()
            return serverInfo.infoType
        }

    private var myCity: LocationInfo? = null
    /**
     * No check while dirty, and none when the calling thread has no ThreadController; otherwise
     * threadController.checkThread() verifies the caller's thread.
     */
    private fun checkInit() {
        if (dirty) return
        if (ThreadController.current() == null) {
            return
        }
        threadController.checkThread()
    }

    fun isAuto(): Boolean {
        checkInit()
        return myAuto
    }

    fun setAuto(auto: Boolean) {
        checkInit()
        if (myAuto == auto) return
        // Unlike setName or setPinned, changing auto does not mark the cache as changed.
        myAuto = auto
    }

    fun hasName(): Boolean {
        checkInit()
        return myName != null
    }

    /** The name as the user sees it: the user's own, else the server's. */
    fun getFormattedName(): String = name

    fun getDisplayName(): String? {
        checkInit()
        // A district named "B" in city "A" gives "A, B"; an ordinary location gives just its own
        // name.
        val forecastName = if (serverInfo.isDistrict) getDistrictCity().name else name
        val currentName = if (serverInfo.isDistrict) name else null
        return if (currentName == null) forecastName else "$forecastName, $currentName"
    }

    fun getCountryCode(): String {
        val id = countryId
        // Looks the country up in CountryCodes. The four district ids below force the result to
        // null, and any null result falls back to "us".
        var result = CountryCodes.getMap().get(id)
        if (district == "703883") {
            result = null
        }
        if (district == "694422") {
            result = null
        }
        if (district == "702657") {
            result = null
        }
        if (district == "709716") {
            result = null
        }
        if (result == null) {
            result = "us"
        }
        return result
    }

    val displayScale: Float
        get() {
            // Picks a scale from countryId, with 0.01 for every id not listed.
            return if (countryId == "2635167" || countryId == "3175395") 0.1f else if (countryId == "6252001" || countryId == "3017382") 0.3f else if (countryId == "3562981") 0.8f else 0.01f
        }

    fun hasServerInfo(): Boolean {
        checkInit()
        return this::serverInfo.isInitialized
    }

    fun getStationInfo(): StationInfo? {
        checkInit()
        return myStationInfo
    }

    fun setStation(value: StationInfo?) {
        checkInit()
        if (myStationInfo === value) return
        myStationInfo = value
        // Compared by identity, so an equal but distinct StationInfo still counts as a change;
        // this path marks the cache through setDirty rather than isChanged.
        getLocationCache().setDirty(true)
    }

    private val calendarDate: Long
        get() {
            checkInit()
            var result: Long
            result = when (countryId) {
                "2017370" -> Clock.create(2000, 6, 12)
                "6252001" -> Clock.create(2000, 7, 4)
                "6251999" -> Clock.create(2000, 7, 1)
                else -> 0L
            }
            return result
        }

    val isCapital: Boolean
        get() {
            checkInit()
            val id = countryId
            return id == "2017370" || isSpecialCaseOne() || id == "630336" || id == "1522867"
        }
    private val isSpecialCity: Boolean
        private get() {
            checkInit()
            return isCapital || "3194884" == countryId || "6290252" == countryId
        }

    fun isHighTemperature(time: Long): Boolean {
        checkInit()
        // The lazily made ClimateData is updated to the given time before it is queried; the time
        // counts as hot when the value for this location's descriptor is above 10.
        info.update(time)
        val data = info.forDescriptor(locationDescriptor)
        return data.value > 10
    }

    fun isHoliday(time: Long, holidayId: Int): Boolean {
        checkInit()
        val day = Clock.getDayOfMonth(time)
        val month = Clock.getMonth(time)
        return when (holidayId) {
            // Holiday 1 covers month 9 from day 29 on, or day 1 of month 10, in Clock's month
            // numbering.
            1 -> month == 9 && day >= 29 || month == 10 && day == 1
            2 -> month == 1 && day >= 12 && day <= 14
            3 -> month == 3 && day == 1
            4 -> {
                val dayNumber = Clock.getDayNumber(time)
                val western = !isSpecialCity
                val year = Clock.getYear(time)
                // Easter uses the western computation unless isSpecialCity. The window runs from
                // three days before Easter to one day after, by day numbers; Easter on day 100
                // matches days 97 to 101.
                val easterDayNumber = Clock.getDayNumber(EasterCalendar.getDate(year, western))
                dayNumber <= 1L + easterDayNumber && dayNumber >= easterDayNumber - 3
            }
            5 -> {
                val date = calendarDate
                // Compares only month and day with the country's calendarDate, so the year stored
                // there does not matter.
                !Clock.isNaN(date) && month == Clock.getMonth(date) && day == Clock.getDayOfMonth(date)
            }
            else -> false
        }
    }

    fun isSpecialCaseOne(): Boolean {
        checkInit()
        return "690791" == countryId
    }

    val isSpecialCaseTwo: Boolean
        get() {
            checkInit()
            return "6252001" == countryId
        }

    fun isWeekend(time: Long): Boolean {
        checkInit()
        val dayOfWeek = Clock.getDayOfWeek(time)
        val id = countryId
        // Some countries have their weekend on Friday and Saturday
        return if (DistrictIds.fridaySaturdayWeekendIds().contains(id)) {
            dayOfWeek == 6 || dayOfWeek == 7
        } else dayOfWeek == 7 || dayOfWeek == 1
    }

    var isDemo: Boolean
        get() {
            checkInit()
            return myDemo
        }
        set(value) {
            checkInit()
            if (myDemo == value) return
            myDemo = value
        }

    fun readJson(element: JsonElement): Boolean {
        checkInit()
        // An instance built with null metadata gets fresh metadata here, bound to the same thread
        // controller.
        if (!this::serverInfo.isInitialized) {
            serverInfo = LocationMetadata()
            serverInfo.setThreadController(threadController)
        }
        val serverNode = JsonUtils.getObject(element, "server")
        // If the server node is rejected, false comes back before any user field is touched.
        if (!serverInfo.readJson(serverNode)) {
            return false
        }
        setAuto(JsonUtils.getBoolean(element, "auto", false))
        myName = JsonUtils.getString(element, "name")
        // Goes through the setter, so a stored "null" text is reported and ignored rather than
        // kept.
        landscapeId = JsonUtils.getString(element, "landscape")
        myCurrentProviderId = JsonUtils.getString(element, "currentProviderId")
        myForecastProviderId = JsonUtils.getString(element, "forecastProviderId")
        // Empty provider ids from stored JSON become null, keeping the rule setProviderId
        // enforces.
        if ("" == myCurrentProviderId) {
            myCurrentProviderId = null
        }
        if ("" == myForecastProviderId) {
            myForecastProviderId = null
        }
        setSeasonId(JsonUtils.getString(element, "seasonId"))
        isDemo = JsonUtils.getBoolean(element, "demo", false)
        myPinned = JsonUtils.getBoolean(element, "pinned", false)
        myFixedId = JsonUtils.getString(element, "fixedId")
        val obj = JsonUtils.getObject(element, "station")
        if (Config.debug && (obj != null && obj.isEmpty())) {
            Log2.log("readJson: empty station node for " + serverId)
        }
        val station = StationInfo.fromJson(obj)
        setStation(station)
        // Forces the changed flag, so every successful load marks the cache even when no setter
        // saw a difference.
        getLocationCache().isChanged = true
        return true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        checkInit()
        val serverInfoMap = mutableMapOf<String, JsonElement>()
        JsonUtils.putObject(map, "server", JsonObject(serverInfoMap))
        serverInfo.writeJson(serverInfoMap)
        if (isAuto()) {
            JsonUtils.putString(map, "auto", "true")
        }
        // Guards the stored value against the literal "null" text before it is written.
        if (landscapeId == "null") {
            throw IllegalStateException("myLandscapeId is null string")
        }
        JsonUtils.putString(map, "name", myName)
        JsonUtils.putString(map, "landscape", landscapeId)
        JsonUtils.putString(map, "currentProviderId", myCurrentProviderId)
        JsonUtils.putString(map, "forecastProviderId", myForecastProviderId)
        JsonUtils.putString(map, "seasonId", getSeasonId())
        JsonUtils.putBoolean(map, "demo", myDemo, false)
        JsonUtils.putBoolean(map, "pinned", myPinned, false)
        JsonUtils.putString(map, "fixedId", myFixedId)
        val stationInfo = getStationInfo()
        if (stationInfo != null) {
            val stationMap = mutableMapOf<String, JsonElement>()
            JsonUtils.putObject(map, "station", JsonObject(stationMap))
            stationInfo.writeJson(stationMap)
        }
    }

    fun toJsonString(): String {
        val map = mutableMapOf<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    fun copy(): LocationInfo {
        checkInit()
        // A fresh LocationMetadata is needed because copyFrom copies into the existing serverInfo.
        val result = LocationInfo(LocationMetadata())
        result.copyFrom(this)
        return result
    }
    /**
     * Copies from give LocationInfo
     */
    fun copyFrom(ob: LocationInfo) {
        checkInit()
        serverInfo.copyFrom(ob.serverInfo)
        myName = ob.myName
        setAuto(ob.isAuto())
        landscapeId = ob.landscapeId
        setSeasonId(ob.getSeasonId())
        myCurrentProviderId = ob.myCurrentProviderId
        myForecastProviderId = ob.myForecastProviderId
        isDemo = ob.isDemo
        myPinned = ob.myPinned
        myFixedId = ob.myFixedId
        // The city is copied through copy(), so the result holds its own city instance instead of
        // sharing the source's one.
        myCity = if (ob.serverInfo.isDistrict) {
            ob.getDistrictCity().copy()
        } else null
        val stationInfo = ob.getStationInfo()
        val copy = stationInfo?.copy()
        setStation(copy)
    }

    override fun toString(): String {
        checkInit()
        val map = mutableMapOf<String, JsonElement>()
        writeJson(map)
        val json = JsonObject(map)
        // Adds the resolved landscape, the district flag and the normalized city id to the JSON,
        // so the text shows values not stored in it.
        var s = JsonUtils.format(json) + "\nresolvedLandscapeId=" + getLandscapeIdOrDefault()
        s += "\nisDistrict()=" + serverInfo.isDistrict
        s += "\ncityId=" + LocationIds.normalizeIdOrNull(serverInfo.getName())
        return s
    }
    /**
     * flushes pending changes
     */
    fun flush() {
        checkInit()
        // Nothing is sent when no edit made a cache since the last flush. The field is cleared
        // before dispatch, so edits made by listeners start a new cache.
        val myLocationCache = myLocationCache ?: return
        val event = DeltaEvent("change", myLocationCache)
        this.myLocationCache = null
        onChange.dispatch(event)
    }

    /** Flushes the pending edits to the listeners (the location model sees them then). */
    fun apply() {
        flush()
    }

    /** The location's point for sun and moon positions. */
    fun getEarthPosition(): EarthPosition {
        val d = locationDescriptor
        return EarthPosition(d.latitude, d.longitude)
    }

    /** The server's data on the place (coordinates, altitude). */
    fun getGeoInfo(): LocationMetadata {
        checkInit()
        return serverInfo
    }

    companion object Factory {
        fun fromJson(s: String): LocationInfo {
            val json = JsonUtils.parse(s).jsonObject
            // Builds with null metadata so readJson creates it; a rejected server node makes check
            // throw IllegalStateException.
            val result = LocationInfo(null)
            check(result.readJson(json)) { "LocationInfo.fromJson(), server node rejected" }
            return result
        }
    }

}
