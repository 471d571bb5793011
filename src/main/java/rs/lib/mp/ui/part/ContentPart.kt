/*
 * Derives two flags for a container and calls a hook only when a flag changes. Content visible
 * means on a stage, visible and not disposed; content play means content visible with play on.
 * Stage add and remove, visibility changes and dispose recompute visibility, and setPlay
 * recomputes play. Layout is lazy: setSize or invalidate marks it dirty, and updateTransform calls
 * validate, which runs doLayout once both sizes are real numbers.
 */
package rs.lib.mp.ui.part

import rs.lib.mp.display.DisplayContainer

/**
 * A container whose content counts as visible while it is on the stage and visible itself.
 * Subclasses follow [isContentVisible] to start or stop work that only visible content needs
 * (doContentVisible), and content play (doContentPlay: visible and set to play). A size change
 * asks for a layout, run (doLayout) before the next frame while the content is visible.
 */
open class ContentPart : DisplayContainer() {
    open var isContentVisible: Boolean = false
        protected set(value) {
            if (field == value) return
            field = value
            // doContentVisible runs before updateContentPlay, so a subclass always gets the
            // visibility hook first, then any resulting play change.
            doContentVisible(value)
            updateContentPlay()
        }

    /**
     * Play starts on, so content plays as soon as it becomes visible unless setPlay(false) came
     * first.
     */
    private var play = true
    private var contentPlay = false
    /**
     * Starts dirty so that the first layout runs once a size is known.
     */
    private var invalid = true
    /**
     * NaN means no size yet; validate does not lay out until both sizes are set.
     */
    private var w = Float.NaN
    private var h = Float.NaN

    fun isPlay(): Boolean = play

    open fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        updateContentPlay()
    }

    fun isContentPlay(): Boolean = contentPlay

    open fun getWidth(): Float = w

    open fun getHeight(): Float = h

    open fun setSize(width: Float, height: Float) {
        // NaN never equals itself, so setting NaN again still invalidates.
        if (w == width && h == height) return
        w = width
        h = height
        invalidate()
    }

    fun invalidate() {
        invalid = true
    }

    /** Lays out now if a layout was asked for and there is a size. */
    fun validate() {
        // When the size is missing, invalid stays true and the layout waits for a later validate.
        if (!invalid || w.isNaN() || h.isNaN() || isDisposed) return
        invalid = false
        doLayout()
    }

    protected open fun doContentVisible(visible: Boolean) {}

    protected open fun doContentPlay(play: Boolean) {}

    protected open fun doLayout() {}

    private fun updateContentPlay() {
        val value = isContentVisible && play
        if (contentPlay == value) return
        contentPlay = value
        doContentPlay(value)
    }

    override fun updateTransform() {
        // Layout runs here only for visible content; hidden parts keep the dirty flag until they
        // are shown and transformed.
        if (invalid && isContentVisible) validate()
        super.updateTransform()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateContentVisible()
    }

    override fun doStageRemoved() {
        // Cleared before the base class handles the removal, so the subclass hooks run first.
        isContentVisible = false
        super.doStageRemoved()
    }

    override fun doVisibleChange(visible: Boolean) {
        super.doVisibleChange(visible)
        updateContentVisible()
    }

    override fun dispose() {
        if (isDisposed) return
        // The hooks see visibility go false while the part is not yet marked disposed.
        isContentVisible = false
        super.dispose()
    }

    protected fun updateContentVisible() {
        isContentVisible = stage != null && isVisible && !isDisposed
    }
}
