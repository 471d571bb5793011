package yo.lib.gl.stage

import android.content.Context
import app.sound.SoundManager
import app.weather.thunder.LandscapeContext
import rs.lib.mp.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.sound.SoundController
import yo.host.HostApp
import yo.host.LandscapeTimeAndPlace
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.model.location.LocationInfos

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

    /** The landscape id shown (or being opened) for the selected location; the host starts on the sky. */
    private var openedLandscapeId: String? = SkyLandscape.ID
    private var openTask: OpenLandscapeTask? = null

    private val onLocationChange = EventListener<Event> { openSelectedLandscape() }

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
            app.model.landscapeModel.onChange.add(onLocationChange)
            LocationInfos.getOnChange().add(onLocationChange)
            app.landscapeHost2.randomController.changed.add(onLocationChange)
            openSelectedLandscape()
        }
    }

    /**
     * Opens the landscape of the selected location (its own, else the server's choice, "#random"
     * resolved to today's random landscape, again when the random landscape switches) on the GL
     * thread, unless it is the one already shown.
     */
    private fun openSelectedLandscape() {
        val host = landscapeHost ?: return
        val app = HostApp.geti()
        val locationId = app.model.landscapeModel.getSelectedId()
        val id: String = app.landscapes.resolveId(app.landscapeHost.getLandscapeIdForLocation(locationId)) ?: return
        threadController.post {
            if (landscapeHost !== host || id == openedLandscapeId) return@post
            openedLandscapeId = id
            openTask?.cancel()
            openTask = null
            if (id == SkyLandscape.ID) {
                host.closeLandscape()
                return@post
            }
            openTask = OpenLandscapeTask(host, id).also { it.start() }
        }
    }

    override fun doDispose() {
        if (timeAndPlace != null) {
            HostApp.geti().model.landscapeModel.onChange.remove(onLocationChange)
            LocationInfos.getOnChange().remove(onLocationChange)
            HostApp.geti().landscapeHost2.randomController.changed.remove(onLocationChange)
        }
        openTask?.cancel()
        openTask = null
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
