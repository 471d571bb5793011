/*
 * Reads the host from the GL view on every call instead of keeping it. It throws
 * IllegalStateException when the view has no host yet.
 */
package yo.app.landscape

import app.weather.thunder.LandscapeContext
import yo.lib.gl.stage.AppGlSurfaceView
import yo.lib.gl.stage.LandscapeHost

/**
 * The landscape part of the main screen's GL stage: the landscape host of the GL view, and its
 * context. Both exist once the GL surface is created.
 */
class LandscapeStageController(private val glView: AppGlSurfaceView) {
    fun getLandscapeHost(): LandscapeHost = checkNotNull(glView.landscapeHost) { "GL surface not created" }

    fun getLandscapeContext(): LandscapeContext = getLandscapeHost().getContext()
}
