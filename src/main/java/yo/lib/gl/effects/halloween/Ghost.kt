/*
 * Runs a tappable ghost actor that fades in, bobs around a base height and then fades out and
 * reports when it is done. The constructor finds the "body" and "face" children and subscribes to
 * landscape context changes so their tint follows the light. It leaves the ghost at alpha 0, so
 * start() must be called to fix the base height, arm the life timer and set a nonzero fade target.
 * Each tick moves alpha toward that target, counts down the timer, runs the upward kick from a tap
 * and places the ghost at base height minus altitude and a sine bob. After finish() dispatches
 * onFinish, tick does nothing more.
 */
package yo.lib.gl.effects.halloween

import app.weather.thunder.ContextDelta
import app.actor.ActorEvent
import rs.lib.ui.gesture.TapListener
import rs.lib.mp.event.Signal
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.math.RandomUtil
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView
import kotlin.math.PI
import kotlin.math.sin

class Ghost(landscapeView: LandscapeView, container: DisplayObject, name: String) : LandscapeActor(landscapeView, container) {
    /**
     * Moves from IDLE to FLOAT in start() and to FINISH in finish(); tick skips all work once it
     * is FINISH.
     */
    private var state: Int = IDLE
    private var baseY: Float = 0.toFloat()
    private var flyAltitude: Float = 0.toFloat()
    private var yPhase: Float = 0.toFloat()

    private var active: Boolean = false

    private lateinit var bodyOb: DisplayObject
    private lateinit var faceOb: DisplayObject

    @JvmField
    var onFinish = Signal<ActorEvent>()

    @JvmField
    var lifeDelayMs = 5000f

    @JvmField
    var applyLightToBody = true

    @JvmField
    var applyLightToFace = false

    /**
     * -1 means not counting; start() loads lifeDelayMs, and once it drops below zero the ghost
     * turns inactive and fades out.
     */
    private var lifeTimerMs = -1f
    private var bodyAlpha = 1f
    private var targetAlpha = 1f

    private val alphaSpeed: Float
    private val yPhaseSpeed: Float

    /**
     * Depth at which a tap sound plays at the base volume of .4; while it is NaN, makeTapSound
     * throws.
     */
    @JvmField
    var identityVolumeZ = Float.NaN

    private val colorTransform: FloatArray
    private val airColorTransform: FloatArray

    private val tapListener = TapListener()

    var tapSoundNames = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val delta = event!!.delta as ContextDelta
            if (!delta.all && !delta.light) return

            updateLight()
        }
    }

    private val handleTap = object : TapListener.Callback {
        override fun handle(e: MouseEvent) {
            wingsFlap()
            makeTapSound()
        }
    }

    init {
        this.name = name

        alphaSpeed = .0002f
        yPhaseSpeed = .01f


        // The container must already hold children named "body" and "face", or the !! throws here.
        bodyOb = getContainer().getChildByNameOrNull("body")!!
        faceOb = getContainer().getChildByNameOrNull("face")!!

        val cs = ColorUtils
        colorTransform = cs.createColorTransform()
        airColorTransform = cs.createColorTransform()



        isInteractive = true

        bodyOb.alpha = .6f

        landscapeView.context.onChange.add(onLandscapeContextChange)
        updateLight()
        alpha = 0f
        tapListener.attach(this, handleTap)
    }

    /**
     * Snaps back to baseY, which drops the bob and any flight altitude, before marking the ghost
     * finished.
     */
    private fun finish() {
        setWorldY(baseY)
        state = FINISH
        onFinish.dispatch(ActorEvent("ghost", this))
    }

    private fun makeTapSound() {
        val sc = landscapeView.context.getSoundContext() ?: return

        val tl = RandomUtil
        val soundName = tl.randomItem(tapSoundNames)
        // Maps screen x to a pan from -1 to 1: x = 0 gives -1, half the view width gives 0 and the
        // full width gives 1.
        val v = getScreenX() / landscapeView.width * 2 - 1
        if(identityVolumeZ.isNaN()) throw Error("identityVolumeZ is not defined")
        // Volume falls with the square of depth: at identityVolumeZ it is .4, and at twice that
        // depth it is .1.
        val volume = .4f * (identityVolumeZ * identityVolumeZ / (getWorldZ() * getWorldZ()))
        sc.playSound("yolib/" + soundName, volume, v)
    }

    private fun updateFade() {
        // The target is 1 at night and .7 by day, but 0 once inactive, so an expired ghost fades
        // out.
        targetAlpha = if(landscapeView.context.timeOfDay.isNight()) 1f else .7f
        if(!active) targetAlpha = 0f
    }


    private fun updateLight() {
        var distance = distance
        if(distance.isNaN()) distance = getWorldZ() / landscapeView.projector.pixelsPerMeter

        val context = landscapeView.context
        context.computeColorTransform(colorTransform, distance)
        // Each part takes either the full transform or the "light" variant, according to its
        // applyLightTo flag.
        context.computeColorTransform(airColorTransform, distance, "light")
        bodyOb.setColorTransform(if(applyLightToBody) colorTransform else airColorTransform)
        bodyOb.alpha = bodyAlpha

        faceOb.setColorTransform(if(applyLightToFace) colorTransform else airColorTransform)
        faceOb.alpha = 1f
        updateFade()
    }

    override fun doDispose() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        tapListener.dispose()
        super.doDispose()
    }

    fun setBodyAlpha(value: Float) {
        bodyAlpha = value
        bodyOb.alpha = value
    }

    fun start() {
        active = true
        state = FLOAT
        lifeTimerMs = lifeDelayMs
        // The bob oscillates around the world Y captured here, and updateLight ends by setting the
        // fade target now that active is true.
        baseY = getWorldY()
        flyAltitude = 0f
        vy = 0f
        updateLight()
    }


    override fun tick(deltaTimeMs: Long) {
        super.tick(deltaTimeMs)

        if(state == FINISH) return

        // update alpha
        if(alpha != targetAlpha) {
            // Steps .0002 per ms, so a 16 ms tick moves .0032 and a fade from 0 to 1 takes about
            // 5000 ms.
            var d = alphaSpeed * deltaTimeMs
            if (targetAlpha < alpha) d = -d
            alpha = alpha + d
            // Clamps when the step passes the target: at .699, a step of .0032 toward .7 gives
            // .7022, which is set back to .7.
            if ((d > 0) == (alpha > targetAlpha)) {
                alpha = targetAlpha
                if (targetAlpha == 0f && !active) {
                    finish()
                }
            }
        }

        // The fade branch above may just have called finish().
        if (state == FINISH) {
            return
        }

        lifeTimerMs -= deltaTimeMs.toFloat()
        if (lifeTimerMs < 0) {
            lifeTimerMs = -1f
            active = false

            // If the ghost is already invisible it finishes at once; otherwise the fade target
            // becomes 0 and the fade branch finishes it.
            if (alpha == 0f) {
                finish()
                return
            }

            updateFade()
        }

        val vectorScale = landscapeView.getVectorScale()
        if (vy != 0f) {
            // With s = zScale × vectorScale, a flap gives vy = -.15s against a pull of 2e-5s per
            // ms, so the ghost rises for 7500 ms to about 562s and sinks back over the same time.
            val accelerationY = getZScale() * 2e-5f * vectorScale
            vy += accelerationY * deltaTimeMs.toFloat()
            // Altitude grows while vy is negative (upward).
            flyAltitude -= vy * deltaTimeMs
            flyAltitude = Math.max(0f, flyAltitude)
            if (flyAltitude == 0f) vy = 0f
        }

        // move up and down
        yPhase = (yPhase + yPhaseSpeed) % 1
        setWorldY((baseY - (flyAltitude + 10 * sin(PI * 2.0 * yPhase) * getZScale() * vectorScale)).toFloat())
    }

    fun wingsFlap() {
        // Each flap adds 5000 ms of life.
        val d: Double = -.15 * getZScale() * landscapeView.getVectorScale()
        vy = d.toFloat()
        lifeTimerMs += 5000f
    }

    companion object {
        private const val IDLE = 0
        private const val FLOAT = 1
        private const val FINISH = 2
    }
}
