package lib.android.ui.input

import rs.lib.mp.display.MouseEvent

/**
 * Receives the pointer events of a renderer's stage before the display tree does.
 */
fun interface InputHandler {
    /** Returns true when the event was handled. */
    fun handle(e: MouseEvent): Boolean
}
