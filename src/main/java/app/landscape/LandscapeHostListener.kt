/*
 * Handles events raised by a landscape's host: each event is logged, and an "openAlarmClock" event
 * starts AlarmListActivity from the shared context, clearing activities above an existing
 * instance; other types are only logged.
 */
package app.landscape

import android.app.Activity
import android.content.Intent
import rs.lib.mp.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.gl.stage.landscape.LandscapeHostEvent
import rs.lib.mp.ContextHolder

class LandscapeHostListener : EventListener<Event> {
    override fun onEvent(event: Event?) {
        // The cast throws if any other Event type is delivered.
        val e = event as LandscapeHostEvent
        Log2.log("onLandscapeHostEvent(), e.type=" + e.getType())
        val activity = ContextHolder.getContext()
        if (e.getType() == "openAlarmClock") {
            val intent = Intent(activity, AlarmListActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // A non-Activity context needs a new task to start the activity
            if (activity !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            activity.startActivity(intent)
        }
    }
}
