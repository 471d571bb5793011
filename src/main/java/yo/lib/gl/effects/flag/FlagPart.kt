/*
 * Shows the flag of the current location's country on a pole as a landscape part. The preload task
 * downloads the flag texture after a 500 ms delay, using "us" in debug or demo builds. doAttach
 * adds a pole and a waving flag when that task has no error. While attached, a location switch to
 * a different country starts a new download, cancelling the previous one. When the download
 * finishes, the old flag is replaced. Context weather or light changes refresh the wind speed and
 * a pastel tint combined with the distance color transform. When a numbered setting is enabled and
 * the context is visible, a rise controller is started; removeFlag disposes it.
 */
package yo.lib.gl.effects.flag

import app.weather.thunder.ContextDelta
import rs.lib.mp.Log2
import app.texture.Texture
import app.gfx.ColoredQuad as RectSprite
import rs.lib.mp.task.DelayedTask
import app.util.Strings
import rs.lib.gl.effect.Flag
import rs.lib.mp.Config
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.display.TextureLoadTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.util.AppdataTexture
import yo.lib.mp.model.location.LocationChange
import yo.lib.mp.model.location.LocationInfo

class FlagPart(path: String, distance: Float) : LandscapePart(path) {
    var flag: Flag? = null
        private set
    @JvmField
    var vectorTopY = 0f
    @JvmField
    var vectorHeight = 40f
    var vectorStockWidth = 2.5f
    var stockColor = 0xaaaaaa
    var pastelAlpha = 0.25f
    /**
     * A scratch transform reused by update to receive the context's color transform for this
     * distance.
     */
    private val ct = ColorUtils.createTransform()
    private val onLocationChange: EventListener<Event>
    private var flagTextureTask: TextureLoadTask? = null
    /**
     * Country of the flag being shown or loaded; it is compared on location switches to skip
     * reloading the same flag.
     */
    private var flagCountryCode: String? = null
    private var riseController: FlagRiseController? = null

    init {
        this.distance = distance

        onLocationChange = object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                if (((value as DeltaEvent).delta as LocationChange).switched) {
                    val countryCode = findCurrentCountryCode()
                    if (!Strings.areEqual(flagCountryCode, countryCode)) {
                        loadFlag(countryCode)
                    }
                }
            }
        }
    }

    private fun addFlag(texture: Texture) {
        val container = getContainer()
        val vectorScale = getVectorScale()

        val stock = RectSprite()
        // The pole spans from topY - bottomY up to 0; for example, vectorTopY 0, vectorY 100 and
        // scale 2 give y = -200 and a height of 200.
        stock.setY(topY.toFloat() - bottomY)
        stock.setSize(vectorStockWidth * vectorScale, bottomY.toFloat() - topY)
        stock.setColor(stockColor)
        container.addChild(stock)

        val flagHeight = (vectorHeight * vectorScale).toInt()
        // Width keeps the texture's aspect ratio; for example, a 256×192 texture at flagHeight 80
        // gives 256 × 80 / 192 = 106.67, truncated to 106.
        val flagWidth = ((texture.getWidth() * flagHeight).toFloat() / texture.getHeight()).toInt()
        val wind = this.context.windSpeed()
        val flag = Flag(texture)
        flag.setY(this.topY.toFloat() - this.bottomY)
        flag.setSize(flagWidth.toFloat(), flagHeight.toFloat())
        flag.setWindSpeed(wind)
        container.addChild(flag)
        this.flag = flag
        update()

        // The rise animation is only created when that setting is on and the context is visible;
        // removeFlag disposes it.
        if (context.model.getSettings().isEnabled(5)) {
            if (context.isVisible()) {
                val riseController = FlagRiseController(this)
                riseController.start()
                this.riseController = riseController
            }
        }
    }

    private fun createDownloadTask(cc: String, texture: AppdataTexture): TextureLoadTask {
        val task = checkNotNull(texture.loadTaskBuilder).create()
        task.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                // Reports the task start to the landscape's content loading.
                landscape.contentLoadTaskStart(task)
            }
        })
        task.onFinishSignal.once(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                // A failed download leaves whatever flag is already shown.
                if (!task.isSuccess()) return
                val flagTexture = task.texture as Texture
                // GL texture has to be created on the render thread
                getRenderer().post {
                    if (!flagTexture.isDisposed()) {
                        flagTexture.createGLTexture()
                    }
                }
                // Any current flag, along with its pole and rise controller, is removed before the
                // new one is recorded.
                if (flag != null) {
                    removeFlag()
                }
                flagCountryCode = cc
                // When the part is not attached, nothing is added; doAttach later builds the flag
                // from flagTextureTask's texture.
                if (!isAttached) {
                    return
                }
                addFlag(flagTexture)
            }
        })
        return task
    }

    private fun createFlagTexture(country: String): AppdataTexture {
        val path = "flag/256/" + country + ".png"
        val stage = checkNotNull(getStage())
        return AppdataTexture(stage, path, 4)
    }

    private fun findCurrentCountryCode(): String {
        // Throws if there is no current location, which makes both preload and location switches
        // depend on one.
        val location: LocationInfo = checkNotNull(context.getLocationManager().getCurrentLocation())
        return location.getCountryCode()
    }

    private fun loadFlag(country: String) {
        // Only the most recently started task is kept, and any earlier one is cancelled first.
        val flagTextureTask = this.flagTextureTask
        if (flagTextureTask != null) {
            flagTextureTask.cancel()
        }
        val texture = createFlagTexture(country)
        val task = createDownloadTask(country, texture)
        task.start()
        this.flagTextureTask = task
    }

    private fun removeFlag() {
        // Precondition: callers check for a flag first, because calling this without one throws.
        if (flag == null) {
            throw IllegalStateException("myFlag is null")
        }
        val riseController = this.riseController
        if (riseController != null) {
            riseController.dispose()
            this.riseController = null
        }
        // Removes every child of the container, both the pole and the flag.
        getContainer().removeChildren()
        flag = null
    }

    private fun update() {
        val wind = context.windSpeed()
        val flag = checkNotNull(this.flag)
        val dob = checkNotNull(dob)
        flag.setWindSpeed(wind)
        val colorTransform = dob.requestColorTransform()
        // The transform is first tinted toward white by pastelAlpha (25% by default), then
        // concatenated with the context's transform for this distance.
        ColorUtils.tint(colorTransform, 0xFFFFFF, pastelAlpha)
        context.findColorTransform(ct, distance)
        ColorUtils.concat(colorTransform, ct, colorTransform)
        dob.applyColorTransform()
    }

    override fun doAttach() {
        Log2.log("doAttach(), this=$this")
        // Requires doCreatePreloadTask to have run first, or checkNotNull throws; an errored task
        // leaves the part without a flag.
        val task = checkNotNull(flagTextureTask)
        if (task.error == null) {
            addFlag(task.texture as Texture)
        }
        this.context.getLocationManager().onChange.add(this.onLocationChange)
    }

    override fun doCreatePreloadTask(): Task {
        Log2.log("doCreatePreloadTask(), this=$this")
        var countryCode = findCurrentCountryCode()
        if (Config.debug || Config.demo) {
            countryCode = "us"
        }
        flagCountryCode = countryCode
        val task = createDownloadTask(countryCode, createFlagTexture(countryCode))
        flagTextureTask = task
        // The download is delayed by 500 ms, and its errors are ignored so a missing flag does not
        // fail the preload.
        val delayedTask = DelayedTask(500L, task)
        delayedTask.setIgnoreError(true)
        return delayedTask
    }

    override fun doDetach() {
        Log2.log("doDetach(), this=$this")
        // The flag is removed but the task is kept, so reattaching can rebuild the flag from the
        // same texture.
        context.getLocationManager().onChange.remove(onLocationChange)
        val flag = this.flag
        if (flag != null) {
            removeFlag()
        }
    }

    override fun doDispose() {
        Log2.log("doDispose(), this=$this")
        val task = flagTextureTask
        if (task != null) {
            task.cancel()
            flagTextureTask = null
        }
    }

    override fun doLandscapeContextChange(delta: ContextDelta) {
        // Without a flag, update would fail its checkNotNull, so changes are skipped.
        if (flag == null) return
        if (delta.all || delta.weather || delta.light) {
            update()
        }
    }

    val bottomY: Int
        get() {
            // Pole bottom in pixels: the inherited vectorY times the vector scale, truncated
            // toward zero.
            val vectorScale = getVectorScale()
            return (vectorY * vectorScale).toInt()
        }

    val topY: Int
        get() {
            val vectorScale = getVectorScale()
            return (vectorTopY * vectorScale).toInt()
        }
}
