package rs.lib.mp.ui.part

import rs.lib.mp.display.DisplayContainer

/**
 * A container whose content counts as visible while it is on the stage and visible itself.
 * Subclasses follow [isContentVisible] to start or stop work that only visible content needs.
 */
open class ContentPart : DisplayContainer() {
    open var isContentVisible: Boolean = false
        protected set

    override fun doStageAdded() {
        super.doStageAdded()
        updateContentVisible()
    }

    override fun doStageRemoved() {
        isContentVisible = false
        super.doStageRemoved()
    }

    override fun doVisibleChange(visible: Boolean) {
        super.doVisibleChange(visible)
        updateContentVisible()
    }

    protected fun updateContentVisible() {
        isContentVisible = stage != null && isVisible
    }
}
