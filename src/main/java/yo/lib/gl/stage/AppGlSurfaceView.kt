package yo.lib.gl.stage

import android.content.Context
import rs.lib.mp.Log2

/**
 * The app's GL view: the stage drawn by its renderer holds the landscape and the GL UI. The main
 * fragment puts it in its layout and passes its lifecycle on.
 */
class AppGlSurfaceView(context: Context) : YoGLSurfaceView(context) {

    /** The stage of the renderer, once the GL surface exists. */
    fun getStageOrNull() = renderer.stage

    override fun doGlSurfaceCreated() {
        val stage = renderer.getStage()
        Log2.info("AppGlSurfaceView: GL surface created, stage ${stage.width}x${stage.height}, gl=${renderer.glVersionCode}")
    }
}
