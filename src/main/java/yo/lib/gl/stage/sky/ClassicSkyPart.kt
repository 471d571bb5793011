package yo.lib.gl.stage.sky

import rs.lib.mp.display.DisplayObject
import yo.lib.gl.stage.landscape.LandscapePart

/**
 * The sky layer of a landscape view: it owns the sky display object, sized to the viewport.
 */
open class ClassicSkyPart @JvmOverloads constructor(path: String? = "sky", anchor: String? = null) :
    LandscapePart(path, anchor) {

    private var sky: Sky? = null

    init {
        name = "sky"
    }

    /** The sky, made on first use (the part must be initialised: it needs the context). */
    fun getSkyView(): Sky {
        return sky ?: ClassicSky(context).also { sky = it }
    }

    override fun doCreateDob(): DisplayObject = getSkyView()

    override fun doLayout() {
        val sky = sky ?: return
        val w = landscape.viewportWidth
        val h = landscape.viewportHeight
        if (w <= 0 || h <= 0) return
        sky.setSize(w.toFloat(), h.toFloat())
    }

    override fun doDispose() {
        sky?.dispose()
        sky = null
    }
}
