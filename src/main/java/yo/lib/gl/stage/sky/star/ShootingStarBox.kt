/*
 * Launches shooting stars across the sky on a random timer and when the user presses on the sky
 * sheet. The tick listener is on the timer only while content is visible, and doContentPlay starts
 * or stops the timer. Each tick shoots a star once the box has a width and then sets a new random
 * delay. Stars report back through starAdded and starRemoved, which keep the list that is finished
 * on dispose.
 */
package yo.lib.gl.stage.sky.star

import rs.lib.mp.Log2
import rs.lib.mp.FloatRange
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.ColorStop
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.math.RandomUtil
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.time.RepeatTimer
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.Sky
import yo.lib.gl.stage.sky.SkyBox

class ShootingStarBox(sky: Sky) : SkyBox(sky) {
    var airCoverGradient: ArrayList<ColorStop>? = null
    var starScale = 1.0f
    private val stars = ArrayList<ShootingStar>()
    /**
     * Starts with a 1 second delay; each tick then replaces it through scheduleNextShoot.
     */
    private val timer = RepeatTimer(1000)
    private val tempAlphaColor = AlphaColor()
    private val tick = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Width stays NaN until the box is laid out, so no star is shot before then.
            if (!width.isNaN()) {
                shootStar()
            }
            scheduleNextShoot()
        }
    }

    private fun onSkySheetMotion(event: MouseEvent?) {
        event as MouseEvent
        // Every sheet motion event is marked consumed, but only a press shoots a star.
        event.consumed = true
        if (event.isDown) {
            shootStar()
        }
    }

    private fun scheduleNextShoot() {
        // The usual gap is 10 to 40 seconds; the rare branch below gives 0 to 200 ms, so two stars
        // come close together.
        val delayMs = (RandomUtil.randomInRange(FloatRange(10F, 40F)) * 1000).toLong()
        // Probability of triggering it if it happens once in on avg 1/0.01 = 100 calls.
        val rarePr = 0.01
        val nextDelayMs = if (Math.random() < rarePr) RandomUtil.randomInRange(FloatRange(0F, 200F)).toLong() else delayMs
        timer.setDelay(nextDelayMs)
        timer.start()
    }

    override fun doBeforeChildrenDispose() {
        for (i in stars.size downTo 1) {
            // finish() leads to starRemoved(), so the first star is taken each time
            stars[0].finish()
        }
    }

    override fun doContentPlay(playing: Boolean) {
        if (timer.isRunning == playing) return
        timer.isRunning = playing
    }

    override fun doContentVisible(visible: Boolean) {
        if (visible) {
            timer.onTick.add(tick)
        } else {
            timer.onTick.remove(tick)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val sky = sky
        (sky as ClassicSky).sheet.onMotion.subscribe(this::onSkySheetMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val sky = sky
        (sky as ClassicSky).sheet.onMotion.unsubscribe(this::onSkySheetMotion)
    }

    fun shootStar() {
        ShootingStar(this).start()
    }

    fun starAdded(star: ShootingStar) {
        // Stars fade as the air gradient grows more opaque at the box height, e.g. a gradient
        // alpha of 0.3 gives star alpha 0.7.
        var alpha = 1.0f - skyModel.airGradient.interpolate(height, tempAlphaColor).alpha
        star.alpha = alpha
        star.scaleX = starScale
        star.scaleY = starScale
        stars.add(star)
    }

    fun starRemoved(star: ShootingStar) {
        var index = stars.indexOf(star)
        // Removing a star that is not in the list only logs a warning.
        if (index == -1) {
            Log2.warning("Star not found")
            return
        }
        stars.removeAt(index)
    }

}
