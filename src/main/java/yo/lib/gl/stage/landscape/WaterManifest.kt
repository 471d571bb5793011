/*
 * Holds the water settings a view reads from its manifest. readJson overwrites only the keys that
 * are present, falling back to each field's current value. The exceptions are type and flow type,
 * which fall back to LAKE and FREE. computeProjection must run with the view height before angleX
 * is used, and it fixes horizonLevel at mid-height when the manifest gave none. setIceParameters
 * overrides the look for frozen water, and clone() copies every field so that changing the copy
 * leaves the original alone.
 */
package yo.lib.gl.stage.landscape

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.display.Rectangle
import rs.lib.mp.gl.shader.Vector2
import rs.lib.mp.json.JsonUtils
import kotlin.math.atan

/**
 * The water of a landscape view as its manifest describes it: its kind, how it flows, and the
 * parameters of the water shader (camera, waves, reflections, colour). Missing keys keep the
 * defaults below.
 */
class WaterManifest {
    enum class Type { LAKE, RIVER, OCEAN }

    enum class FlowDirectionType { FREE, FIXED, SEMICIRCLE }

    var type = Type.LAKE
    var flowDirectionType = FlowDirectionType.FREE

    /** The bounds of the water mask in 0..1 of the view, found when the mask is loaded. */
    var maskAabb = Rectangle(0f, 0f, 1f, 1f)

    /** Flow direction for FIXED and SEMICIRCLE flows (unit length). */
    var flowDirection = Vector2(0f, -1f)

    /** Horizon line in view pixels; NaN: the middle of the view height given to computeProjection. */
    var horizonLevel = Float.NaN

    // camera: eye height over the water, pitch (radians, from computeProjection), vertical bias,
    // focal length of the view ray
    var camY = 1f
    var angleX = 0f
    var biasY = 0f
    var dirZ = 2f

    // surface and reflections
    var fresnelF0 = 0.02f
    var waveHeight = 0.4f
    var waveFrequency = 1f
    var opacity = 0.9f
    var lengthyReflections = 0.6f
    var smoothReflections = 0.3f
    var smoothReflectionsMax = 1f
    var reflectionPercent = 1f
    var useRealReflection = false

    // low-frequency (geometric) waves
    var lfWaveFrequency = 1f
    var lfWaveChoppy = 0.5f
    var lfWaveHeight = 1f

    // motion; windSpeed and lfWindSpeed are rewritten by the water layer from the wind
    var waterSpeed = 0.05f
    var waterSpeedLf = 0.02f
    var windSpeed = 1f
    var lfWindSpeed = 1f
    var unitsToMeters = 1f

    var color = 0x24505c
    var allowFoam = true
    /** File name of the ripple normal map in the water folder. */
    var normals = "normals.png"
    /** Shader macros the landscape asks for. */
    var macros: Set<String> = emptySet()

    fun readJson(json: JsonObject) {
        // Names are matched case-insensitively, and unknown or missing names give the default; for
        // example, "river" gives RIVER. The "flowDirection" key sets the flow type, not the
        // flowDirection vector.
        type = enumOrDefault(JsonUtils.getString(json, "type"), Type.LAKE)
        flowDirectionType = enumOrDefault(JsonUtils.getString(json, "flowDirection"), FlowDirectionType.FREE)
        // Fields not read here keep their values: angleX, lfWaveChoppy, smoothReflectionsMax,
        // reflectionPercent, the water and wind speeds, maskAabb, flowDirection and macros.
        horizonLevel = JsonUtils.getFloat(json, "horizonLevel", horizonLevel)
        camY = JsonUtils.getFloat(json, "camY", camY)
        biasY = JsonUtils.getFloat(json, "biasY", biasY)
        dirZ = JsonUtils.getFloat(json, "dirZ", dirZ)
        fresnelF0 = JsonUtils.getFloat(json, "fresnelF0", fresnelF0)
        waveHeight = JsonUtils.getFloat(json, "waveHeight", waveHeight)
        waveFrequency = JsonUtils.getFloat(json, "waveFrequency", waveFrequency)
        opacity = JsonUtils.getFloat(json, "opacity", opacity)
        lengthyReflections = JsonUtils.getFloat(json, "lengthyReflections", lengthyReflections)
        smoothReflections = JsonUtils.getFloat(json, "smoothReflections", smoothReflections)
        lfWaveFrequency = JsonUtils.getFloat(json, "lfWaveFrequency", lfWaveFrequency)
        lfWaveHeight = JsonUtils.getFloat(json, "lfWaveHeight", lfWaveHeight)
        unitsToMeters = JsonUtils.getFloat(json, "unitsToMeters", unitsToMeters)
        allowFoam = JsonUtils.getBoolean(json, "allowFoam", allowFoam)
        useRealReflection = JsonUtils.getBoolean(json, "useRealReflection", useRealReflection)
        // Accepts "#24505c", "0x24505c" or bare hex digits. Anything that does not parse leaves
        // color unchanged.
        JsonUtils.getString(json, "color")?.removePrefix("#")?.removePrefix("0x")?.toIntOrNull(16)?.let { color = it }
        JsonUtils.getString(json, "normals")?.let { normals = it }
    }

    /**
     * Pitch of the camera for a view [height] pixels high: the view ray through the horizon line
     * runs level with the water.
     */
    fun computeProjection(height: Int) {
        // This sets horizonLevel for good, so later calls with a different height keep the first
        // horizon.
        if (horizonLevel.isNaN()) horizonLevel = height / 2f
        // up is 1 at the top edge, 0 at mid-height and -1 at the bottom. Example: height 800 with
        // horizon 200 gives up = 0.5 and angleX = atan(0.5 / 2) ≈ 0.245 rad.
        val up = 1f - 2f * horizonLevel / height
        angleX = atan(up / dirZ)
    }

    /** Ice: a still, matt, light surface without foam. */
    fun setIceParameters() {
        // Only the look and motion values listed here change. Type, camera and geometric waves
        // keep their values, and the zero speeds stop the flow.
        color = 0xdce6ee
        waveHeight = 0.05f
        fresnelF0 = 0.05f
        opacity = 1f
        smoothReflections = 0.8f
        lengthyReflections = 0.2f
        allowFoam = false
        waterSpeed = 0f
        waterSpeedLf = 0f
    }

    fun clone(): WaterManifest {
        val m = WaterManifest()
        m.type = type
        m.flowDirectionType = flowDirectionType
        // New Rectangle and Vector2 objects are made so the copy shares neither. macros is passed
        // on as the same read-only Set.
        m.maskAabb = Rectangle(maskAabb.x, maskAabb.y, maskAabb.width, maskAabb.height)
        m.flowDirection = Vector2(flowDirection.x, flowDirection.y)
        m.horizonLevel = horizonLevel
        m.camY = camY
        m.angleX = angleX
        m.biasY = biasY
        m.dirZ = dirZ
        m.fresnelF0 = fresnelF0
        m.waveHeight = waveHeight
        m.waveFrequency = waveFrequency
        m.opacity = opacity
        m.lengthyReflections = lengthyReflections
        m.smoothReflections = smoothReflections
        m.smoothReflectionsMax = smoothReflectionsMax
        m.reflectionPercent = reflectionPercent
        m.useRealReflection = useRealReflection
        m.lfWaveFrequency = lfWaveFrequency
        m.lfWaveChoppy = lfWaveChoppy
        m.lfWaveHeight = lfWaveHeight
        m.waterSpeed = waterSpeed
        m.waterSpeedLf = waterSpeedLf
        m.windSpeed = windSpeed
        m.lfWindSpeed = lfWindSpeed
        m.unitsToMeters = unitsToMeters
        m.color = color
        m.allowFoam = allowFoam
        m.normals = normals
        m.macros = macros
        return m
    }

    /**
     * A null name gives the default too, because equals against null is false for every constant.
     */
    private inline fun <reified T : Enum<T>> enumOrDefault(s: String?, default: T): T =
        enumValues<T>().firstOrNull { it.name.equals(s, ignoreCase = true) } ?: default
}
