/*
 * Runs a tappable pumpkin actor that has a day picture and a night picture, both built from the
 * landscape texture atlas. updateLight runs at construction and on light-related context changes.
 * It tints both pictures for the pumpkin's distance and shows the night picture only at night with
 * the lamp on. A tap at night toggles that lamp and plays a switch sound; by day it plays a random
 * dog sound, each panned by the pumpkin's position in the landscape. While the night picture is
 * visible, tick makes the inner glow flicker with a triangle wave whose peak and speed are drawn
 * again each cycle.
 */
package yo.lib.gl.effects.halloween

import app.weather.thunder.ContextDelta
import rs.lib.ui.gesture.TapListener
import yo.lib.gl.stage.CoreTexturesRepo
import rs.lib.mp.Config
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.screen.ScreenInfo
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayUtils
import rs.lib.mp.display.Point
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.Sprite
import rs.lib.mp.math.RandomUtil
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView

class Pumpkin(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayContainer()) {
    private val dayOb: DisplayObject
    private val nightOb: DisplayContainer
    private val nightBodyOb: DisplayObject
    private val nightInnerGlowOb: DisplayObject
    private val colorTransform: FloatArray = ColorUtils.createColorTransform()
    private val airColorTransform: FloatArray = ColorUtils.createColorTransform()
    private val tempPoint = Point()
    /**
     * Only has an effect at night; a tap flips it.
     */
    private var isLightOn = true
    /**
     * The phase climbs from 0 to glowPhaseMax by glowPhaseSpeed per unit of tickCount, then
     * restarts with new random values.
     */
    private var glowPhase = 0f
    private var glowPhaseMax = 1f
    private var glowPhaseSpeed = .001f
    private val angryTapSoundNames = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")
    private val tapListener = TapListener()

    private val handleTap = object : TapListener.Callback {
        override fun handle(e: MouseEvent) {
            handleTap()
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            if (isDisposed) return
            val delta = event!!.delta as ContextDelta
            if (delta.all || delta.light) updateLight()
        }
    }

    init {
        name = "pumpkin"

        isInteractive = true

        val size = Point()
        DisplayUtils.measureSize(this, size)
        this.width = size.x
        this.height = size.y
        size.x = Math.max(size.x, 30f * ScreenInfo.get())
        size.y = Math.max(size.y, 30f * ScreenInfo.get())
        // The hit box is centred on the origin and at least 30 × ScreenInfo.get() on each side, so
        // a small pumpkin stays easy to tap; width and height keep the unclamped measured size.
        hitRect = Rectangle(-size.x / 2, -size.y / 2, size.x, size.y)

        // checkNotNull throws if the atlas has no such textures.
        val landscapeAtlas = checkNotNull(CoreTexturesRepo.get(landscapeView.context.renderer).getLandscapeTextures().alroVio)
        dayOb = (landscapeAtlas.buildDisplayObject("PumpkinDay") as Sprite)
        dayOb.name = "day"
        getContainer().addChild(dayOb)

        nightOb = (landscapeAtlas.buildDisplayObject("PumpkinNight") as DisplayContainer)
        nightOb.name = "night"
        getContainer().addChild(nightOb)

        // The night picture must contain "body" and "innerGlow" children, or the !! throws.
        nightBodyOb = nightOb.getChildByNameOrNull("body")!!
        nightInnerGlowOb = nightOb.getChildByNameOrNull("innerGlow")!!

        tapListener.attach(this, handleTap)
        landscapeView.context.onChange.add(onLandscapeContextChange)
        updateLight()
    }

    private fun handleTap() {
        if (landscapeView.context.timeOfDay.isNight()) {
            isLightOn = !isLightOn
            updateLight()
            makeSound("light_switch_1")
        } else {
            makeSound(RandomUtil.randomItem(angryTapSoundNames))
        }
    }

    private fun makeSound(s: String) {
        val landscapeView = landscapeView
        val context = landscapeView.context
        val sc = context.getSoundContext() ?: return
        val p = tempPoint
        p.x = 0f
        // The pumpkin's local origin is taken to global space and then into the landscape
        // container; at a quarter of the view width the pan is -0.5.
        val globalPoint = localToGlobal(p)
        val v = landscapeView.getContainer().globalToLocal(globalPoint).x / landscapeView.width * 2 - 1
        sc.playSound("yolib/$s", .2f, v)

    }


    private fun updateLight() {
        val landscapeView = landscapeView
        if (landscapeView.isDisposed) {
            // In debug builds the call throws; otherwise it returns quietly.
            if (Config.isDebug) throw RuntimeException("Landscape is already disposed, landscape=" + landscapeView.landscape)
            return
        }

        // Without a projector there is no pixelsPerMeter for the distance fallback, so tinting
        // waits for a later change.
        if (!landscapeView.hasProjector) return

        val projector = landscapeView.projector
        val context = landscapeView.context

        // Switching the lamp off at night gives the day look even though it is dark.
        val isDay = !context.timeOfDay.isNight() || !isLightOn

        var distance = distance
        if (distance.isNaN()) distance = getWorldZ() / projector.pixelsPerMeter
        context.computeColorTransform(colorTransform, distance)
        context.computeColorTransform(airColorTransform, distance, "light")
        // The day picture is always tinted with the full transform; the night picture lies over it
        // with the "light" transform only when shown.
        dayOb.setColorTransform(colorTransform)
        nightOb.isVisible = !isDay
        if(!isDay) nightOb.setColorTransform(airColorTransform)
    }


    override fun doDispose() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        tapListener.dispose()
        super.doDispose()
    }

    override fun tick(tickCount: Long) {
        super.tick(tickCount)

        if (!nightOb.isVisible) return

        glowPhase += glowPhaseSpeed * tickCount.toFloat()
        if (glowPhase > glowPhaseMax) {
            glowPhase = 0f
            // The new peak lies between .5 and 1 (any random value of .625 or more gives 1). The
            // speed runs from .00005 to .00045, so later cycles last from about 1111 to 20000
            // units.
            glowPhaseMax = minOf(1.0, .5 + .8 * Math.random()).toFloat()
            glowPhaseSpeed = ((.05f + .4f * Math.random()) / 1000f).toFloat()
        }
        // Triangle wave: f is 0 at phase 0, reaches glowPhaseMax at half the peak and is 0 again
        // at the peak; with a peak of 1 and phase .25, f = .5.
        val f = glowPhaseMax - 2 * Math.abs(glowPhase - glowPhaseMax / 2)
        // Body alpha spans .2 to .8, and inner glow spans .4 up to 1, clamped once f reaches .75.
        nightBodyOb.alpha = minOf(1.0, .2 + .6 * f).toFloat()
        nightInnerGlowOb.alpha = minOf(1.0, .4 + .8 * f).toFloat()
    }
}
