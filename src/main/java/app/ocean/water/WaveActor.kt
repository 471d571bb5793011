/*
 * Defines an actor built by name from the ocean's alroVio, placed at worldY 0 and facing a random
 * direction. While it is on stage, it adds one to ocean.animalCount and recolours itself whenever
 * the landscape context reports a light change. startRipple runs RippleTween, which moves the
 * content along an arc over duration seconds. On each tick it feeds the content's normalised
 * screen point into the water layer's interactive ripple through its own wakepoint. Subclasses
 * tune the arc through the protected fields.
 */
package app.ocean.water

import app.weather.thunder.ContextDelta
import kotlin.math.atan
import kotlin.random.Random
import rs.lib.mp.FloatRange
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.Point
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.math.RandomUtil
import app.actor.ActorScript
import app.actor.direction
import app.actor.directionSign
import app.actor.screenX
import app.actor.screenY
import app.actor.worldX
import app.actor.worldY
import app.actor.worldZ
import yo.lib.gl.effects.water.real.InteractiveRipple
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.landscape.LandscapeActor
import rs.lib.mp.time.Clock

/**
 * Throws if alroVio cannot build an object for the given name.
 */
open class WaveActor(oceanLife: OceanLife, name: String) :
    LandscapeActor(
        oceanLife.view,
        oceanLife.alroVio.build(name) ?: throw IllegalStateException("Required value was null.")
    ) {
    val ocean: OceanLife = oceanLife

    var zRange: FloatRange = FloatRange(50f, 300f)
        protected set

    /**
     * In seconds, because the tween converts elapsed milliseconds with 0.001 before dividing by
     * this.
     */
    var duration = 0.75f
        protected set

    protected var amplitude = 1f

    protected var stretch = 1.5f

    /**
     * Drawn once per actor from 1 to 2.5, and scales both the height of the arc and the tilt.
     */
    protected var sway = RandomUtil.floatInRange(1f, 2.5f)

    protected var offsetY = 1.5f

    init {
        setInteractive(true)
        setZOrderUpdateEnabled(true)
        worldY = 0f
        // Chooses direction 1 or 2, each with a probability of one half.
        direction = if (Random.nextFloat() < 0.5f) 1 else 2
        autoSizeAndHitArea()
        // The clip rect is (-8w, -8h, 16w, 8h), which leaves room above and to both sides for the
        // content's arc.
        setClipRect(Rectangle(-width * 8f, -height * 8f, width * 2 * 8f, height * 8f))
    }

    fun startRipple() {
        runScript(RippleTween(this))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
        context.onChange.add(::onLandscapeContextChange)
        // Paired with the decrement in doStageRemoved, so the count covers only actors that are on
        // stage.
        ocean.animalCount++
    }

    override fun doStageRemoved() {
        ocean.animalCount--
        context.onChange.remove(::onLandscapeContextChange)
        super.doStageRemoved()
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        checkNotNull(e)
        val delta = e.delta as ContextDelta
        // Other kinds of context change leave the colour as it is.
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    override fun doTap(e: MouseEvent) {
    }

    private fun updateLight() {
        val color = content.requestColorTransform()
        // The colour transform depends on the actor's depth.
        val z = worldZ
        context.updateColorTransform(color, z)
        content.applyColorTransform()
    }

    class RippleTween(private val animal: WaveActor) : ActorScript(animal) {
        private var startTime = 0L
        private var rotation = 0f
        /**
         * Stays -1 until doStart registers a wakepoint, and doFinish releases it.
         */
        private var wakepointId = -1
        private val layer: WaterLayer
        private val ripple: InteractiveRipple

        init {
            layer = animal.ocean.water
            ripple = layer.interactiveTouch
        }

        override fun doFinish() {
            super.doFinish()
            ripple.unregisterWakepoint(wakepointId)
        }

        override fun doStart() {
            actor.content.setRotation(rotation)
            actor.content.setY(actor.height * 2)
            startTime = Clock.now()
            wakepointId = ripple.registerWakepoint()
        }

        override fun doTick(elapsed: Long) {
            // t runs from 0 to 1 over the duration, the content follows a parabolic arc
            val passedTime = 0.001f * (Clock.now() - startTime)
            val t = passedTime / animal.duration
            val h = 1f / (animal.stretch * animal.stretch)
            // With stretch 1.5, h is about 0.444, so a goes from -0.889 at t=0, through 0 at
            // t=0.5, to 0.889 at t=1, and the tilt follows atan of that times sway and amplitude.
            val a = h * 2f * (t * 2f - 1f)
            val sway1 = a * animal.sway * animal.amplitude
            // y0 is 0 at t=0 and t=1 and reaches -height at t=0.5, which is the peak of the arc.
            val y0 = ((t * 2f - 1f) * (t * 2f - 1f) - 1f) * actor.height
            val y = y0 * animal.sway
            actor.content.setY(y + actor.height * animal.offsetY)
            actor.content.setX(t * actor.width * animal.stretch)
            actor.content.setRotation(atan(sway1.toDouble()).toFloat())
            // shift the actor for a moment to get the screen position of its content
            val worldX = actor.worldX
            // The offset is multiplied by directionSign so that the shift follows the facing.
            actor.worldX = actor.worldX + actor.content.getX() * actor.directionSign
            val point = Point(actor.screenX, actor.screenY)
            // Dividing by the landscape view's size turns pixels into view-relative fractions for
            // the ripple.
            point.x /= layer.landscapeView.getWidth().toFloat()
            point.y /= layer.landscapeView.getHeight().toFloat()
            ripple.onTouch(layer, point, wakepointId)
            // Restores worldX so the temporary shift does not build up from tick to tick.
            actor.worldX = worldX
            // Once t passes 1, finishing unregisters the wakepoint and the actor then exits.
            if (t > 1) {
                finish()
                actor.exited()
            }
        }
    }
}
