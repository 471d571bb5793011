package yo.lib.gl.stage

import android.content.Context
import app.sound.SoundManager
import app.weather.thunder.LandscapeContext
import rs.lib.mp.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.sound.SoundController
import yo.host.HostApp
import yo.host.LandscapeTimeAndPlace

/**
 * The app's GL view: the stage drawn by its renderer holds the landscape host (the empty sky
 * landscape until a landscape is opened) and the GL UI. The main fragment puts it in its layout
 * and passes its lifecycle on.
 */
class AppGlSurfaceView(context: Context) : YoGLSurfaceView(context) {

    /** Holds the landscape on the stage; made when the GL surface is first created. */
    var landscapeHost: LandscapeHost? = null
        private set

    /** Plays the landscape's sounds (thunder, rain) from the assets' "sounds" folder. */
    private var soundManager: SoundManager? = null

    /** Keeps the landscape at the selected location and the present time, once the host model is loaded. */
    private var timeAndPlace: LandscapeTimeAndPlace? = null

    private val onStageResize = EventListener<Any?> {
        val stage = renderer.stage ?: return@EventListener
        landscapeHost?.setSize(stage.width, stage.height)
    }

    override fun doGlSurfaceCreated() {
        val stage = renderer.getStage()
        Log2.info("AppGlSurfaceView: GL surface created, gl=${renderer.glVersionCode}")
        if (landscapeHost != null) return
        val context = LandscapeContext(renderer, stage)
        context.soundManager = SoundManager(SoundController(SOUNDS_PATH)).also { soundManager = it }
        val host = LandscapeHost(context)
        stage.addChildAt(host, 0)
        stage.onResize.add(onStageResize)
        landscapeHost = host
        val app = HostApp.geti()
        app.requestLoad {
            if (landscapeHost !== host || timeAndPlace != null) return@requestLoad
            timeAndPlace = LandscapeTimeAndPlace(host.context, app.model.landscapeModel).also { it.start() }
        }
    }

    override fun doDispose() {
        renderer.stage?.onResize?.remove(onStageResize)
        timeAndPlace?.dispose()
        timeAndPlace = null
        soundManager?.dispose()
        soundManager = null
        landscapeHost = null
    }

    companion object {
        const val SOUNDS_PATH = "sounds"
    }
}
