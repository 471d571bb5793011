package yo.lib.gl.stage.landscape

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.display.Rectangle
import rs.lib.mp.json.JsonUtils

/**
 * The water of a landscape view as its manifest describes it: its kind and how it flows.
 */
class WaterManifest {
    enum class Type { LAKE, RIVER, OCEAN }

    enum class FlowDirectionType { FREE, FIXED, SEMICIRCLE }

    var type = Type.LAKE
    var flowDirectionType = FlowDirectionType.FREE

    /** The bounds of the water mask, found when the mask is loaded. */
    var maskAabb: Rectangle? = null

    fun readJson(json: JsonObject) {
        type = enumOrDefault(JsonUtils.getString(json, "type"), Type.LAKE)
        flowDirectionType = enumOrDefault(JsonUtils.getString(json, "flowDirection"), FlowDirectionType.FREE)
    }

    private inline fun <reified T : Enum<T>> enumOrDefault(s: String?, default: T): T =
        enumValues<T>().firstOrNull { it.name.equals(s, ignoreCase = true) } ?: default
}
