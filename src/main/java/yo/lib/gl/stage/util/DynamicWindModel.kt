/*
 * Turns the context's wind speed into a gusty value. Each weather change resets the generator's
 * base, radius and rate range from that speed, and every generator change is passed on as a change
 * event. Listeners read getSpeed after a change. The context listener is moved on setContext and
 * removed on dispose. The generator only ticks while setPlay is on.
 */
package yo.lib.gl.stage.util

import app.weather.thunder.ContextDelta
import app.weather.thunder.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import kotlin.math.abs

/**
 * The landscape's wind as it blows now: the weather's wind speed with gusts around it (a
 * [DynamicWindSpeedGenerator] whose base follows the context's wind). [getSpeed] is NaN while the
 * weather has no wind.
 */
class DynamicWindModel {
    @JvmField
    val onChange = EventDispatcher<Event>()

    private val generator = DynamicWindSpeedGenerator()
    private var context: LandscapeContext? = null
    private var baseSpeed = Float.NaN

    /**
     * Forwards each generator change, so listeners see every gust step.
     */
    private val onGeneratorChange: (Event) -> Unit = { onChange.dispatch(Event("change")) }

    private val onContextChange: (DeltaEvent) -> Unit = { e ->
        val delta = e.delta as? ContextDelta
        if (delta == null || delta.all || delta.weather) update()
    }

    init {
        generator.setFps(10f)
        generator.onChange.add(onGeneratorChange)
    }

    fun setContext(value: LandscapeContext?) {
        context?.onChange?.remove(onContextChange)
        context = value
        value?.onChange?.add(onContextChange)
        // Recomputes at once, so a null context yields NaN and a change event straight away.
        update()
    }

    fun setPlay(value: Boolean) {
        generator.setPlay(value)
    }

    fun isPlay(): Boolean = generator.isPlay()

    fun getSpeed(): Float = if (baseSpeed.isNaN()) Float.NaN else generator.value

    private fun update() {
        val speed = context?.getWindSpeed() ?: Float.NaN
        baseSpeed = speed
        if (speed.isNaN()) {
            // The event still goes out so listeners learn that the wind is gone; the generator
            // keeps its old settings.
            onChange.dispatch(Event("change"))
            return
        }
        val s = abs(speed)
        // Gusts grow with the wind: a fifth of the speed either way, faster in a strong wind.
        generator.setRadius(s / 5f)
        // Example: 15 m/s gives a radius of 3 and a rate of (15 + 5) / 10 = 2, so each target is
        // approached at 0.5 to 2 units per second.
        val rate = (s + 5f) / 10f
        generator.setInterpolationFunctor(DynamicWindSpeedGenerator.SimpleInterpolationFunctor(rate / 4f, rate))
        // Radius and rate use the absolute speed, but the base keeps its sign, so the direction is
        // preserved.
        generator.setBaseValue(speed)
        onChange.dispatch(Event("change"))
    }

    fun dispose() {
        context?.onChange?.remove(onContextChange)
        context = null
        generator.dispose()
        onChange.removeAll()
    }
}
