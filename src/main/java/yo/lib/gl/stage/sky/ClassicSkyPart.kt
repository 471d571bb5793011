/*
 * Builds the sky view lazily when the landscape part asks for its display object. On attach it
 * slips a sun glow into the sky's parent just above the sky, so the glow draws over the sky but
 * under later children. Layout resizes the sky to the landscape viewport. Detach takes the glow
 * out of the tree but keeps it for the next attach, and dispose frees both.
 */
package yo.lib.gl.stage.sky

import rs.lib.mp.display.DisplayObject
import yo.lib.gl.stage.sky.space.SunGlowBox
import yo.lib.gl.stage.landscape.LandscapePart

/**
 * The sky layer of a landscape view: it owns the sky display object, sized to the viewport, and
 * the sun's glow just in front of it.
 */
open class ClassicSkyPart @JvmOverloads constructor(path: String? = "sky", anchor: String? = null) :
    LandscapePart(path, anchor) {

    private var sky: Sky? = null
    private var sunGlow: SunGlowBox? = null

    init {
        name = "sky"
    }

    /** The glow around the sun, in front of the sky while the part is attached. */
    fun getSunGlow(): SunGlowBox? = sunGlow

    /** The sky, made on first use (the part must be initialised: it needs the context). */
    fun getSkyView(): Sky {
        // Once made, the sky is reused, so doCreateDob and doLayout act on the same object.
        return sky ?: ClassicSky(context).also { sky = it }
    }

    override fun doCreateDob(): DisplayObject = getSkyView()

    override fun doAttach() {
        // Without a display object or a parent there is nowhere to put the glow, so attach adds
        // nothing.
        val skyDob = dob ?: return
        val container = skyDob.parent ?: return
        val glow = sunGlow ?: SunGlowBox(view).also { sunGlow = it }
        // The glow goes at the index just after the sky: with the sky at 3 it goes in at 4 and
        // pushes later children up one.
        container.addChildAt(glow, container.getChildIndex(skyDob) + 1)
    }

    override fun doDetach() {
        val glow = sunGlow ?: return
        glow.parent?.removeChild(glow)
    }

    override fun doLayout() {
        val sky = sky ?: return
        val w = landscape.viewportWidth
        val h = landscape.viewportHeight
        // A zero or negative viewport leaves the sky at its old size.
        if (w <= 0 || h <= 0) return
        sky.setSize(w.toFloat(), h.toFloat())
    }

    override fun doDispose() {
        sunGlow?.dispose()
        sunGlow = null
        sky?.dispose()
        sky = null
    }
}
