/*
 * Subclasses Stage so that the renderer builds its stage through FACTORY, which also gives the new
 * stage its renderer before returning it.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.display.Stage

/**
 * The app's GL stage, which landscapes are put on (their `yostage`). The renderer's stage factory
 * makes it.
 */
open class YoStage : Stage() {
    companion object {
        /** A stage factory for the renderer that makes YoStage. */
        @JvmField
        val FACTORY = Stage.Factory { renderer -> YoStage().also { it.renderer = renderer } }
    }
}
