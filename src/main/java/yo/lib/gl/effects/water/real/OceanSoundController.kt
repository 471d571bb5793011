/*
 * Wraps one SoundLoop on SOUND_PATH, which is made active at construction, and forwards play and
 * volume to it until dispose. SetPlay stores the effective state, so asking to play in the winter
 * season leaves isPlay false and the loop stopped. LoadTask builds the controller inside a task
 * and fails with an error when it has no sound manager or the context is already disposed.
 */
package yo.lib.gl.effects.water.real

import app.sound.SoundLoop
import app.sound.SoundManager
import app.weather.thunder.LandscapeContext
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/**
 * The sea ambience: a looping surf sound that plays while the landscape plays and the sea is
 * liquid (the water layer turns it to ice in winter, and ice is silent); the landscape sets its
 * volume from the wind. Both the landscape and the water layer switch it on and off, so the
 * winter rule is kept here too.
 */
class OceanSoundController(soundManager: SoundManager, private val context: LandscapeContext) {
    private val loop = SoundLoop(soundManager, SOUND_PATH)
    private var isDisposed = false

    /** The sea sounds: asked to play, and not frozen. */
    var isPlay = false
        private set

    init {
        loop.setActive(true)
    }

    fun setPlay(play: Boolean) {
        if (isDisposed) return
        // The season is read on each call, so a change of season takes effect only at the next
        // setPlay.
        isPlay = play && context.day.seasonId != "winter"
        loop.setPlay(isPlay)
    }

    /** The loop's volume, 0..1. */
    var volume = 1f
        private set

    fun setVolume(volume: Float) {
        if (isDisposed) return
        this.volume = volume
        loop.setVolume(volume)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        loop.dispose()
    }

    /** Makes the controller on the sound manager of the landscape; fails when there is none. */
    class LoadTask(private val context: LandscapeContext, private val soundManager: SoundManager?) : Task() {
        private var controller: OceanSoundController? = null

        /**
         * CheckNotNull throws IllegalStateException when this is read before a successful start.
         */
        fun getSoundController(): OceanSoundController = checkNotNull(controller)

        override fun doStart() {
            if (soundManager == null || context.isDisposed) {
                errorFinish(RsError("error", "No sound for the sea"))
                return
            }
            controller = OceanSoundController(soundManager, context)
            done()
        }
    }

    companion object {
        const val SOUND_PATH = "yolib/ocean_surf.mp3"
    }
}
