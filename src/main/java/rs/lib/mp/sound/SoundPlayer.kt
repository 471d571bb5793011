package rs.lib.mp.sound

import rs.lib.mp.thread.ThreadController

/**
 * Plays sounds under a [SoundController], on the thread that created it.
 */
abstract class SoundPlayer(private val controller: SoundController) {
    private val threadController: ThreadController = ThreadController.current() ?: ThreadController.main()

    /** Muted players play nothing, whatever the volume. */
    var isMuted = false

    fun getController(): SoundController = controller

    fun getThreadController(): ThreadController = threadController

    abstract fun setEnabled(value: Boolean)

    /** [pan] -1 (left) .. 1 (right); [loop] as SoundPool counts it (0 once, -1 forever). */
    abstract fun play(path: String, volume: Float, pan: Float, loop: Int)

    abstract fun dispose()
}
