/*
 * Describes a weather station and moves it to and from JSON. Only fields that are set are written,
 * and fromJson reads those same keys back into an equal station. copy gives a separate StationInfo
 * with the same values, so changing one leaves the other as it was.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The weather station a location takes its current weather from.
 */
class StationInfo(val id: String, val name: String?) {

    /** The station's region, when the server names one. */
    var region: String? = null

    /** The station's street address, when the server names one. */
    var address: String? = null

    /** A private (personal) station, whose readings may be less reliable. */
    var isPrivate = false

    fun copy(): StationInfo = StationInfo(id, name).also {
        it.region = region
        it.address = address
        it.isPrivate = isPrivate
    }

    /**
     * Adds keys to the caller's map instead of building a new one, so the station's fields can sit
     * beside other keys. A null field or a false private flag is left out, and fromJson turns its
     * absence back into null or false.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        map["id"] = JsonPrimitive(id)
        name?.let { map["name"] = JsonPrimitive(it) }
        region?.let { map["region"] = JsonPrimitive(it) }
        address?.let { map["address"] = JsonPrimitive(it) }
        if (isPrivate) map["private"] = JsonPrimitive(true)
    }

    companion object {
        /** Null for a missing node or one without an id. */
        @JvmStatic
        fun fromJson(json: JsonObject?): StationInfo? {
            // An id that is JSON null or not a primitive, such as a nested object, also gives
            // null.
            val id = (json?.get("id") as? JsonPrimitive)?.contentOrNull ?: return null
            return StationInfo(id, (json["name"] as? JsonPrimitive)?.contentOrNull).also {
                it.region = (json["region"] as? JsonPrimitive)?.contentOrNull
                it.address = (json["address"] as? JsonPrimitive)?.contentOrNull
                // A missing or non-boolean "private" value reads as false; for example, "yes"
                // gives false.
                it.isPrivate = (json["private"] as? JsonPrimitive)?.booleanOrNull ?: false
            }
        }
    }
}
