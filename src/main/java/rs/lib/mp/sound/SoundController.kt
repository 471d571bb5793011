package rs.lib.mp.sound

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * The app-wide sound setting the players follow: the volume (0 mutes) and the assets folder the
 * sounds are read from. Players listen to [onChange].
 */
class SoundController(assetsPath: String?) {
    @JvmField
    val onChange = EventDispatcher<Event>()

    private var volume = 1f
    private var assetsPath: String? = assetsPath

    fun getVolume(): Float = volume

    fun setVolume(value: Float) {
        val v = value.coerceIn(0f, 1f)
        if (volume == v) return
        volume = v
        onChange.dispatch(Event("change"))
    }

    fun getAssetsPath(): String? = assetsPath

    fun setAssetsPath(value: String?) {
        if (assetsPath == value) return
        assetsPath = value
        onChange.dispatch(Event("change"))
    }
}
