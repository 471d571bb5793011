package yo.lib.mp.gl.core

import rs.lib.mp.display.Stage
import yo.lib.gl.stage.CoreTexturesRepo

/**
 * The app's GL stage, which landscapes are put on (their `yostage`). The renderer's stage factory
 * makes it.
 */
open class YoStage : Stage() {
    init {
        threadStage.set(this)
    }

    /** The shared textures of the stage's renderer. */
    val coreTexturesRepo: CoreTexturesRepo
        get() = CoreTexturesRepo.get(checkNotNull(getRenderer()) { "stage without renderer" })

    companion object {
        private val threadStage = ThreadLocal<YoStage>()

        /** A stage factory for the renderer that makes YoStage. */
        @JvmField
        val FACTORY = Stage.Factory { renderer -> YoStage().also { it.renderer = renderer } }

        /** The stage last made on this thread (the GL thread's stage). */
        @JvmStatic
        fun getThreadInstance(): YoStage = checkNotNull(threadStage.get()) { "no stage on this thread" }

        @JvmStatic
        fun getInstance(): YoStage = getThreadInstance()
    }
}
