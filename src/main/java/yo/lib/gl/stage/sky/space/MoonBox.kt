/*
 * Keeps a moon sprite in a sky box and redraws it lazily. Visibility and sky model changes only
 * mark the box invalid; doValidate then reads the model and the astro state to place, scale, shade
 * and fade the moon. The moon is added as a child the first time the content becomes visible.
 */
package yo.lib.gl.stage.sky.space

import rs.lib.mp.display.Point
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyBox
import yo.lib.mp.gl.landscape.sky.model.SkyDelta

/**
 * The moon over the classic sky: placed at the sky model's moon point, sized by the moon radius,
 * its shadow by the lit part of the disc (waxing lit on the right, waning on the left), dimmed
 * by daylight and cloud.
 */
class MoonBox(sky: ClassicSky) : SkyBox(sky) {
    val moon = Moon(sky.atlas)
    /**
     * Reused buffer for the moon point, so validation allocates no point.
     */
    private val tempPoint = Point()

    init {
        name = "MoonBox"
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        if (moon.parent == null) addChild(moon)
        invalidate()
    }

    override fun doSkyChange(e: DeltaEvent) {
        val delta = e.delta as SkyDelta
        // Only whole, astronomical, sky or context changes invalidate; other deltas leave the moon
        // as drawn.
        if (delta.all || delta.astro || delta.skyChanged || delta.contextDelta != null) invalidate()
    }

    override fun doValidate() {
        val model = skyModel
        val visible = model.isMoonVisible()
        moon.isVisible = visible
        if (!visible) return
        val p = model.getMoonPoint(tempPoint)
        moon.x = p.x
        moon.y = p.y
        // The scale maps the art's half width onto the model radius: a 100 px wide body and a
        // radius of 25 give 0.5.
        val scale = model.moonRadius / (moon.body.width / 2)
        moon.scaleX = scale
        moon.scaleY = scale
        val state = landscapeContext.getAstro().moon
        moon.setPhase(state.illumination.toFloat())
        // The shadow frames darken the left side; a waning moon is lit on the other side.
        moon.setShadowRotation(if (state.phase > 0.5) Math.PI.toFloat() else 0f)
        // Bright day light washes the moon out; clouds hide it in part.
        moon.alpha = (1f - 0.7f * model.lightIntensity) * (1f - model.cloudiness)
    }
}
