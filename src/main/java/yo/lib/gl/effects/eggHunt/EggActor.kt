/*
 * Shows an Easter egg symbol as a tappable landscape actor whose visibility follows the egg's
 * picked state and whether the landscape context is visible. The egg's change signal and the
 * context's change signal are subscribed in init, and doDispose unsubscribes both and detaches the
 * tap listener. A tap marks the egg picked, hides the actor and plays a sound panned by screen
 * position. Light or full context changes, and being added to the stage, re-run updateLight so the
 * actor is tinted by the context's color transform for its distance.
 */
package yo.lib.gl.effects.eggHunt

import app.weather.thunder.ContextDelta
import yo.lib.gl.stage.CoreTexturesRepo
import rs.lib.ui.gesture.TapListener
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.Point
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.screen.ScreenInfo
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * The symbol is built from the landscape texture atlas under the key "EasterEggSymbol", and
 * checkNotNull throws IllegalStateException if the atlas or that key is missing.
 */
class EggActor(
    val egg: EasterEgg,
    landscapeView: LandscapeView
) : LandscapeActor(
    landscapeView,
    checkNotNull(checkNotNull(CoreTexturesRepo.get(landscapeView.context.renderer).getLandscapeTextures().alroVio).buildDobForKey("EasterEggSymbol"))
) {
    private var tapListener = TapListener()

    private val colorLayer: DisplayObject
    private val spots: DisplayObject
    private val outline: DisplayObject

    /**
     * Runs on any egg change and uses the same visibility rule as init, so a picked egg stays
     * hidden even when the context is visible.
     */
    private val onEggChange = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            isVisible = !egg.isPicked && landscapeView.context.isVisible()
        }
    }

    private val handleTap = object : TapListener.Callback {
        override fun handle(e: MouseEvent) {
            egg.isPicked = true
            isVisible = false
            makeTapSound()
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            // Context events can still arrive after disposal, so they are ignored once the actor
            // is disposed.
            if (isDisposed) return
            val delta = (value as DeltaEvent).delta as ContextDelta
            if (delta.all || delta.light) {
                updateLight()
            }
        }
    }

    init {
        name = "egg"

        autodispose = true

        // Side length is density × 48; for example, density 2 gives 2 × 160 × 0.3 = 96 px, used
        // for both the size and the hit area.
        val scale = ScreenInfo.density()
        val size = (scale * 160 * 0.3f).toInt()
        autoSizeAndHitArea(size, size)

        egg.onChange.add(onEggChange)
        // The child layers are found by name inside the symbol, so the symbol must contain
        // "colorLayer", "spots" and "outline".
        colorLayer = getContainer().getChildByName("colorLayer")
        colorLayer.colorLight = egg.color

        spots = getContainer().getChildByName("spots")
        spots.isVisible = egg.hasSpots
        spots.colorLight = egg.spotsColor

        outline = getContainer().getChildByName("outline")
        // The outline starts hidden and is only shown through setOutlineVisible.
        outline.isVisible = false

        isVisible = !egg.isPicked && landscapeView.context.isVisible()
        tapListener.attach(this, handleTap)
        isInteractive = true
        landscapeView.context.onChange.add(onLandscapeContextChange)
    }

    private fun makeTapSound() {
        val landscapeSoundManager = landscapeView.context.getSoundContext() ?: return
        // Pan maps the screen x to -1..1, so x = 0 gives -1, x = width/2 gives 0 and x = width
        // gives 1; volume is 0.2.
        landscapeSoundManager.playSound("yolib/bike_bell-01", 0.2f, (getScreenX() / landscapeView.width) * 2 - 1, 0)
    }

    private fun updateLight() {
        val colorTransform = requestColorTransform()
        landscapeView.context.findColorTransform(colorTransform, this.distance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // The tint is applied once when the actor is added, because only later light changes
        // trigger updateLight.
        updateLight()
    }

    /**
     * Removes the listeners added in init before the base disposal runs.
     */
    override fun doDispose() {
        egg.onChange.remove(onEggChange)
        tapListener.detach()
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        super.doDispose()
    }

    /**
     * Vector coordinates are scaled, converted from the land part's local space to global space
     * and then into the given container's space before being used as world coordinates.
     */
    fun setLandscapeVectorCoordinates(container: DisplayContainer, vx: Float, vy: Float) {
        val vectorScale = landscapeVectorScale
        val point = Point(vx * vectorScale, vy * vectorScale)
        checkNotNull(landscapeView.landPart.dob).localToGlobal(point, point)
        container.globalToLocal(point, point)
        setWorldX(point.x)
        setWorldY(point.y)
    }

    fun setOutlineVisible(value: Boolean) {
        outline.isVisible = value
    }
}
