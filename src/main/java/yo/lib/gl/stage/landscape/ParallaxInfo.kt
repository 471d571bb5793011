/*
 * Holds the parallax settings read from JSON. readJson resets each field to its default when its
 * key is missing. The exception is radiusFactor, which keeps its earlier value when there is no
 * "radiusFactor" object.
 */
package yo.lib.gl.stage.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.display.Point
import rs.lib.mp.json.JsonUtils

/**
 * The parallax map of a photo landscape view: how fast and how far the view sways, the
 * rendering quality (-1 = default) and the focus depth.
 */
class ParallaxInfo {
    var speedRps = SPEED_RPS
    var radiusFactor: Point? = Point(1f, 1f)
    var quality = -1
    var focus = 0f

    fun readJson(json: JsonElement) {
        speedRps = JsonUtils.getFloat(json, "speedRps", SPEED_RPS)
        val radius = JsonUtils.getObject(json, "radiusFactor")
        if (radius != null) {
            // Each axis defaults to 1 separately, so {"x": 2} gives (2, 1).
            radiusFactor = Point(JsonUtils.getFloat(radius, "x", 1f), JsonUtils.getFloat(radius, "y", 1f))
        }
        quality = JsonUtils.getInt(json, "quality", -1)
        focus = JsonUtils.getFloat(json, "focus", 0f)
    }

    companion object {
        /** Sways per second when the manifest gives no speed. */
        const val SPEED_RPS = 0.1f
    }
}
