/*
 * An abstract ocean actor that bobs and rocks with a wind-scaled motion and plays a sound on one
 * pointer action. After another pointer action it sinks or capsizes and moves off the surface.
 * Adding it to the stage subscribes it to landscape context changes, refreshes its lighting and
 * increments the ocean's vesselCount; removing it reverses both. startWakeAnimation runs a
 * WakeMotion script. On each tick that script moves the actor by vx, recomputes the sway from
 * elapsed time, adds any fall offsets and reports the normalized screen position to the water's
 * interactive touch. A finish that is not cancelled calls exited().
 */
package app.ocean.water

import app.actor.Actor
import app.actor.ActorMotion
import app.actor.ActorScript
import app.actor.direction
import app.actor.directionSign
import app.actor.screenX
import app.actor.screenY
import app.actor.worldX
import app.actor.worldY
import app.actor.worldZ
import app.sound.SoundManager
import app.weather.thunder.ContextDelta
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import rs.lib.mp.time.Clock
import rs.lib.mp.FloatRange
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.Point
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.math.MathUtil
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.landscape.LandscapeActor

/**
 * checkNotNull throws IllegalStateException when oceanLife.alroVio.require returns null for
 * symbolName.
 */
abstract class OceanCreature(oceanLife: OceanLife, symbolName: String) : LandscapeActor(oceanLife.view, checkNotNull(oceanLife.alroVio.require(symbolName))) {
    val ocean: OceanLife = oceanLife
    private var script: ActorScript? = null
    /**
     * Scales the rocking rotation in WakeMotion.doTick.
     */
    var swayOffset = 0f
    /**
     * Used as the horizontal speed while falling: vx = rotationScale times a factor that decays to
     * zero.
     */
    var rotationScale = 0f
    /**
     * Offsets the vertical sine wave, so the resting level shifts by tiltAmount times height times
     * swayAmplitude times r.
     */
    var tiltAmount = 0f
    var swayAmplitude: Float = 0f
    /**
     * radians / ms
     */
    var amplitude: Float = 0.005f
    var soundName = "yolib/police_radio"
        protected set
    var startTime = 0L
        private set
    /**
     * Optional child that is shown only while the landscape lighting is on.
     */
    private val light = (content as DisplayContainer).getChildByNameOrNull("light")
    /**
     * Falls back to the whole content when no child is named "body", so a color transform always
     * has a target.
     */
    private val body = (content as DisplayContainer).getChildByNameOrNull("body") ?: content
    /**
     * Private and only ever set to true here, so later touches never restart the fall or change
     * its direction.
     */
    private var touchStarted = false
    /**
     * -1 when the touch lands left of the actor's global origin, 1 otherwise; it sets the side of
     * the capsizing rotation.
     */
    private var fallDirection = -1
    private var scaleValue = 1f

    /**
     * What happens after a touch: 2 - sinks, 3 and 4 - capsizes (3 faster), other values - tips over.
     */
    var mode = 1

    var zRange: FloatRange = FloatRange(1000f, 2000f)
        protected set
    var isRippleEnabled: Boolean = true


    /**
     * Starts on the surface (worldY 0) and faces direction 1 or 2, each with probability one half.
     */
    init {
        isInteractive = true
        setZOrderUpdateEnabled(true)
        worldY = 0f
        direction = if (Random.nextFloat() < 0.5f) 1 else 2
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // Throws when the event is null; the delta must be a ContextDelta.
        val context = checkNotNull(e).delta as ContextDelta
        if (context.all || context.light) {
            updateLight()
        }

        onContextChanged(e)
    }

    protected open fun onContextChanged(e: DeltaEvent?) {

    }

    private fun updateLight() {
        this.light?.isVisible = context.lighting.isLightOn();
        var colorTransform = body.requestColorTransform()
        // The tint depends on worldZ, so creatures at different depths get different color
        // transforms.
        context.updateColorTransform(colorTransform, worldZ)
        body.applyColorTransform()
    }

    /**
     * Consumes the event so it does not reach other handlers. Action 0 plays the sound and action
     * 1 starts the fall.
     */
    override fun doMotion(e: MouseEvent) {
        super.doMotion(e)
        e.consumed = true
        val type = e.action
        when(type) {
            0 -> {
                val sounds = checkNotNull(landscapeView.context.soundManager) as SoundManager
                // Maps screenX into stereo pan: 0 gives -1, half the view width gives 0, the full
                // width gives 1.
                val pan = screenX / landscapeView.width * 2 - 1
                sounds.playSound(this.soundName, 0.2f, pan)
            }
            1 -> {
                if (!touchStarted) {
                    touchStarted = true
                    val glob = Point()
                    // Converts the local origin to global coordinates so it can be compared with
                    // the event's x.
                    localToGlobal(glob, glob)
                    fallDirection = if (e.x < glob.x) -1 else 1
                    startTime = Clock.currentTimeMillis()
                }
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
        this.context.onChange.add(::onLandscapeContextChange)
        ++ocean.vesselCount
    }

    override fun doStageRemoved() {
        // Decremented before unsubscribing, mirroring the increment in doStageAdded.
        --ocean.vesselCount

        this.context.onChange.remove(::onLandscapeContextChange)
        super.doStageRemoved()
    }

    fun startWakeAnimation() {
        val m = WakeMotion(this)
        m.minX = 0f
        m.maxX = landscapeView.width.toFloat()
        // A cancelled motion does not call exited(), so only a natural finish removes the creature
        // this way.
        m.onFinishCallbackFun = {
            if (!m.isCancelled) exited()
        }

        runScript(m)
        script = m
    }

    override fun getScale(): Float {
        return scaleValue
    }

    override fun setScale(value: Float) {
        // Skipping equal values avoids recomputing the hit area and clip rect.
        if (scaleValue == value) {
            return
        }
        scaleValue = value
        super.setScale(value)
        autoSizeAndHitArea()
        val w: Float = Math.max(width * 2, height * 2)
        // Square clip with side twice the larger dimension, centred horizontally and lying above
        // the origin. For example, width 50 and height 30 give w=100 and
        // Rectangle(-50,-100,100,100).
        setClipRect(Rectangle(-w / 2, -w, w, w))
    }

    class WakeMotion constructor(private val vessel: OceanCreature) : ActorMotion(vessel) {

        private val ripple = vessel.ocean.water.interactiveTouch
        private var wakepointId = -1
        private var startY = 0f
        private var startMillis = 0L

        override fun doFinish() {
            super.doFinish()
            if (vessel.isRippleEnabled) {
                ripple.unregisterWakepoint(wakepointId)
            }
        }

        override fun doStart() {
            super.doStart()


            // Baseline y and start time; every tick recomputes content.y from startY, so the sway
            // does not accumulate.
            startY = vessel.content.y
            startMillis = Clock.currentTimeMillis()

            if (vessel.isRippleEnabled) {
                wakepointId = this.ripple.registerWakepoint()
            }
        }

        override fun doTick(deltaTime: Long) {
            val weather = vessel.context.weather
            // Infinite or NaN wind speed counts as 0; other values are normalized by WaterLayer.
            var windSpeed = weather.wind.speed.value.let { if (it.isInfinite() or it.isNaN()) 0.0f else WaterLayer.normalizeWindSpeed(weather.wind.speed.value) }
            val millis = Clock.currentTimeMillis()
            val s = millis - startMillis
            val actor: Actor = actor

            // vx is in world units per second, and deltaTime is in milliseconds.
            actor.worldX = actor.worldX + deltaTime * actor.vx / 1000

            // Leaving the x range clamps the position and finishes; the return also skips the fall
            // and the ripple update.
            if (actor.worldX > maxWorldX() || actor.worldX < minWorldX()) {
                actor.worldX = MathUtil.clamp(actor.worldX, minWorldX(), maxWorldX())
                finish()
                return
            }

            val k: Float = windSpeed * 0.5f
            // At least 0.1, so the creature still bobs in calm water.
            val r = Math.max(0.1f, k)
            val phi = vessel.amplitude * s.toFloat()
            // The rotation phase leads the vertical phase by π/4.
            val phi2 = phi + PI.toFloat() * 0.25f

            actor.content.y = startY - r * (sin(phi + 0.2f * cos(phi)) - vessel.tiltAmount) * actor.height * vessel.swayAmplitude
            actor.content.rotation = -vessel.swayOffset * PI.toFloat() * 0.1f * r * sin(phi2 + 0.2f * cos(phi2))

            if (vessel.touchStarted) {
                // Seconds since the touch. The fall offsets are added to a freshly recomputed
                // base, so each one depends only on t.
                val t = (millis - vessel.startTime) * 0.001f
                when (vessel.mode) {
                    4 -> {
                        // Finishes after 8 s (t2 > 1). At t2=0.5 the drop is 0.15h + 1.5·0.0625h ≈
                        // 0.244h.
                        val t2 = t / 8
                        // TODO: remove copy-paste
                        actor.content.y += t2 * 0.3f * actor.height + 1.5f * t2.pow(4) * actor.height
                        actor.content.rotation += t2.pow(3) * PI.toFloat() * 1f * vessel.fallDirection * actor.directionSign
                        actor.vx = vessel.rotationScale * (1 - t2)
                        if (t2 > 1.0) {
                            finish()
                        }
                    }
                    3 -> {
                        // Same curve as mode 4 but compressed into 3 s.
                        val t2 = t / 3
                        // TODO: remove copy-paste
                        actor.content.y += t2 * 0.3f * actor.height + 1.5f * t2.pow(4) * actor.height
                        actor.content.rotation += t2.pow(3) * PI.toFloat() * 1f * vessel.fallDirection * actor.directionSign
                        actor.vx = vessel.rotationScale * (1 - t2)
                        if (t2 > 1.0) {
                            finish()
                        }
                    }
                    2 -> {
                        // move down
                        actor.content.y += 0.5f * t * actor.height
                        actor.content.rotation += t * t * PI.toFloat() * 0.05f
                        actor.vx = vessel.rotationScale * Math.max(1 - t * 0.25f, 0.0f)
                        if (actor.content.y > actor.height) {
                            finish();
                        }
                    }
                    else -> {
                        // Tips over within 8 s with a smaller drop and a stronger rotation (1.75π)
                        // than modes 3 and 4.
                        val t2 = t / 8.0f
                        actor.content.y += t2 * 0.15f * actor.height + t2.pow(4) * actor.height
                        actor.content.rotation += t2.pow(3) * PI.toFloat() * 1.75f * vessel.fallDirection * actor.directionSign
                        actor.vx = vessel.rotationScale * (1 - t2)
                        if (t2 > 1.0) {
                            finish()
                        }
                    }
                }
            }

            if (vessel.isRippleEnabled) {
                val p = Point(actor.screenX, actor.screenY)
                // Screen position is normalized to fractions of the view size before it is passed
                // to the water's touch handler.
                p.x = p.x / vessel.ocean.water.landscapeView.width.toFloat()
                p.y = p.y / vessel.ocean.water.landscapeView.height.toFloat()
                ripple.onTouch(vessel.ocean.water, p, wakepointId)
            }
        }
    }

    companion object
}
