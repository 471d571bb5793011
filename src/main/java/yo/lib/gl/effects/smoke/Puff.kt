/*
 * The puff's sprite is driven in two parts. MotionTick moves x and y by the smoke ticks elapsed
 * since its last call, and apply derives scale and alpha from the age since start. The owner calls
 * start to reuse a puff, calls motionTick each frame and onSmokeChange when the parameters change,
 * and reads finished to know when the sprite has faded and been hidden.
 */
package yo.lib.gl.effects.smoke

import rs.lib.mp.display.Sprite
import rs.lib.mp.math.RandomUtil

/**
 * One smoke puff: born at the emitter with the smoke's start alpha and a random start scale, it
 * rises, drifts by the smoke's [Smoke.windDx] each tick, grows by [Smoke.scaleSpeed] a second, gains
 * alpha at [Smoke.alphaSpeed] a second up to [Smoke.topAlpha], then fades out over
 * [Smoke.fadeAlphaPhaseMs] and is finished.
 */
class Puff(private val sprite: Sprite, private val smoke: Smoke) {
    @JvmField
    var finished = false

    private var startMs = 0L
    private var lastMs = 0L
    private var startScale = 1f
    private var x = 0f
    private var y = 0f
    private var rotationSpeed = 0f

    fun start(ms: Long) {
        finished = false
        startMs = ms
        lastMs = ms
        startScale = smoke.startScaleRange.random()
        val r = smoke.spreadRadius
        x = smoke.emitterDx + RandomUtil.randomFloat(-r, r)
        y = smoke.emitterDy + RandomUtil.randomFloat(-r, r)
        sprite.rotation = if (smoke.rotationEnabled) RandomUtil.randomFloat(0f, 6.2831855f) else 0f
        rotationSpeed = if (smoke.rotationEnabled) RandomUtil.randomFloat(-0.5f, 0.5f) else 0f
        sprite.isVisible = true
        apply(ms)
    }

    fun motionTick(ms: Long) {
        if (finished) return
        // A clock that goes backwards moves nothing instead of moving the puff in reverse.
        val dt = (ms - lastMs).coerceAtLeast(0L)
        lastMs = ms
        // The rise factor runs from 1 at temperature 0 or above to 2 at -30 or below. At -15, each
        // tick lifts the puff 1.5 * 1.5 = 2.25.
        val ticks = dt / smoke.tickDelay
        x += smoke.windDx * ticks
        // Smoke rises faster the colder the air is.
        y -= RISE_PER_TICK * ticks * (1f + (-smoke.temperature).coerceIn(0f, 30f) / 30f)
        sprite.rotation = sprite.rotation + rotationSpeed * dt / 1000f
        apply(ms)
    }

    /** The smoke's parameters changed: the puff takes them from its age on. */
    fun onSmokeChange(ms: Long) {
        if (!finished) apply(ms)
    }

    private fun apply(ms: Long) {
        val ageMs = (ms - startMs).coerceAtLeast(0L)
        val age = ageMs / 1000f
        val scale = startScale + smoke.scaleSpeed * age
        sprite.scaleX = scale
        sprite.scaleY = scale
        sprite.x = x
        sprite.y = y
        // ClimbMs is how long alpha takes to go from startAlpha to topAlpha, so 0.2 to 0.8 at 0.5
        // a second takes 1200 ms. With no alpha speed there is no climb, and the fade starts at
        // birth.
        val climbMs = if (smoke.alphaSpeed > 0f) ((smoke.topAlpha - smoke.startAlpha) / smoke.alphaSpeed * 1000f).toLong() else 0L
        val alpha = if (ageMs <= climbMs) {
            smoke.startAlpha + smoke.alphaSpeed * age
        } else {
            // The fade runs linearly from topAlpha to 0 over fadeAlphaPhaseMs, which is kept at
            // least 1 so the division never divides by zero.
            val fade = (ageMs - climbMs).toFloat() / smoke.fadeAlphaPhaseMs.coerceAtLeast(1L)
            smoke.topAlpha * (1f - fade)
        }
        // After fading out, the sprite is hidden but not removed, so start can reuse the puff;
        // only dispose removes the sprite.
        if (alpha <= 0f && ageMs > climbMs) {
            finish()
            return
        }
        sprite.alpha = alpha.coerceIn(0f, 1f)
    }

    fun finish() {
        finished = true
        sprite.isVisible = false
    }

    fun dispose() {
        finished = true
        sprite.parent?.removeChild(sprite)
        sprite.dispose()
    }

    companion object {
        private const val RISE_PER_TICK = 1.5f
    }
}
