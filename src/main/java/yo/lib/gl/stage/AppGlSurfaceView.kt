/*
 * Builds the landscape stage once and keeps it on the selected location's landscape.
 * OpenLandscapeHost makes a LandscapeContext with a sound manager, a LandscapeController whose
 * host starts on the sky landscape, and the egg hunt. Once the host app's model is loaded, it adds
 * the time-and-place keeper and the listeners that call openSelectedLandscape. That method
 * resolves the landscape id on the calling thread, then switches landscapes on the view's GL
 * thread through OpenLandscapeTask, cancelling any open that hasn't finished. OnPause and onResume
 * pause the landscape and the tilt sensor; doDispose takes all of it down.
 */
package yo.lib.gl.stage

import android.content.Context
import app.landscape.LandscapeController
import app.sound.SoundManager
import app.weather.thunder.LandscapeContext
import rs.lib.mp.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.sound.SoundController
import rs.lib.mp.thread.ThreadController
import yo.host.HostApp
import yo.host.Landscapes
import yo.host.LandscapeTimeAndPlace
import yo.host.parallax.ParallaxMonitor
import yo.lib.gl.effects.eggHunt.EggHunt
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.model.location.LocationInfos

/**
 * The app's GL view: the stage drawn by its renderer holds the landscape host (the empty sky
 * landscape until a landscape is opened) and the GL UI. The main fragment puts it in its layout
 * and passes its lifecycle on.
 */
class AppGlSurfaceView(context: Context) : YoGLSurfaceView(context) {

    /** Holds the landscape on the stage; made when the GL surface is first created, kept while the stage and its screen are disposed. */
    var landscapeHost: LandscapeHost? = null
        private set

    /** Owns the landscape host once the UI atlas is loaded. */
    var landscapeController: LandscapeController? = null
        private set

    /** The Easter egg hunt in the shown landscape. */
    private var eggHunt: EggHunt? = null

    /** The device tilt that moves a photo landscape's parallax layers, while the settings allow parallax. */
    private val parallaxMonitor = ParallaxMonitor()
    private var parallaxOn = false

    /** Plays the landscape's sounds (thunder, rain) from the assets' "sounds" folder. */
    private var soundManager: SoundManager? = null

    /** Keeps the landscape at the selected location and the present time, once the host model is loaded. */
    private var timeAndPlace: LandscapeTimeAndPlace? = null

    /** The landscape id shown (or being opened) for the selected location; the host starts on the sky. */
    private var openedLandscapeId: String? = SkyLandscape.ID
    private var openTask: OpenLandscapeTask? = null

    /** Today's random landscape as this screen last showed it (seen then), on the main thread. */
    private var seenRandomId: String? = null

    /** The host this screen belongs to: the location infos outlive a host (under tests, one per Application). */
    private val app = HostApp.geti()

    /** The id of a premium landscape asked for while the app isn't unlocked, on the main thread. */
    val onPremiumLandscape = EventDispatcher<String>()

    /**
     * Every change to the model, the location infos or the random landscape re-resolves the
     * landscape, and openSelectedLandscape drops the changes that leave the id the same.
     */
    private val onLocationChange = EventListener<Event> { openSelectedLandscape() }

    /**
     * The host follows the stage size, and nothing happens while the renderer has no stage.
     */
    private val onStageResize = EventListener<Any?> {
        val stage = renderer.stage ?: return@EventListener
        landscapeHost?.setSize(stage.width, stage.height)
    }

    override fun doGlSurfaceCreated() {
        Log2.info("AppGlSurfaceView: GL surface created, gl=${renderer.glVersionCode}")
    }

    /**
     * Puts the landscape host on the stage under the GL UI through the main screen's
     * [LandscapeController] (the user's magic and parallax settings in force, tilt parallax,
     * host events such as the alarm list passed on). Called once the UI atlas is loaded, since the
     * controller makes the UI theme from it.
     */
    fun openLandscapeHost() {
        // A second call is ignored, so the host, the controller and the egg hunt are made only
        // once.
        if (landscapeHost != null) return
        val stage = renderer.getStage()
        val context = LandscapeContext(renderer, stage)
        // The sound manager is also kept in a field so that doDispose can dispose it.
        context.soundManager = SoundManager(SoundController(SOUNDS_PATH)).also { soundManager = it }
        val controller = object : LandscapeController(context) {
            // the main screen has nothing of its own to redo on a switch
            override fun onLandscapeChanged() {}

            // the tilt sensor runs only while parallax is on
            override fun onSettingsApplied() {
                val on = host.getContext().isParallaxEnabled()
                ThreadController.main().post {
                    // after dispose the sensor stays off
                    if (landscapeController == null) return@post
                    parallaxOn = on
                    if (on) parallaxMonitor.start() else parallaxMonitor.stop()
                }
            }
        }
        controller.setHostSettings(parallaxMonitor)
        val sky = SkyLandscape()
        sky.init(context)
        controller.attach(sky)
        landscapeController = controller
        val host = controller.host
        // Index 0 keeps the host beneath the stage's other children.
        stage.addChildAt(host, 0)
        stage.onResize.add(onStageResize)
        host.setSize(stage.width, stage.height)
        landscapeHost = host
        // at Easter the shown landscape hides eggs
        eggHunt = EggHunt(host).also { it.start() }
        app.requestLoad {
            // The load callback may arrive after dispose (controller null) or more than once. The
            // timeAndPlace check keeps the listeners from being added twice.
            if (landscapeController == null || timeAndPlace != null) return@requestLoad
            timeAndPlace = LandscapeTimeAndPlace(host.context, app.model.landscapeModel).also { it.start() }
            app.model.landscapeModel.onChange.add(onLocationChange)
            LocationInfos.getOnChange().add(onLocationChange)
            app.landscapeHost2.randomController.changed.add(onLocationChange)
            openSelectedLandscape()
        }
    }

    /** The landscape stops playing and the tilt sensor is let go while the view is paused. */
    override fun onPause() {
        // The sensor stops at once on the calling thread, while the landscape's pause is posted to
        // the GL thread.
        landscapeController?.let { controller ->
            parallaxMonitor.stop()
            threadController.post { controller.requestPause() }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        landscapeController?.let { controller ->
            if (parallaxOn) parallaxMonitor.start()
            threadController.post { controller.releasePause() }
        }
    }

    /**
     * Opens the landscape of the selected location (its own, else the server's choice, "#random"
     * resolved to today's random landscape, which is seen once it comes on screen: its switch time
     * and the next one's download go from there; again when the random landscape switches) on the
     * GL thread, unless it is the one already shown.
     */
    private fun openSelectedLandscape() {
        val host = landscapeHost ?: return
        // Calls that arrive once HostApp.geti() returns a different instance than the one this
        // view was made under are ignored.
        if (HostApp.geti() !== app) return
        val locationId = app.model.landscapeModel.getSelectedId()
        val selectedId = app.landscapeHost.getLandscapeIdForLocation(locationId)
        val resolvedId = app.landscapes.resolveId(selectedId)
        // A random selection is marked seen only when its resolved id differs from the one last
        // seen here, so repeated calls on the same random landscape don't see it again. Any other
        // selection uses the resolved id as it is.
        val id: String = if (selectedId == Landscapes.RANDOM_ID && resolvedId != seenRandomId) {
            app.landscapeHost2.randomController.seeCurrent().also { seenRandomId = it }
        } else resolvedId
        threadController.post {
            // This is checked on the GL thread: after dispose nothing opens, and the id already
            // shown or being opened isn't opened again.
            if (landscapeController == null || id == openedLandscapeId) return@post
            // The id is recorded before the open finishes, so a repeat request during a slow open
            // is dropped.
            openedLandscapeId = id
            openTask?.cancel()
            openTask = null
            // Choosing the sky closes the current landscape instead of starting a task.
            if (id == SkyLandscape.ID) {
                host.closeLandscape()
                return@post
            }
            openTask = OpenLandscapeTask(host, id).also { task ->
                task.setOnFinishCallbackFun { onOpenFinish(id) }
                task.start()
            }
        }
    }

    /**
     * A premium landscape opened (on its trial) or refused (locked) while the app isn't unlocked:
     * [onPremiumLandscape] tells it on the main thread, so the full version can be offered.
     */
    private fun onOpenFinish(id: String) {
        val info = LandscapeInfoCollection.get(id) ?: return
        val state = HostApp.geti().model.serverState
        // Nothing is reported for a free landscape, or when the server state is ready and
        // unlocked. A premium landscape opened before the state is ready is reported.
        if (!info.isPremium() || state.isReady && state.isUnlocked()) return
        ThreadController.main().post { onPremiumLandscape.dispatch(id) }
    }

    override fun doDispose() {
        // The listeners were added only when timeAndPlace was made, so they are removed only in
        // that case.
        if (timeAndPlace != null) {
            app.model.landscapeModel.onChange.remove(onLocationChange)
            LocationInfos.getOnChange().remove(onLocationChange)
            app.landscapeHost2.randomController.changed.remove(onLocationChange)
        }
        openTask?.cancel()
        openTask = null
        eggHunt?.dispose()
        eggHunt = null
        parallaxMonitor.stop()
        landscapeController?.detach()
        // Once this is null, the posted parallax callback and the model-load callback do nothing.
        landscapeController = null
        renderer.stage?.onResize?.remove(onStageResize)
        timeAndPlace?.dispose()
        timeAndPlace = null
        soundManager?.dispose()
        soundManager = null
    }

    companion object {
        const val SOUNDS_PATH = "sounds"
    }
}
