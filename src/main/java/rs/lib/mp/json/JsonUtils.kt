package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Reading and writing kotlinx JSON trees: typed lookups that tolerate a missing node, and puts
 * into the mutable maps that objects are built from.
 */
object JsonUtils {
    private val pretty = Json { prettyPrint = true }

    @JvmStatic
    fun parse(s: String): JsonElement = Json.parseToJsonElement(s)

    @JvmStatic
    fun toJsonString(element: JsonElement): String = element.toString()

    @JvmStatic
    fun format(element: JsonElement): String = pretty.encodeToString(JsonElement.serializer(), element)

    @JvmStatic
    fun getObject(element: JsonElement?, key: String): JsonObject? = (element as? JsonObject)?.get(key) as? JsonObject

    @JvmStatic
    fun getString(element: JsonElement?, key: String): String? {
        return ((element as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull
    }

    /** A boolean node, or "true"/"false" text; [default] when missing. */
    @JvmStatic
    fun getBoolean(element: JsonElement?, key: String, default: Boolean): Boolean {
        val p = (element as? JsonObject)?.get(key) as? JsonPrimitive ?: return default
        return p.booleanOrNull ?: default
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject) {
        map[key] = value
    }

    /** A null value leaves the key out. */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) {
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    /** The default value is not written. */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        if (value == default) {
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    @JvmField
    val instance: JsonUtils = this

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
    fun findString(json: JsonObject?, key: String): String? = getString(json, key)

    /** Whether the object holds anything. */
    fun hasContent(json: JsonObject?): Boolean = json != null && json.isNotEmpty()

    /** Puts [value] under [key]; a null value leaves the map as it is. */
    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        if (value != null) map[key] = value
    }
}
