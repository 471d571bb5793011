/*
 * Draws a lightning sprite on the sky for each thunder bolt flash, keyed by the bolt's uin. When
 * content becomes visible the box subscribes to the thunder model's bolt events, and the first
 * bolt start loads the texture atlas lazily through preload(). A flash start adds a sprite only
 * once that load has finished without error, and a flash end removes it again. doLayout rescales
 * every live sprite to the box height, so a new sprite is sized on the next layout pass after
 * invalidate().
 */
package yo.lib.gl.stage.sky.lightening

import rs.lib.mp.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.display.Sprite
import rs.lib.mp.display.TextureAtlas
import rs.lib.mp.display.TextureAtlasLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.util.StringUtils
import yo.lib.gl.stage.sky.Sky
import yo.lib.gl.stage.sky.SkyBox
import app.weather.thunder.ThunderModel
import app.weather.thunder.bolt.BoltEvent as ThunderboltEvent

class LighteningBox(sky: Sky) : SkyBox(sky) {
    /**
     * Set only by onPreloadFinish after a load with no error, so isPreloaded() is false until then
     * and reading it earlier throws.
     */
    private lateinit var atlas: TextureAtlas
    /**
     * Created once by preload() and reused after that; a null value means loading has not started,
     * and every bolt listener checks it.
     */
    private var preloadTask: TextureAtlasLoadTask? = null
    private val boltToLightening = HashMap<String, Lightening>()
    /**
     * Frame counter for the next flash, which uses texture index+1 and wraps when it reaches
     * N_SAMPLES, so the textures cycle 2, 3, 4, 5, 6, 7 and then back to 2.
     */
    private var lightningFrameIndex = 1

    /**
     * Builds a sprite from texture n; the atlas must already be loaded.
     */
    fun createLightening(n: Int): Lightening {
        val atlas = this.atlas
        val texture = atlas.getTexture("lightening_" + StringUtils.formatNumber(n))
        val bm = Sprite(texture)
        return Lightening(bm)
    }

    override fun doContentVisible(value: Boolean) {
        val thunder: ThunderModel = skyModel.landscapeContext.thunderModel
        if (value) {
            thunder.boltStartEvent.add(this.onBoltStart)
            thunder.flashStartEvent.add(this.onBoltFlashStart)
            thunder.flashEndEvent.add(this.onBoltFlashEnd)
            thunder.boltFinishEvent.add(this.onBoltFinish)

            // Sprites still attached from before are detached, but their map entries stay until a
            // flash end for the same uin.
            for (j in boltToLightening.keys) {
                val item = this.boltToLightening[j] ?: throw IllegalStateException("Required value was null.")
                if (item.parent != null) {
                    this.removeChild(item)
                }
            }

        } else {
            thunder.boltStartEvent.remove(this.onBoltStart)
            thunder.flashStartEvent.remove(this.onBoltFlashStart)
            thunder.flashEndEvent.remove(this.onBoltFlashEnd)
            thunder.boltFinishEvent.remove(this.onBoltFinish)
        }
    }

    override fun doLayout() {
        for (j in boltToLightening.keys) {
            val lightening = this.boltToLightening[j] ?: throw IllegalStateException("Required value was null.")
            // Scale fits the sprite to 105% of the box height, e.g. height 1000 and texture height
            // 500 give 2.1; in about 40% of layouts up to 0.5 is then subtracted at random.
            var scale = (this.height + this.height * 0.05f) / lightening.body.height
            if (Math.random() < 0.4f) {
                scale -= (Math.random() / 2.0f).toFloat()
            }

            lightening.scaleX = scale
            lightening.scaleY = scale
            // The sprite is raised by a tenth of its unscaled texture height so its top sits above
            // the box.
            lightening.y = -lightening.body.height * 0.1f
        }
    }

    fun isPreloaded(): Boolean {
        return this::atlas.isInitialized
    }

    fun preload(): TextureAtlasLoadTask {
        var task = this.preloadTask
        if (task != null) {
            return task
        } else {
            val renderer = checkNotNull(this.sky.stage).renderer as StageRenderer
            task = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
            this.preloadTask = task
            task.onFinishCallback = this.onPreloadFinish
            task.start()
            return task
        }
    }

    companion object {
        private const val TEXTURE_PATH = "landscape/sky/lightening"

        private const val N_SAMPLES = 7
    }

    private val onBoltStart = object : EventListener<ThunderboltEvent> {
        override fun onEvent(e: ThunderboltEvent?) {
            // The first bolt starts the atlas load, so flashes that arrive while it is still
            // loading draw nothing.
            if (this@LighteningBox.preloadTask == null) {
                this@LighteningBox.preload()
            }
        }
    }

    private val onBoltFlashStart = object : EventListener<ThunderboltEvent> {
        override fun onEvent(e: ThunderboltEvent?) {

            if (this@LighteningBox.preloadTask == null) {
                return
            }
            val bolt = (e as ThunderboltEvent).thunderbolt
            val task = checkNotNull(this@LighteningBox.preloadTask)
            // Skips the flash while the atlas is loading or after the load failed.
            if (task.isRunning) {
                return
            }
            if (task.error != null) {
                return
            }
            val atlas = this@LighteningBox.atlas
            val texture = atlas.getTexture("lightening_" + StringUtils.formatNumber(this@LighteningBox.lightningFrameIndex + 1))
            val bm = Sprite(texture)

            this@LighteningBox.lightningFrameIndex = this@LighteningBox.lightningFrameIndex + 1
            if (this@LighteningBox.lightningFrameIndex == LighteningBox.N_SAMPLES) {
                this@LighteningBox.lightningFrameIndex = 1
            }
            val lightening = Lightening(bm)
            // A uin that is still in the map gets only a warning, and the new sprite replaces the
            // old one in the map.
            if (this@LighteningBox.boltToLightening[bolt.uin] != null) {
                Log2.warning("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            }

            this@LighteningBox.boltToLightening[bolt.uin] = lightening
            this@LighteningBox.addChild(lightening)
            // Maps bolt.x so that -1 is the left edge and 1 the right edge, then centres the
            // sprite there, e.g. width 800 and x 0 put the sprite's centre at 400.
            lightening.x = this@LighteningBox.width * ((bolt.x + 1).toFloat()) / 2.0f - bm.width / 2.0f
            this@LighteningBox.invalidate()
        }
    }

    private val onBoltFlashEnd = object : EventListener<ThunderboltEvent> {
        override fun onEvent(e: ThunderboltEvent?) {
            if (this@LighteningBox.preloadTask == null) {
                return
            }
            val bolt = (e as ThunderboltEvent).thunderbolt
            // A flash with no stored sprite, for example one skipped during loading, is ignored.
            val lightening = this@LighteningBox.boltToLightening[bolt.uin] ?: return
            if (lightening.parent != null) {
                this@LighteningBox.removeChild(lightening)
            } else {
                Log2.warning("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.uin)
            }

            this@LighteningBox.boltToLightening.remove(bolt.uin)
        }
    }

    private val onBoltFinish = object : EventListener<ThunderboltEvent> {
        override fun onEvent(e: ThunderboltEvent?) {
            if (this@LighteningBox.preloadTask == null) {
            }
        }
    }

    private val onPreloadFinish = object : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            val task = checkNotNull(this@LighteningBox.preloadTask)
            if (task.error == null) {
                this@LighteningBox.atlas = task.atlas
            } else {
                Log2.error("LighteningBox texture load error...\n" + task.error)
            }

        }
    }
}
