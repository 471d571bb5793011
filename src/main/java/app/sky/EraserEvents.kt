/*
 * Writes each eraser event string to the log under the EraserEvents tag.
 */
package app.sky

import rs.lib.mp.Log2

/** The sky eraser's user events, written to the log. */
object EraserEvents {
    @JvmStatic
    fun log(event: String) {
        Log2.log("EraserEvents", event)
    }
}
