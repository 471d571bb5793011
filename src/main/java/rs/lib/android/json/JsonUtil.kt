package rs.lib.android.json

import org.json.JSONArray
import org.json.JSONObject

/** Small helpers over Android's org.json tree (the JSON files kept by the host). */
object JsonUtil {

    /** The child object under [key]; made and attached when missing and [create] is true. */
    @JvmStatic
    fun getJsonObject(parent: JSONObject, key: String, create: Boolean): JSONObject? {
        parent.optJSONObject(key)?.let { return it }
        if (!create) return null
        return JSONObject().also { parent.put(key, it) }
    }

    @JvmStatic
    fun findJsonObject(parent: JSONObject?, key: String): JSONObject? = parent?.optJSONObject(key)

    @JvmStatic
    fun getJsonArray(parent: JSONObject?, key: String): JSONArray? = parent?.optJSONArray(key)

    @JvmStatic
    fun putString(node: JSONObject, key: String, value: String?) {
        if (value == null) node.remove(key) else node.put(key, value)
    }

    @JvmStatic
    fun putBoolean(node: JSONObject, key: String, value: Boolean) {
        node.put(key, value)
    }

    @JvmStatic
    fun putLong(node: JSONObject, key: String, value: Long) {
        node.put(key, value)
    }

    @JvmStatic
    fun remove(node: JSONObject, key: String) {
        node.remove(key)
    }

    @JvmStatic
    fun getString(node: JSONObject?, key: String): String? =
        if (node == null || !node.has(key) || node.isNull(key)) null else node.optString(key)

    @JvmStatic
    fun getBoolean(node: JSONObject?, key: String): Boolean = node?.optBoolean(key, false) ?: false

    @JvmStatic
    fun getLong(node: JSONObject?, key: String, default: Long): Long = node?.optLong(key, default) ?: default
}
