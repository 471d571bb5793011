/*
 * Moves a Man through three phases, one per tick: walk out to endX, stand facing the front for a
 * random time, walk back to startX, then finish.
 */
package yo.lib.gl.town.man

import app.script.AnimationScript
import rs.lib.mp.math.RandomUtil

/**
 * A man comes out on a balcony: he walks in profile from startX to endX, turns to the front and
 * stands a while (3 to 15 s), then walks back to startX and the script finishes.
 */
class ManBalconyScript(private val man: Man) : AnimationScript() {
    /**
     * startX and endX must be set before start; doStart places the man at startX.
     */
    @JvmField
    var startX = 0
    @JvmField
    var endX = 0
    private var phase = WALK_OUT
    private var standMs = 0f

    /**
     * Pixels per ms scaled by the landscape's vector scale; at scale 1, a 16 ms tick moves 0.32
     * px.
     */
    private val speed: Float
        get() = 0.02f * man.landscapeVectorScale

    override fun doStart() {
        phase = WALK_OUT
        man.setScreenX(startX.toFloat())
        walkTowards(endX)
    }

    private fun walkTowards(x: Int) {
        man.getManBody().selectArmature("Profile")
        // Direction 1 when the target lies left of the man, otherwise 2, even when he is already
        // there.
        man.setDirection(if (x < man.getScreenX()) 1 else 2)
    }

    /** Moves towards x; true on arrival. */
    private fun step(x: Int, delta: Long): Boolean {
        val current = man.getScreenX()
        val d = x - current
        val dx = speed * delta
        // Snaps onto the target once it is within one tick's move, so he never overshoots; for
        // example, 0.2 px away with dx 0.32 lands him exactly on it.
        if (Math.abs(d) <= dx) {
            man.setScreenX(x.toFloat())
            return true
        }
        man.setScreenX(current + Math.signum(d) * dx)
        return false
    }

    override fun doTick(delta: Long) {
        when (phase) {
            WALK_OUT -> if (step(endX, delta)) {
                phase = STAND
                // A fresh stand time is drawn each run, from 3000 to 15000 ms.
                standMs = RandomUtil.randomFloat(3000f, 15000f)
                man.getManBody().selectArmature("Front")
            }
            STAND -> {
                // The whole delta is subtracted, so the stand can end up to one tick past its
                // drawn time.
                standMs -= delta
                if (standMs <= 0) {
                    phase = WALK_BACK
                    walkTowards(startX)
                }
            }
            // finish runs once he reaches startX; the phase stays WALK_BACK.
            WALK_BACK -> if (step(startX, delta)) finish()
        }
    }

    private companion object {
        const val WALK_OUT = 0
        const val STAND = 1
        const val WALK_BACK = 2
    }
}
