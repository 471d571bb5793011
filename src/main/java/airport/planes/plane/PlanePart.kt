/*
 * Builds and drives one plane's display object inside the planes layer. doAttach registers a
 * ticker listener that advances the actor and any animation script each tick, and doAttachDob
 * builds the symbol's display tree, caches its named children and adds the actor to the PlanesPart
 * container. updateLight recolors the body parts and shows or hides the lights from day or night
 * state. It runs at the end of doAttachDob, on each flip and on weather or light changes. doDetach
 * unregisters the ticker and cancels the script.
 */
package airport.planes.plane

import rs.lib.mp.Log2
import app.actor.Actor
import app.script.AnimationScript
import app.util.Strings
import app.gfx.TransformUtils
import rs.lib.mp.Config
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.display.ColorTransforms
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Sprite
import yo.lib.gl.stage.landscape.LandscapePart
import app.weather.thunder.ContextDelta

class PlanePart(private val symbolId: String) : LandscapePart() {
    private var script: AnimationScript? = null
    lateinit var actor: Actor
        private set
    private lateinit var body: Sprite
    private var top: DisplayObject? = null
    private var extra: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite

    /**
     * The wing light's color depends on the flip direction, so each flip re-runs updateLight.
     */
    private val lightListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateLight()
        }
    }

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val time = context.ticker.time
            if (!Config.isLite) {
                // This looks the child up by name on every tick rather than using the cached
                // field, and a missing topLight_mc throws. Worked example: the light is visible
                // while (ms / blinkPeriod) mod 1000 is below 50, which is 50 of every 1000 units.
                val topLight = (actor.content as DisplayContainer)
                    .getChildByNameOrNull("topLight_mc")
                    ?: error("Required value was null.")
                // Outside lite mode the top light blinks at night from wall-clock time, not ticker
                // time; by day it stays hidden as updateLight() set it.
                topLight.setVisible(context.light.isNight() && System.currentTimeMillis().toDouble() / Log2.blinkPeriod % 1000 < 50)
            }
            actor.tick(time)
            script?.tick(time)
        }
    }

    /**
     * Walks the tree depth-first and sets scaleX to -1 on labels when the actor is flipped. The
     * scale is set, not multiplied, so a label reached twice, through tailLabel and again through
     * recursion, ends with the same value.
     */
    private fun flipLabels(container: DisplayContainer) {
        for (child in container.getChildren()) {
            if (child.name == "label") {
                child.setScaleX(if (actor.isFlipX) -1f else 1f)
            }
            if (child.name == "tailLabel") {
                val label = ((child as DisplayContainer).getChildByNameOrNull("label")) ?: child
                label.setScaleX(if (actor.isFlipX) -1f else 1f)
            }
            if (child is DisplayContainer) {
                flipLabels(child)
            }
        }
    }

    fun flipSkinLabels() {
        val skin = (actor.content as DisplayContainer).getChildByNameOrNull("skin")
        if (skin is DisplayContainer) flipLabels(skin)
    }

    override fun doAttach() {
        context.ticker.onTick.add(tickListener)
    }

    override fun doAttachDob() {
        // The grandparent must be a PlanesPart whose alroVio is already loaded, otherwise this
        // throws.
        val planes = checkNotNull(parent).parent as PlanesPart
        val alroVio = planes.alroVio
            ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = alroVio.buildDob(symbolId)
        // On failure this logs and returns before actor, dob and the cached children are assigned.
        if (dob == null) {
            Log2.error("PlanePart.doAttachDob() failed to create dob, symbolId=" + symbolId)
            return
        }
        this.actor = Actor(dob)
        // data links the actor back to this part.
        actor.data = this
        this.dob = actor
        body = alroVio.findChild(dob as DisplayContainer, "body_mc") as Sprite
        top = alroVio.findChild(dob, "top")
        topLight = alroVio.findChild(dob, "topLight_mc")
        tailSpot = alroVio.findChild(dob, "tailSpot_mc")
        cabinLight = alroVio.findChild(dob, "cabinLight_mc") as Sprite?
        closeWingLight = alroVio.findChild(dob, "closeWingLight_mc") as Sprite
        // invert the top light's initial visibility
        val aux: DisplayObject = alroVio.findChild(dob, "topLight_mc") ?: error("Required value was null.")
        aux.setVisible(!aux.isVisible())
        // The width is taken from body_mc alone.
        actor.width = body.getWidth()
        planes.getContainer().addChild(actor)
        // These stay hidden until updateLight below decides from night state.
        closeWingLight.setVisible(false)
        cabinLight?.setVisible(false)
        actor.onFlipX.add(lightListener)
        updateLight()
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        script?.cancel()
        script = null
    }

    override fun doDetachDob() {
        // Removes the actor from whichever container currently holds it.
        checkNotNull(dob).let { checkNotNull(it.parent).removeChild(it) }
    }

    override fun doLandscapeContextChange(delta: ContextDelta) {
        if (delta.weatherChanged || delta.lightChanged) {
            updateLight()
        }
    }

    override fun doPlay(value: Boolean) {
        script?.isPlay = value
    }

    val planesPart: PlanesPart get() = checkNotNull(parent).parent as PlanesPart

    fun isBoing(): Boolean {
        return Strings.matches(symbolId, "Boing1")
    }

    /**
     * Cancels any previous script, and the new one takes the part's current play state before it
     * starts.
     */
    fun setScript(value: AnimationScript) {
        script?.cancel()
        script = value
        value.isPlay = isPlay()
        value.start()
    }

    fun setExtra(extra: DisplayObject?) {
        this.extra = extra
    }

    fun updateLight() {
        // Guards against calls that arrive while the part is not attached.
        if (!isAttached) return
        val content = actor.content as DisplayContainer
        val night = context.light.isNight()

        setDistanceColorTransform(this.body, 200f)
        if (top != null) setDistanceColorTransform(top!!, 200f)
        if (extra != null) setDistanceColorTransform(extra!!, 200f)
        val skin = content.getChildByNameOrNull("skin")
        if (skin != null) setDistanceColorTransform(skin, 200f)
        val ct = ColorTransforms.get().v2
        // The transform is computed once and reused for the top light and the close wing light.
        context.computeColorTransform(ct, 200f, "light")

        var light = this.topLight
        if (light != null) {
            light.setVisible(night)
            if (night) TransformUtils.applyColorTransform(light, ct)
        }

        light = this.tailSpot
        if (light != null) {
            light.setVisible(night)
            // The tail spot follows night state, but its light_mc and mask_mc are always hidden
            // here, and if either is missing this throws.
            val lightMc = (light as DisplayContainer).getChildByNameOrNull("light_mc") ?: error("Required value was null.")
            val maskMc = light.getChildByNameOrNull("mask_mc") ?: error("Required value was null.")
            lightMc.setVisible(false)
            maskMc.setVisible(false)
        }

        light = this.cabinLight
        if (light != null) {
            light.setVisible(night)
            if (night) setDistanceColorTransform(light, 200f, "light")
        }

        closeWingLight.setVisible(night)
        // Unflipped gives 0xff00 (green) and flipped gives 0xff0000 (red), and the fill is then
        // multiplied by the light transform.
        val color = if (!actor.isFlipX) 0xff00 else 0xff0000
        val w2 = ColorTransforms.get().v
        ColorUtils.fill(w2, color)
        ColorUtils.multiply(w2, ct)
        TransformUtils.applyColorTransform(closeWingLight, w2)
    }
}
