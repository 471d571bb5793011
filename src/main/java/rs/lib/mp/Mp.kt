/*
 * A single shared instance, reached through get(), forwards posted work to the main
 * ThreadController and stores the time of the last touch. That field is volatile, so a read on
 * another thread sees the latest touch.
 */
package rs.lib.mp

import rs.lib.mp.thread.ThreadController

/**
 * The app runtime as the GL view sees it: posts work to the main thread and remembers when the
 * user last touched the screen.
 */
class Mp private constructor() {
    @Volatile
    var lastTouchTimeMs = 0L
        private set

    fun post(f: () -> Unit) {
        ThreadController.main().post(f)
    }

    /** Records a user touch. */
    fun touch() {
        lastTouchTimeMs = System.currentTimeMillis()
    }

    companion object {
        private val instance = Mp()

        @JvmStatic
        fun get(): Mp = instance
    }
}
