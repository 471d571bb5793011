/*
 * Wraps a host request type. getType() exposes the type to Java callers, and OPEN_ALARM_CLOCK is
 * the one type named here.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.event.Event

/**
 * A request from a landscape to the host UI (for example "openAlarmClock"), sent through
 * [MpLandscape.dispatchHostEvent].
 */
class LandscapeHostEvent(type: String) : Event(type) {
    fun getType(): String = type

    companion object {
        const val OPEN_ALARM_CLOCK = "openAlarmClock"
    }
}
