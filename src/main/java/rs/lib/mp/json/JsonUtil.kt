package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lookups in JSON trees that tolerate missing parts, and JSON text.
 */
object JsonUtil {
    @JvmField
    val instance: JsonUtil = this

    private val pretty = Json { prettyPrint = true }

    /** The object at a "a/b/c" path under [json], or null when a step is missing or not an object. */
    @JvmStatic
    fun findObject(json: JsonObject?, path: String): JsonObject? {
        var o: JsonObject = json ?: return null
        for (key in path.split('/')) {
            o = o[key] as? JsonObject ?: return null
        }
        return o
    }

    @JvmStatic
    fun findJson(json: JsonObject?, key: String): JsonObject? = findObject(json, key)

    /** The text of the primitive under [key]; null when missing, JSON null or not a primitive. */
    @JvmStatic
    fun findString(json: JsonObject?, key: String): String? {
        val e = json?.get(key) as? JsonPrimitive ?: return null
        return if (e is JsonNull) null else e.content
    }

    /** Whether the object holds anything. */
    fun hasContent(json: JsonObject?): Boolean = json != null && json.isNotEmpty()

    /** Puts [value] under [key]; a null value leaves the map as it is. */
    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        if (value != null) map[key] = value
    }

    @JvmStatic
    fun format(json: JsonElement?): String = if (json == null) "null" else pretty.encodeToString(JsonElement.serializer(), json)

    @JvmStatic
    fun toJsonString(json: JsonElement?): String = json?.toString() ?: "null"

    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)
}
