/*
 * Drives everything from one phase that runs from 0 to 1 over the lifetime. The tween writes the
 * phase through setPhase, which derives scale and alpha, and the tween's end calls finish. The
 * settings are read only in start, which lays out the backdrop, places the bubble and adds it to
 * the screen.
 */
package yo.app.landscape

import rs.lib.mp.animator.FloatTween
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.Sprite
import rs.lib.mp.display.text.TextFactory
import rs.lib.mp.display.text.TextField
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.screen.Screen

/**
 * A message shown for a while over the screen: text on a rounded backdrop at an anchor point.
 * Once started it grows from the start scale to the end scale over its lifetime, fades in, and in
 * the second half fades out ([onFadeOut] when that begins); then it leaves the screen and
 * [onFinish] fires.
 */
class MessageBubble(textFactory: TextFactory, private val screen: Screen) : DisplayContainer() {
    @JvmField
    val onFadeOut = Signal<Event>()
    @JvmField
    val onFinish = Signal<Event>()
    @JvmField
    var anchorX = 0f
    @JvmField
    var anchorY = 0f
    @JvmField
    var color = 0
    @JvmField
    var colorAlpha = 0.6f
    private var align = ALIGN_CENTER
    private var startScale = 1f
    private var endScale = 1f
    private var lifetime = 2000L
    private val background = Sprite()
    private val textField: TextField = textFactory.createTextField()
    private var phase = 0f
    private var fadingOut = false
    private val tween = FloatTween({ phase }, { setPhase(it) })

    init {
        addChild(background)
        addChild(textField)
        tween.interpolator = null
        tween.onFinish.add { finish() }
    }

    fun getTextField(): TextField = textField

    fun setAlign(value: Int) {
        align = value
    }

    fun setStartScale(value: Float) {
        startScale = value
    }

    fun setEndScale(value: Float) {
        endScale = value
    }

    fun setLifetime(ms: Long) {
        lifetime = ms
    }

    fun isRunning(): Boolean = tween.isRunning()

    fun start() {
        // The backdrop pads the text by half the font size: a 20 px font and 100 by 20 text give a
        // 120 by 40 backdrop.
        val pad = textField.fontStyle.size / 2f
        background.color = color
        background.alpha = colorAlpha
        background.setSize(textField.width + 2 * pad, textField.height + 2 * pad)
        textField.x = pad
        textField.y = pad
        pivotX = background.width / 2f
        // The pivot is the backdrop's centre, or its top middle for ALIGN_TOP, so a top-aligned
        // bubble hangs below its anchor and grows downward.
        pivotY = if (align == ALIGN_CENTER) background.height / 2f else 0f
        x = anchorX
        y = anchorY
        screen.addChild(this)
        // Set before the tween starts, so the first frame shows the bubble invisible at its start
        // scale.
        setPhase(0f)
        tween.setDuration(lifetime)
        tween.setTarget(1f)
        tween.start()
    }

    private fun setPhase(value: Float) {
        phase = value
        val s = startScale + (endScale - startScale) * value
        scaleX = s
        scaleY = s
        alpha = when {
            // The bubble fades in over the first tenth and out over the second half: phase 0.05
            // gives alpha 0.5, 0.75 gives 0.5, and 1 gives 0.
            value < 0.1f -> value / 0.1f
            value < 0.5f -> 1f
            else -> (1f - value) / 0.5f
        }
        // The flag keeps onFadeOut to a single dispatch.
        if (value >= 0.5f && !fadingOut) {
            fadingOut = true
            onFadeOut.dispatch(Event("fadeOut"))
        }
    }

    private fun finish() {
        parent?.removeChild(this)
        // Listeners of onFinish run before the bubble is disposed.
        onFinish.dispatch(Event("finish"))
        dispose()
    }

    companion object {
        const val ALIGN_CENTER = 0
        const val ALIGN_TOP = 1
    }
}
