/*
 * Hud is a box whose layout stretches each box child to its own width. HudReadConflict holds one
 * level and signals only when the value really changes.
 */
package yo.app.scene

import rs.lib.mp.ui.core.UiBox

/**
 * The screen's heads-up display: the layer of panels and buttons over the landscape. Its
 * controllers put their views in it; the screen moves it up and down.
 */
class Hud : UiBox() {
    override fun doLayout() {
        for (child in children) {
            // Only widths are set here. Heights and positions are left to each child.
            if (child is UiBox) child.setWidth(width)
        }
    }
}

/**
 * The level (in screen pixels, from the top) below which the landscape has something the HUD
 * should not cover, or -1 when nothing; [onChange] fires when it moves.
 */
class HudReadConflict {
    @JvmField
    val onChange = rs.lib.mp.event.Signal<rs.lib.mp.event.Event>()
    var level = -1
        private set

    fun setLevel(value: Int) {
        // An equal value returns before dispatching, so listeners hear only real moves.
        if (level == value) return
        level = value
        onChange.dispatch(null)
    }
}
