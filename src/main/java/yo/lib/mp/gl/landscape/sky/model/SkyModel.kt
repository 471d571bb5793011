/*
 * Keeps a landscape's sky as plain fields that update() recomputes from the context, so readers
 * between events see one consistent result. Three paths lead to update(): the context listener
 * registered in init; a geometry setter, which reaches apply() through geometryChanged() only
 * while isAutoUpdate is on; and a direct apply(). Each path then announces a SkyDelta naming what
 * changed. Alpha fades skip update() and announce only a colour change. After dispose(), context
 * changes no longer reach the model and dispatch() sends nothing.
 */
package yo.lib.mp.gl.landscape.sky.model

import app.weather.thunder.ContextDelta
import app.weather.thunder.LandscapeContext
import rs.lib.mp.astro.SunMoonPosition
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.ColorGradient
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.display.Point
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import kotlin.math.max
import kotlin.math.min

/**
 * The sky of a landscape, computed from its context: where the sun and moon stand on the sky
 * (from the context's astro state, i.e. time and place), the sky, air and light gradients from the
 * sun's elevation, and cloud cover, sun glare and fog from the weather.
 *
 * Geometry is set by the owner (setSize, setPixelScale, setOffset...) in model units; points and
 * gradients are in pixels (model units × [scale]). With [isAutoUpdate] each geometry setter
 * recomputes at once, else the owner calls [apply]. Context changes are always followed.
 * Every change is announced through [onChange] as a [DeltaEvent] carrying a [SkyDelta].
 */
class SkyModel(@JvmField val context: LandscapeContext) {
    @JvmField
    val onChange = EventDispatcher<DeltaEvent>()

    /**
     * While this is false, geometry setters only store their value. The owner can batch several
     * setters and then call apply() once, which recomputes and sends a single delta marking
     * everything changed.
     */
    var isAutoUpdate = true

    val landscapeContext: LandscapeContext
        get() = context

    var width = 0f
        private set
    var height = 0f
        private set
    /**
     * Every pixel value here is a model value times this. Changing it moves every point and
     * rebuilds the gradients, whose stops are in pixels.
     */
    var pixelScale = 1f
        set(value) {
            field = value
            geometryChanged()
        }
    /**
     * NaN means no land mask, and the bottom level then falls back to the horizon.
     */
    var landMaskLevel = Float.NaN
        set(value) {
            field = value
            geometryChanged()
        }
    var minSide = 0f
        set(value) {
            field = value
            geometryChanged()
        }
    var offsetX = 0
        private set
    var offsetY = 0
        private set

    /** Model units to pixels. */
    val scale: Float
        get() = pixelScale

    /** Sky colour from the top (0) down to the horizon, in pixels. */
    val gradient = ColorGradient()

    /** Colour and thickness of the air (haze) from the top down to the horizon. */
    val airGradient = ColorGradient()

    /** Daylight over the height: colour of the light and its strength as alpha 0..1. */
    val light = ColorGradient()

    var lightIntensity = 1f
        private set
    /**
     * Never below 0.15, so clouds stay faintly visible at night.
     */
    var cloudsVisibility = 1f
        private set
    var cloudiness = 0f
        private set
    var cloudForeground = 0xffffff
        private set
    var cloudBackground = 0xc0c8d0
        private set
    /** Fog density 0 (none) .. 1: the least lightness fogged cloud keeps. */
    var fog = 0f
        private set
    /** Direct sunlight 0 (none: night or overcast) .. 1 (clear day). */
    var sunlight = 1f
        private set
    /**
     * The raw fog strength by weather (0, 0.35 or 0.7), unlike fog, which is dimmed at night.
     * hidesStars() reads this one, so mist already hides the stars.
     */
    private var fogDensity = 0f
    var sunColor = 0xffffff
        private set
    var sunAlpha = 1f
        private set
    var sunShineFactor = 1f
        private set
    /**
     * In model units, like moonRadius; both are multiplied by scale wherever pixels are needed.
     */
    var sunRadius = SUN_RADIUS
        private set
    var moonRadius = MOON_RADIUS
        private set

    /** Opacity of the sky, 1 unless the screen fades it (as while it shows a message). */
    var alpha = 1f
        private set

    /** Fades [alpha]; every step is announced as a sky change. */
    private val alphaAnimator = rs.lib.mp.animator.FloatTween({ alpha }, { value ->
        alpha = value
        // Each step builds a new delta with only skyChanged set, so listeners redo colours but not
        // shiner positions.
        val delta = SkyDelta()
        delta.skyChanged = true
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    })

    fun getAlphaAnimator(): rs.lib.mp.animator.FloatTween = alphaAnimator

    private var disposed = false

    /**
     * Runs update() before building the delta, so listeners that read the model in their handler
     * see the new values.
     */
    private val onContextChange = EventListener<DeltaEvent> { e ->
        val delta = e!!.delta as ContextDelta?
        update()
        val sd = SkyDelta()
        sd.contextDelta = delta
        // A null context delta counts as a change of everything, so both skyChanged and astro
        // become true.
        sd.skyChanged = delta == null || delta.skyChanged
        // Otherwise astro is set only for a whole, time or location change, the inputs of the sun
        // and moon positions.
        sd.astro = delta == null || delta.all || delta.time || delta.location
        dispatch(sd)
    }

    /**
     * Kotlin runs property initializers and init blocks in the order written. The listener and the
     * three gradients are declared above, so they already exist when this registers the listener
     * and runs the first update().
     */
    init {
        context.onChange.add(onContextChange)
        update()
    }

    fun getSkyGradient(): ColorGradient = gradient

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        geometryChanged()
    }

    fun setOffset(x: Int, y: Int) {
        offsetX = x
        offsetY = y
        geometryChanged()
    }

    /** The horizon is the bottom of the sky, in model units. */
    fun getHorizonLevel(): Float = height

    /** Where the sky ends at the bottom: the land mask when it is lower than the horizon. */
    fun getBottomLevel(): Float = if (landMaskLevel.isNaN()) height else max(height, landMaskLevel)

    /**
     * Read from the context's astro state on every call, while sunAlpha and the colours only
     * change in update().
     */
    fun getSunElevation(): Float = context.getAstro().sun.position.elevation.toFloat()

    fun getMoonElevation(): Float = context.getAstro().moon.position.elevation.toFloat()

    /** The sun shows while its disc is above the horizon and the clouds let it through. */
    fun isSunVisible(): Boolean = getSunElevation() > -SUN_DISC_DEGREES && sunAlpha > 0f

    /**
     * The moon uses the sun's disc threshold and hides only under full cloud (cloudiness 1).
     */
    fun isMoonVisible(): Boolean = getMoonElevation() > -SUN_DISC_DEGREES && cloudiness < 1f

    /** Stars hide behind heavy cloud or fog. */
    fun hidesStars(): Boolean = cloudiness >= 0.75f || fogDensity > 0.3f

    /**
     * Both shiner-point getters write into out and return it, so a caller can reuse one Point.
     */
    fun getSunPoint(out: Point): Point = shinerPoint(context.getAstro().sun.position, out)

    fun getMoonPoint(out: Point): Point = shinerPoint(context.getAstro().moon.position, out)

    /** The sun point, or null when it lies outside the sky (off the sides or under the bottom). */
    fun getSunPointInsideStage(out: Point): Point? {
        // out is filled even when null is returned.
        val p = getSunPoint(out)
        val r = sunRadius * scale
        val w = width * scale
        val bottom = getBottomLevel() * scale
        // The point may overhang each side and the bottom by one sun radius in pixels and still
        // count as inside; a zero or negative width always gives null. Example: width 100, scale 2
        // and radius 30 give r = 60, and x from −60 to 260 is kept.
        if (w <= 0f || p.x < -r || p.x > w + r || p.y > bottom + r) return null
        return p
    }

    /**
     * Uses the sun radius for both shiners, in pixels.
     */
    fun getShinerDiameter(): Float = 2 * sunRadius * scale

    /** The sky colour half way down, as ARGB with the given alpha byte. */
    fun getColor(alpha: Int): Int {
        // The gradient stops are in pixels, so the middle is height × scale / 2.
        val c = gradient.getColorAt(height * scale / 2, AlphaColor())
        // The alpha argument should be 0..255. The mask drops the gradient colour's own alpha
        // before the argument is shifted into the top byte.
        return (alpha shl 24) or (c.color and 0xffffff)
    }

    /** Recomputes after geometry setters when auto update is off. */
    fun apply() {
        // Recomputes whatever isAutoUpdate is, then marks all, skyChanged and astro, since
        // geometry moves every point.
        update()
        val sd = SkyDelta()
        sd.all = true
        sd.skyChanged = true
        sd.astro = true
        dispatch(sd)
    }

    fun dispose() {
        // A second call does nothing. Removing the context listener stops the context from calling
        // update() on a disposed model.
        if (disposed) return
        disposed = true
        context.onChange.remove(onContextChange)
        // Also drops this model's own listeners, so an alpha fade still running reaches no one.
        onChange.removeAll()
    }

    fun isDisposed(): Boolean = disposed

    private fun geometryChanged() {
        // The geometry setters end here. With auto update off, nothing is recomputed or announced
        // until apply() is called.
        if (isAutoUpdate) apply()
    }

    private fun dispatch(delta: SkyDelta) {
        if (disposed) return
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    /**
     * The view faces the equator and shows the whole circle of bearings over its width: south in
     * the middle for the northern hemisphere (north in the middle for the southern one); the
     * height holds elevations from the horizon up to [TOP_ELEVATION].
     */
    private fun shinerPoint(position: SunMoonPosition, out: Point): Point {
        var bearing = position.azimuth
        // South of the equator the bearing is turned half a circle, so azimuth 0 lands in the
        // middle: (0 + 180) % 360 = 180.
        if (context.getAstro().latitude < 0) bearing = (bearing + 180.0) % 360.0
        val w = width * scale
        val horizon = height * scale
        // Example: width 100, scale 2 and azimuth 180 give x = 200 × 180 / 360 = 100, the middle
        // of the sky.
        out.x = (w * bearing / 360.0).toFloat()
        // Elevation 0 lands on the horizon and TOP_ELEVATION on the top edge. With height 100 and
        // scale 2, elevation 30 gives y = 200 × (1 − 30 / 60) = 100; above 60° y would go
        // negative.
        out.y = horizon * (1f - position.elevation.toFloat() / TOP_ELEVATION)
        val r = sunRadius * scale
        // The clamp keeps the whole disc below the top edge: the centre never rises above one
        // radius in pixels.
        if (out.y < r) out.y = r
        return out
    }

    /**
     * Derives every sky field from the weather, the sun elevation, the thunder light and the
     * current pixel height. It reads no result of an earlier update, so running it twice gives the
     * same result.
     */
    private fun update() {
        val weather = context.getWeather()
        val sky = weather.sky
        cloudiness = sky.getCloudiness()
        val elevation = getSunElevation()
        // Example: elevation −3 gives daylight (−3 + 12) / 18 = 0.5.
        val day = daylight(elevation)
        val clearFactor = 1f - cloudiness
        // Cloud at most halves the light: cloudiness 1 leaves day × 0.5.
        lightIntensity = day * (1f - 0.5f * cloudiness)
        cloudsVisibility = max(day, 0.15f)
        sunShineFactor = clearFactor
        // With cloudiness 0.4 the clear factor is 0.6, and sunAlpha is min(1, 0.75) = 0.75; any
        // clear factor of 0.8 or more shows the disc fully. Once the whole disc is below the
        // horizon it hides regardless of cloud.
        sunAlpha = if (elevation <= -SUN_DISC_DEGREES) 0f else min(1f, clearFactor * 1.25f)
        sunColor = sunColorAt(elevation)
        sunlight = day * clearFactor

        // Cloud blends the clear colours toward grey by its own amount: cloudiness 0 keeps the
        // clear sky and 1 gives pure grey. The zenith uses grey level 0.55 and the horizon 0.8.
        var zenith = ColorUtil.interpolate(skyColor(elevation, true), grey(day, 0.55f), cloudiness)
        var horizonColor = ColorUtil.interpolate(skyColor(elevation, false), grey(day, 0.8f), cloudiness)
        // lightning flashes light the sky up
        val flash = context.getThunderLightLevel()
        // A flash of level 0.5 moves both colours 30% toward FLASH_COLOR and lifts lightIntensity
        // to at least 0.5.
        if (flash > 0f) {
            zenith = ColorUtil.interpolate(zenith, FLASH_COLOR, 0.6f * flash)
            horizonColor = ColorUtil.interpolate(horizonColor, FLASH_COLOR, 0.6f * flash)
            lightIntensity = max(lightIntensity, flash)
        }
        // At least 1 pixel, so before setSize (height 0) the stops still lie in order at 0, 0.6
        // and 1 instead of all at 0.
        val h = max(height * scale, 1f)
        gradient.clear()
        gradient.add(0f, zenith, 1f)
        // The middle stop sits at 60% of the height with the half-way colour, so the upper part
        // stays close to the zenith colour.
        gradient.add(h * 0.6f, ColorUtil.interpolate(zenith, horizonColor, 0.5f), 1f)
        gradient.add(h, horizonColor, 1f)

        val fogId = sky.fog.getValue()
        // Only the weather fog values fog and mist add haze; any other value gives 0.
        val fogAlpha = when (fogId) {
            "fog" -> 0.7f
            "mist" -> 0.35f
            else -> 0f
        }
        val airColor = context.air.color
        airGradient.clear()
        airGradient.add(0f, airColor, 0f)
        airGradient.add(h * 0.7f, airColor, 0.1f + fogAlpha * 0.5f)
        // With fog (0.7), the haze alpha reaches 0.1 + 0.35 = 0.45 at 70% of the height and 0.3 +
        // 0.49 = 0.79 at the horizon. With no fog it stays 0.1 and 0.3.
        airGradient.add(h, airColor, 0.3f + fogAlpha * 0.7f)
        fogDensity = fogAlpha
        // At night fog shows at a fifth of its strength: fog 0.7 gives 0.14 with day 0 and 0.7
        // with day 1.
        fog = fogAlpha * (0.2f + 0.8f * day)

        light.clear()
        val lightColor = context.light.getColor()
        // The same colour and strength at the top and bottom make the light even over the height;
        // only its alpha follows daylight.
        light.add(0f, lightColor, day)
        light.add(h, lightColor, day)

        // Clouds take up to 30% of the sun colour under a clear sky and none when overcast. They
        // are then scaled by light between 25% and 100%, and the mask keeps only the RGB bits.
        cloudForeground = ColorUtil.scaleChannels(ColorUtil.interpolate(0xffffff, sunColor, 0.3f * (1 - cloudiness)), 0.25f + 0.75f * lightIntensity) and 0xffffff
        // The background is a fixed colour scaled by light between 20% and 100%.
        cloudBackground = ColorUtil.scaleChannels(0xb4bcc6, 0.2f + 0.8f * lightIntensity) and 0xffffff
    }

    companion object {
        /**
         * Model units; sunRadius and moonRadius start from these.
         */
        const val SUN_RADIUS = 30f
        private const val FLASH_COLOR = 0xe8ecff
        const val MOON_RADIUS = 22f
        /** Apparent radius of the sun's disc in degrees. */
        const val SUN_DISC_DEGREES = 0.27f
        /**
         * The elevation in degrees drawn at the top edge of the sky; shinerPoint() divides by it.
         */
        const val TOP_ELEVATION = 60f

        /**
         * Sky-gradient alpha to a brightness for ColorUtil.applyBrightness2: an opaque sky keeps
         * its colour (0), a transparent one goes black (-1).
         */
        @JvmStatic
        fun alphaToBrightness(alpha: Float): Float = alpha - 1f

        /** Daylight 0..1 by sun elevation: none below astronomical dusk, full from 6° up. */
        @JvmStatic
        fun daylight(elevation: Float): Float = when {
            // Example: 6° or more gives 1, −12° or less gives 0, and 0° gives 12 / 18 ≈ 0.67;
            // between these ends the ramp is linear.
            elevation >= 6f -> 1f
            elevation <= -12f -> 0f
            else -> (elevation + 12f) / 18f
        }

        /**
         * At or below the horizon one colour holds, and from 20° up the other. Between them the
         * colours mix by elevation / 20, so 10° gives the half-way mix.
         */
        private fun sunColorAt(elevation: Float): Int = when {
            elevation >= 20f -> 0xfffbf0
            elevation <= 0f -> 0xff8a3c
            else -> ColorUtil.interpolate(0xff8a3c, 0xfffbf0, elevation / 20f)
        }

        private fun grey(day: Float, level: Float): Int {
            // Example: level 0.55 in full day gives 255 × 0.55 × 1 ≈ 140 in each channel. At night
            // it gives 255 × 0.55 × 0.08 ≈ 11, so overcast nights keep a faint grey.
            val v = (255 * level * (0.08f + 0.92f * day)).toInt()
            // Puts the same value in red, green and blue.
            return (v shl 16) or (v shl 8) or v
        }

        /** Clear-sky colour at the zenith or the horizon for a sun elevation. */
        private fun skyColor(elevation: Float, zenith: Boolean): Int {
            // Elevation keys in degrees, in ascending order; each colour array needs one colour
            // per key.
            val keys = floatArrayOf(-18f, -12f, -6f, 0f, 8f, 20f)
            val zenithColors = intArrayOf(0x02040a, 0x071126, 0x1c2f5c, 0x35588f, 0x3f78c0, 0x2f6fc8)
            val horizonColors = intArrayOf(0x050914, 0x101c36, 0x59506e, 0xe08a5a, 0xe8c9a0, 0xa8cdef)
            val colors = if (zenith) zenithColors else horizonColors
            // Below the first key and above the last, the end colours hold. Between two keys the
            // colours mix by t: −3° lies half way from −6° to 0°, so t = 0.5.
            if (elevation <= keys[0]) return colors[0]
            for (i in 1 until keys.size) {
                if (elevation <= keys[i]) {
                    val t = (elevation - keys[i - 1]) / (keys[i] - keys[i - 1])
                    return ColorUtil.interpolate(colors[i - 1], colors[i], t)
                }
            }
            return colors[colors.size - 1]
        }
    }
}
