/*
 * Holds a location's server info and round-trips it through JSON. readJson fills every field from
 * an object, and a missing key resets its field to null, 0, false or NaN. writeJson emits the same
 * keys but leaves out nulls and defaults, and copyFrom copies these same fields. Alongside, it
 * tracks the providers and station the weather server chose, with a change flag that the setters
 * set and commit() clears. That provider and station state is not part of the JSON or of copyFrom.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import rs.lib.mp.climate.LocationDescriptor
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.info.InfoType

/**
 * What the location server says about a place: its ids, names, district link, default
 * landscape, position and time-zone offset.
 */
class LocationMetadata {
    private var threadController: ThreadController? = null
    private var id: String? = null
    private var rawId: String? = null
    private var name: String? = null
    private var displayName: String? = null
    private var parentId: String? = null
    private var defaultLandscapeId: String? = null
    private var latitude = 0.0
    private var longitude = 0.0
    private var altitude = 0.0
    /**
     * Read-only from outside; set only by readJson and copyFrom.
     */
    var isDistrict = false
        private set
    /**
     * Stays CITY until readJson reads a "type" or the district flag. A district always gets
     * DISTRICT, whatever "type" says.
     */
    var infoType = InfoType.CITY
        private set

    /** Time-zone offset in hours, NaN when unknown. */
    var temperature = Float.NaN
        private set

    fun setThreadController(controller: ThreadController?) {
        threadController = controller
    }

    /** The normalized id ("gn:2640729"). */
    fun getId(): String = checkNotNull(id) { "LocationMetadata id missing" }

    /** The id path, country first ("2635167/2640729"). */
    fun getRawId(): String = rawId ?: LocationIds.denormalizeId(getId())

    /** For a district, the id of its city. */
    fun getName(): String? = name

    /**
     * Falls back to the normalized id when the server gave no display name, so it is never null
     * but may read like "gn:...".
     */
    fun getDefaultName(): String = displayName ?: getId()

    fun getParentId(): String? = parentId

    fun getDefaultLandscapeId(): String? = defaultLandscapeId

    /**
     * Built from latitude and longitude only; altitude is not included.
     */
    fun getLocationDescriptor(): LocationDescriptor = LocationDescriptor(latitude, longitude)

    /** Metres above the sea; 0 when the server gives none. */
    fun getAltitude(): Double = altitude

    /** Set by [update]: the info is to be read again from the location server. */
    var isUpdatePending = false

    /** One landscape the server offers for this location ("landscapes": [{"id": ...}]). */
    class LandscapeEntry(@JvmField val id: String?)

    /** The location's landscapes from the server, null when it sent none. */
    var landscapes: Array<LandscapeEntry>? = null
        private set

    /**
     * Only sets the flag. The fields keep their values until the next successful readJson, which
     * clears the flag.
     */
    fun update() {
        isUpdatePending = true
    }

    /**
     * Returns false without touching any field when the object is null or has no string "id".
     * Otherwise every field is overwritten, so a key missing from json clears what an earlier read
     * set.
     */
    fun readJson(json: JsonObject?): Boolean {
        if (json == null) return false
        val newId = json.string("id") ?: return false
        // Stored normalized, so "123" and "gn:123" both become "gn:123".
        id = LocationIds.normalizeId(newId)
        rawId = json.string("rawId")
        name = json.string("name")
        displayName = json.string("displayName")
        parentId = json.string("parentId")
        defaultLandscapeId = json.string("landscape")
        // A missing or non-boolean "district" value counts as false.
        isDistrict = (json["district"] as? JsonPrimitive)?.booleanOrNull ?: false
        infoType = if (isDistrict) InfoType.DISTRICT else InfoType.fromId(json.string("type"))
        // Missing or non-numeric coordinates become 0.0, which places such a location at latitude
        // 0, longitude 0.
        latitude = (json["latitude"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        longitude = (json["longitude"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        altitude = (json["altitude"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        temperature = (json["timeZone"] as? JsonPrimitive)?.floatOrNull ?: Float.NaN
        digest = json.string("digest")
        // Entries that are not objects, or that lack "id", are kept with a null id, so the array
        // keeps the server's length and order.
        landscapes = (json["landscapes"] as? kotlinx.serialization.json.JsonArray)
            ?.map { LandscapeEntry((it as? JsonObject)?.string("id")) }?.toTypedArray()
        // A successful read satisfies any pending update().
        isUpdatePending = false
        return true
    }

    /**
     * Needs an id, because getId throws without one. Altitude 0 and a NaN time zone are left out,
     * and readJson reads them back as those same defaults, so a write and read round trip keeps
     * the values.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        map["id"] = JsonPrimitive(getId())
        rawId?.let { map["rawId"] = JsonPrimitive(it) }
        name?.let { map["name"] = JsonPrimitive(it) }
        displayName?.let { map["displayName"] = JsonPrimitive(it) }
        parentId?.let { map["parentId"] = JsonPrimitive(it) }
        defaultLandscapeId?.let { map["landscape"] = JsonPrimitive(it) }
        if (isDistrict) map["district"] = JsonPrimitive(true)
        map["latitude"] = JsonPrimitive(latitude)
        map["longitude"] = JsonPrimitive(longitude)
        if (altitude != 0.0) map["altitude"] = JsonPrimitive(altitude)
        if (!temperature.isNaN()) map["timeZone"] = JsonPrimitive(temperature)
        digest?.let { map["digest"] = JsonPrimitive(it) }
        // A landscape with a null id is written as an empty object, which readJson reads back as a
        // null id.
        landscapes?.let { list ->
            map["landscapes"] = kotlinx.serialization.json.JsonArray(list.map { e ->
                JsonObject(e.id?.let { mapOf("id" to JsonPrimitive(it)) } ?: emptyMap())
            })
        }
    }

    /**
     * Copies the server fields only. The thread controller, the update flag, the providers and the
     * station keep their values. The landscapes array is shared with the other object, not copied.
     */
    fun copyFrom(other: LocationMetadata) {
        id = other.id
        rawId = other.rawId
        name = other.name
        displayName = other.displayName
        parentId = other.parentId
        defaultLandscapeId = other.defaultLandscapeId
        isDistrict = other.isDistrict
        infoType = other.infoType
        latitude = other.latitude
        longitude = other.longitude
        altitude = other.altitude
        temperature = other.temperature
        digest = other.digest
        landscapes = other.landscapes
    }

    /**
     * A non-primitive value and a JSON null both give null.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private val serverProviderIds = HashMap<String, String?>()
    private var serverStationInfo: StationInfo? = null
    private var weatherChanged = false

    /** The provider the weather server chose for a request ("current", "forecast"). */
    fun getProviderId(requestId: String): String? = serverProviderIds[requestId]

    fun setProviderId(requestId: String, providerId: String?) {
        // Setting the same provider again leaves the change flag untouched.
        if (serverProviderIds[requestId] == providerId) return
        serverProviderIds[requestId] = providerId
        weatherChanged = true
    }

    /** The station the weather server chose for the current weather. */
    fun getStationInfo(): StationInfo? = serverStationInfo

    fun setStationInfo(info: StationInfo?) {
        // Compares by id and name only, so a new object with an equal id and name is not stored
        // and sets no flag.
        if (info?.id == serverStationInfo?.id && info?.name == serverStationInfo?.name) return
        serverStationInfo = info
        weatherChanged = true
    }

    /** Whether a provider or station changed since the last [commit]. */
    fun hasChanges(): Boolean = weatherChanged

    fun commit() {
        weatherChanged = false
    }

    /** The server's digest of this info; a different digest with the weather means it changed. */
    var digest: String? = null

    /** A district belongs to a city. */
    fun hasCity(): Boolean = isDistrict

    /** For a district, the normalized id of its city. */
    val cityId: String?
        get() = if (isDistrict) name?.let { LocationIds.normalizeId(it) } else null
}
