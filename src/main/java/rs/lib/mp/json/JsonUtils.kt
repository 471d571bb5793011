/*
 * Helper functions for kotlinx JSON trees, callable from Java as statics. The getters accept any
 * element and answer null or a default when it is not an object, the key is missing or the node
 * has the wrong kind. Numbers and booleans are read from a primitive's text, so quoted values
 * count too. The put functions write into a MutableMap that callers later wrap in a JsonObject,
 * and several of them remove the key for a null, default or NaN value instead of writing it.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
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
    /**
     * Used only by format(); parse() and the string forms use compact output.
     */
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
        // contentOrNull is null for a JSON null, so a null node reads like a missing key; a number
        // gives its text, so 5 reads as "5".
        return ((element as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull
    }

    /** A boolean node, or "true"/"false" text; [default] when missing. */
    @JvmStatic
    fun getBoolean(element: JsonElement?, key: String, default: Boolean): Boolean {
        // A node that is not a primitive, such as an object, also gives the default.
        val p = (element as? JsonObject)?.get(key) as? JsonPrimitive ?: return default
        // Any content other than true or false, such as 1, gives the default.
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
            // Removing the key keeps a value from an earlier put out of the result.
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    /** The default value is not written. */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        // With default false, putting false removes the key and putting true writes it; readers
        // using the same default get the value back either way.
        if (value == default) {
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    /**
     * Lets Java reach the object as JsonUtils.instance.
     */
    @JvmField
    val instance: JsonUtils = this

    /** The object at a "a/b/c" path under [json], or null when a step is missing or not an object. */
    @JvmStatic
    fun findObject(json: JsonObject?, path: String): JsonObject? {
        var o: JsonObject = json ?: return null
        // Each '/'-separated step must be an object: for "a/b", {"a":{"b":{}}} gives the inner {},
        // while {"a":{"b":1}} gives null.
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
        // Unlike putString, a null value does not remove an existing entry.
        if (value != null) map[key] = value
    }

    /** Null for text that is not JSON. */
    @JvmStatic
    fun parseOrNull(s: String): JsonElement? {
        return try {
            Json.parseToJsonElement(s)
        } catch (e: IllegalArgumentException) {
            // kotlinx parse errors are SerializationException, a subclass of
            // IllegalArgumentException, so they land here.
            null
        }
    }

    @JvmStatic
    fun stringify(element: JsonElement): String = element.toString()

    /** A number under [key], or [default] when it is missing or not a number. */
    @JvmStatic
    fun getFloat(element: JsonElement?, key: String, default: Float): Float {
        val p = (element as? JsonObject)?.get(key) as? JsonPrimitive ?: return default
        // Parses the primitive's text, so 2.5 and "2.5" both give 2.5, while true or a JSON null
        // gives the default.
        return p.content.toFloatOrNull() ?: default
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putDouble(map: MutableMap<String, JsonElement>, key: String, value: Double) {
        map[key] = JsonPrimitive(value)
    }

    /** The node under [key] of an object node. */
    @JvmStatic
    fun getChild(element: JsonElement?, key: String): JsonElement? = (element as? JsonObject)?.get(key)

    @JvmStatic
    fun getElement(json: JsonObject?, key: String): JsonElement? = json?.get(key)

    @JvmStatic
    fun hasKey(element: JsonElement?, key: String): Boolean = (element as? JsonObject)?.containsKey(key) ?: false

    @JvmStatic
    fun getArray(element: JsonElement?, key: String): JsonArray? = (element as? JsonObject)?.get(key) as? JsonArray

    /**
     * The cast throws ClassCastException when the text is JSON but not an object, such as an
     * array.
     */
    @JvmStatic
    fun parseObject(s: String): JsonObject = parse(s) as JsonObject

    /** An integer under [key], or [default] when it is missing or not a number. */
    @JvmStatic
    fun getInt(element: JsonElement?, key: String, default: Int): Int {
        val p = (element as? JsonObject)?.get(key) as? JsonPrimitive ?: return default
        // Whole numbers parse directly. Other numbers go through Double and are cut toward zero,
        // so 3.7 gives 3 and -3.7 gives -3. Out-of-range values saturate, so 1e10 gives
        // Int.MAX_VALUE.
        return p.content.toIntOrNull() ?: p.content.toDoubleOrNull()?.toInt() ?: default
    }

    @JvmStatic
    fun getIntOrDefault(json: JsonObject?, key: String, default: Int): Int = getInt(json, key, default)

    /** A number under [key], or NaN. */
    @JvmStatic
    fun getFloat(element: JsonElement?, key: String): Float = getFloat(element, key, Float.NaN)

    @JvmStatic
    fun getFloatOrDefault(json: JsonObject?, key: String, default: Float): Float = getFloat(json, key, default)

    /** A number that must be there. */
    @JvmStatic
    fun requireFloat(element: JsonElement?, key: String): Float {
        val v = getFloat(element, key)
        // A stored NaN also fails, since it cannot be told apart from a missing number; the
        // message names the key.
        if (v.isNaN()) throw IllegalStateException("number missing, key=$key")
        return v
    }

    @JvmStatic
    fun getBooleanOrDefault(json: JsonObject?, key: String, default: Boolean): Boolean = getBoolean(json, key, default)

    /**
     * The default also covers a JSON null node, because getString answers null for it.
     */
    @JvmStatic
    fun optString(element: JsonElement?, key: String, default: String?): String? = getString(element, key) ?: default

    @JvmStatic
    fun getStringOrDefault(json: JsonObject?, key: String, default: String?): String? = optString(json, key, default)

    /**
     * The map under [key], made (or copied from an existing object) and put there as an object
     * that reads through to it.
     */
    @JvmStatic
    fun ensureMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // A fresh map on every call: entries of an existing object are copied, and a value under
        // key that is not an object is replaced by an empty one.
        val m = LinkedHashMap<String, JsonElement>()
        (map[key] as? JsonObject)?.let { m.putAll(it) }
        // Each call replaces the stored object, so two calls for one key give two separate maps,
        // and only the second stays under key.
        map[key] = JsonObject(m)
        return m
    }

    @JvmStatic
    fun getOrCreateMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> = ensureMap(map, key)

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = putInt(map, key, value)

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    @JvmStatic
    fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) =
        putBoolean(map, key, value, default)

    /** NaN is not written. */
    @JvmStatic
    fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        // NaN removes the key, so a later getFloat reads the default and requireFloat fails as it
        // does for a missing number.
        if (value.isNaN()) {
            map.remove(key)
            return
        }
        putFloat(map, key, value)
    }
}
