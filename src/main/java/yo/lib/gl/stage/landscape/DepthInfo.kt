/*
 * Holds the depth limits read from JSON. readJson sets both fields every time, using 0 and 1 for a
 * missing key, so earlier values never survive a read.
 */
package yo.lib.gl.stage.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

/**
 * The depth map of a photo landscape view: the near and far limits its grey levels stand for.
 */
class DepthInfo {
    var near = 0f
    var far = 1f

    fun readJson(json: JsonElement) {
        near = JsonUtils.getFloat(json, "near", 0f)
        far = JsonUtils.getFloat(json, "far", 1f)
    }
}
