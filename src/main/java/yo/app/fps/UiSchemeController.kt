/*
 * Recomputes both properties on every context change and every landscape switch. attach also runs
 * it once, so the scheme is right before any event arrives. detach removes the listeners from
 * whatever context the host returns at that moment.
 */
package yo.app.fps

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.ui.core.UiManager
import yo.lib.gl.stage.LandscapeHost

/**
 * Keeps the UI's colour scheme with the landscape's time of day: the UI manager's "color" (the
 * backdrop colour of bubbles and buttons) and "alpha" (its opacity) are set for day or night.
 */
class UiSchemeController(private val uiManager: UiManager, private val host: LandscapeHost) {
    private val onContextChange = EventListener<DeltaEvent> { update() }
    private val onSwitch = EventListener<Event> { update() }

    fun attach() {
        host.getContext().onChange.add(onContextChange)
        host.onLandscapeSwitch.add(onSwitch)
        update()
    }

    private fun update() {
        val night = host.getContext().dayModel.isNight()
        uiManager.setProperty("color", if (night) NIGHT_COLOR else DAY_COLOR)
        // Night uses a lower opacity than day: 0.4 against 0.6.
        uiManager.setProperty("alpha", if (night) NIGHT_ALPHA else DAY_ALPHA)
    }

    fun detach() {
        host.getContext().onChange.remove(onContextChange)
        host.onLandscapeSwitch.remove(onSwitch)
    }

    companion object {
        const val DAY_COLOR = 0x1f3a5a
        const val NIGHT_COLOR = 0x000000
        const val DAY_ALPHA = 0.6f
        const val NIGHT_ALPHA = 0.4f
    }
}
