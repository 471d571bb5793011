/*
 * Builds the moon from three sprites stacked back to front: a back disc, a body showing the last
 * phase frame, and a shadow movie clip with one frame per phase. setPhase selects the shadow
 * frame, and setDarkSideColor tints the back and the shadow together. In debug builds each tap on
 * the moon advances a test phase, so all frames can be checked by hand.
 */
package yo.lib.gl.stage.sky.space

import rs.lib.mp.Config
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.MovieClip
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.Sprite
import rs.lib.mp.display.SubTexture
import rs.lib.mp.display.TextureAtlas
import rs.lib.ui.gesture.TapListener
import rs.lib.mp.util.StringUtils

class Moon(atlas: TextureAtlas) : DisplayContainer() {
    private val shadow: MovieClip
    private val back: Sprite
    /**
     * Test phase used only by the tap handler, which wraps it from above 1.02 back to 0.
     */
    private var debugMoonPhase = 0.0f
    private val tapListener = TapListener()

    val body: Sprite

    private val onTap = object : TapListener.Callback {
        override fun handle(e: MouseEvent) {
            debugMoonPhase += 0.05f
            if (debugMoonPhase > 1.02) debugMoonPhase = 0.0f
            setPhase(debugMoonPhase)
        }
    }

    init {
        name = "Moon"

        if (Config.debug) {
            isInteractive = true
        }

        val frames = ArrayList<SubTexture>()
        // Frames are read in order until the first missing texture, and construction fails if
        // there are fewer than FRAME_COUNT.
        for (i in 0 until FRAME_COUNT) {
            val frame = atlas.getTexture("moon_phase_" + StringUtils.formatNumber(i)) ?: break
            frames.add(frame)
        }
        if (frames.size < FRAME_COUNT) throw IllegalStateException("Required value was null.")

        val texture = atlas.getTexture("moon_back")
        back = Sprite(texture)
        back.name = "back"

        val middleX = back.width / 2
        val middleY = back.height / 2
        back.pivotX = middleX
        back.pivotY = middleY
        addChild(back)

        // Index 15 is the last of the 16 frames.
        val emptyBack = frames[15]
        body = Sprite(emptyBack)
        body.name = "body"
        body.pivotX = body.width / 2
        body.pivotY = body.height / 2
        body.blendMode = 1
        addChild(body)

        shadow = MovieClip(frames.toTypedArray())
        shadow.name = "shadow"
        shadow.pivotX = shadow.width / 2
        shadow.pivotY = shadow.height / 2
        shadow.color = 0xffffff
        // The shadow is drawn at 110% scale so it covers the edge of the body.
        shadow.scaleX = 1.1f
        shadow.scaleY = 1.1f
        addChild(shadow)
    }

    override fun doAdded() {
        super.doAdded()
        if (Config.debug) {
            tapListener.attach(this, onTap)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (Config.debug) {
            tapListener.detach()
        }
    }

    fun setDarkSideColor(value: Int) {
        back.color = value
        shadow.color = value
    }

    fun setPhase(phase: Float) {
        var visible = true
        // Maps phase to a frame in the opposite direction: phase 0 gives 16 and then 15, phase 0.5
        // gives int(8.5)-1 = 7, and phase 0.94 gives int(1.02)-1 = 0.
        var index = ((1 - phase) * 17).toInt() - 1
        if (index == 16) {
            // keep the index within the shadow frames
            index--
        }
        // A negative index happens above about 0.941; past 0.95 the shadow is hidden, and in
        // between frame 0 is shown.
        if (index < 0) {
            if (phase > 0.95) {
                visible = false
            }
            index = 0
        }
        shadow.isVisible = visible
        if (visible) {
            shadow.gotoAndStop(index)
        }
    }

    fun setShadowRotation(value: Float) {
        shadow.rotation = value
    }

    companion object {
        private const val FRAME_COUNT = 16
    }
}
