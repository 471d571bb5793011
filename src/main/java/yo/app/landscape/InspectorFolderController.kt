/*
 * Keeps the phase alongside a Folder's open flag. The phase moves while a gesture or the tween is
 * active, and finishPhase turns it back into the flag, snapping it to 0 or 1. The tween reads the
 * phase and writes it through setPhase, and its end calls finishPhase, so an animated phase
 * finishes by itself.
 */
package yo.app.landscape

import rs.lib.mp.animator.FloatTween
import rs.lib.mp.ui.core.UiBox
import yo.app.scene.HudController
import yo.app.scene.LandscapeScreen

/**
 * The inspector folder of the HUD: a panel that opens and closes. Scrolling moves it through a
 * phase (0 closed .. 1 open): [startPhase] begins one, [setPhase] follows the finger, and
 * [finishPhase] or [animatePhase] end it open or closed.
 */
class InspectorFolderController(screen: LandscapeScreen) : HudController(screen) {
    /** The folder's open state. */
    class Folder {
        private var open = false

        fun isOpen(): Boolean = open

        fun setOpen(value: Boolean) {
            open = value
        }
    }

    /** The folder's panel; only an expandable panel shows its full height when open. */
    class Panel : UiBox() {
        private var expandable = true

        fun isExpandable(): Boolean = expandable

        fun setExpandable(value: Boolean) {
            expandable = value
        }
    }

    private val folder = Folder()
    private val panel = Panel()
    private var phase = 0f
    private var phaseActive = false
    private val tween = FloatTween({ phase }, { setPhase(it) })

    init {
        getView().addChild(panel)
        tween.setDuration(250L)
        tween.onFinish.add { finishPhase() }
        reflectPhase()
    }

    fun getFolder(): Folder = folder

    fun getPanel(): Panel = panel

    fun getPhase(): Float = phase

    fun isPhaseActive(): Boolean = phaseActive

    /** Starts moving the folder towards open or closed. */
    fun startPhase(open: Boolean) {
        // Cancelling hands the phase to the finger. If a phase was already active, as during an
        // animation, it carries on from its current value instead of jumping to the folder's
        // state.
        tween.cancel()
        if (!phaseActive) {
            phase = if (folder.isOpen()) 1f else 0f
        }
        phaseActive = true
        panel.setVisible(true)
    }

    fun setPhase(value: Float) {
        // The value is clamped, so a drag past either end stays in range; for example, 1.3 becomes
        // 1.
        phase = value.coerceIn(0f, 1f)
        reflectPhase()
    }

    /** Animates the phase to its end, open or closed, and then finishes it. */
    fun animatePhase(open: Boolean) {
        tween.cancel()
        tween.setTarget(if (open) 1f else 0f)
        tween.start()
    }

    /** Ends the phase: the folder is open when the phase stands at 1 (or past halfway). */
    fun finishPhase() {
        tween.cancel()
        phaseActive = false
        // Exactly 0.5 counts as closed, while 0.6 opens the folder and snaps the phase to 1.
        val open = phase > 0.5f
        folder.setOpen(open)
        phase = if (open) 1f else 0f
        if (open) panel.setExpandable(true)
        reflectPhase()
    }

    private fun reflectPhase() {
        // Alpha follows the phase and the panel hides at 0, so a closed folder draws nothing.
        panel.alpha = phase
        panel.setVisible(phase > 0f)
    }
}
