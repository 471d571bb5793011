/*
 * Builds an ocean landscape whose view renders to a half-scale texture, with a WaterLayer under
 * the land part's other children and, when animals are enabled, an OceanLife added to the land
 * part. doInit creates the view, the water layer and the ocean life; waterLayer is lateinit, so
 * attach, preload and dispose all expect doInit to have run first. doAttach sets up the projector,
 * and doAfterAttach sizes the water layer and picks its effects by API level and GL version. The
 * preload task loads the water layer and, on the main thread, the ocean sound. When the sound
 * loads, its controller follows the play state and the wind speed of the landscape context.
 */
package app.ocean.water

import android.os.Build
import app.weather.thunder.LandscapeContext
import app.sound.SoundManager as RsSoundManager
import yo.lib.gl.effects.water.real.OceanSoundController as LoopSoundController
import rs.lib.mp.Config
import rs.lib.mp.projection.Projector
import rs.lib.mp.math.MathUtil
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TimeoutTask
import yo.lib.gl.effects.water.real.OceanSoundController
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.gl.stage.landscape.Landscape
import rs.lib.mp.thread.ThreadController

class OceanLandscape : Landscape() {
    lateinit var waterLayer: WaterLayer
    private var oceanLife: OceanLife? = null
    private var soundController: LoopSoundController? = null

    /**
     * Does nothing until the sound load task has succeeded and stored soundController.
     */
    private fun updatePlayState() {
        soundController?.setPlay(isPlay)
    }

    private fun updateSoundVolume() {
        // The wind's sign is dropped, then 4..12 is mapped to 0.5..1 and scaled by 0.2; for
        // example, a wind of 8 maps to 0.75, giving a volume of 0.15.
        var wind = Math.abs(context.windSpeed)
        soundController?.setVolume(MathUtil.linearMap(wind, 4f, 12f, 0.5f, 1f) * 0.2f)
    }

    override fun doAfterAttach() {
        // Throws if the view has no screen texture object, because the water layer is given it
        // below.
        val surfaceTextureView =
            view.screenTextureObject ?: throw IllegalStateException("Required value was null.")
        val stage = checkNotNull(getLandPart()).getContainer()
        val layer = waterLayer
        layer.screenTextureObject = surfaceTextureView
        layer.setX(0f)
        layer.setY(0f)
        layer.setSize(getWidth().toFloat(), getHeight().toFloat())
        val renderer = getRenderer() as StageRenderer
        val ver = Build.VERSION.SDK_INT
        // All the heavier effects need API 24 or higher, and interactive water also needs
        // glVersionCode 3 or higher; below API 24 only local foam is on.
        val sdk24 = ver >= 24
        layer.showSSS = sdk24
        layer.showBeach = sdk24
        layer.showDeepWater = false
        layer.showLocalFoam = true
        layer.showGlobalFoam = sdk24
        layer.showFoamShadow = sdk24
        layer.showInteractiveWater = sdk24 and (renderer.glVersionCode >= 3)
        // Index 0 puts the water beneath everything else in the land part's container.
        stage.addChildAt(layer, 0)
    }

    override fun doAttach() {
        setProjector(Projector())
        val projector = getProjector()
        projector.setFov(25f)
        projector.setOriginY(-getHeight().toFloat())
        projector.setScreenHeight(getHeight())
    }

    override fun doContributePreloadTask(parent: CompositeTask) {
        val task = CompositeTask()
        task.setName("OceanLandscape.preloadTask")
        val context = context
        task.add(BuilderTask(ThreadController.main(), SoundTaskFactory(context, this)))
        task.add(WaterLayerLoadTask(waterLayer))
        // The sound load and the water layer load are grouped and wrapped in a 2000 ms TimeoutTask
        // before joining the parent.
        parent.add(TimeoutTask(2000L, task))
    }

    override fun doDispose() {
        waterLayer.dispose()
        oceanLife?.dispose()
        soundController?.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = OceanLandscapeView(this)
        view = landscapeView
        landscapeView.setLandParallaxRadiusVector(0f, 0f)
        landscapeView.setVectorScale(1f)
        // The landscape is drawn into a texture at half resolution.
        landscapeView.isRenderedToTexture = true
        landscapeView.renderedTextureScale = 0.5f
        val layer = WaterLayer(landscapeView)
        waterLayer = layer
        // oceanLife stays null when animals are disabled, so every use of it is a null-safe call.
        if (Config.animalsEnabled) {
            oceanLife = OceanLife(layer)
        }
        oceanLife?.let { checkNotNull(getLandPart()).add(it)  }
    }

    override fun doLandscapeContextChange() {
        updatePlayState()
        updateSoundVolume()
    }

    override fun doPlayChange(play: Boolean) {
        updatePlayState()
    }

    /**
     * Builds the sound load task that preloading runs on the main thread.
     */
    class SoundTaskFactory(private val context: LandscapeContext, private val landscape: OceanLandscape) : TaskBuilder {

        override fun build(): Task {
            val soundManager = (context.soundManager as RsSoundManager?)
            val task: OceanSoundController.LoadTask = OceanSoundController.LoadTask(context, soundManager)
            task.setOnFinishCallbackFun {
                // On failure neither controller field is set, so the landscape stays silent.
                if (task.isSuccess()) {
                    landscape.waterLayer.soundController = task.getSoundController()
                    // The landscape keeps it too, to play it and set its volume from the wind.
                    landscape.soundController = task.getSoundController()
                    // Applies the current wind volume as soon as the controller exists.
                    landscape.updateSoundVolume()
                }
            }
            return task
        }
    }
}
