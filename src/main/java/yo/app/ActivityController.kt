/*
 * Starts an outside screen for a result under its own request code. When the fragment passes the
 * result back, it is dispatched as an Event whose array holds true, the result code and the
 * returned data.
 */
package yo.app

import android.content.Intent
import androidx.fragment.app.Fragment
import rs.lib.mp.event.Signal

/**
 * Starts another app's screen (a share target) from a fragment and reports when the user comes
 * back: [eventListeners] gets an [Event] whose values are (true, resultCode, data). The owning
 * fragment forwards its onActivityResult to [onActivityResult].
 */
class ActivityController {
    class Event(@JvmField val values: Array<Any?>)

    @JvmField
    val eventListeners = Signal<Event>()

    fun launch(fragment: Fragment, intent: Intent) {
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Returns true when the result belongs to a screen started here. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results with another request code, such as ActivityResultController's, are left to other
        // handlers.
        if (requestCode != REQUEST_CODE) return false
        eventListeners.dispatch(Event(arrayOf(true, resultCode, data)))
        return true
    }

    companion object {
        const val REQUEST_CODE = 0x5a18
    }
}
