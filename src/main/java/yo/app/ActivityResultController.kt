/*
 * Starts a system screen for a result and reports a Result with an ok flag and the returned data.
 * A null or detached fragment gets an immediate Result with ok false and no launch.
 */
package yo.app

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.lib.mp.event.Signal

/**
 * Starts a system screen for a result from a fragment and reports the answer through [onResult].
 * The owning fragment forwards its onActivityResult to [onActivityResult].
 */
class ActivityResultController {

    /** The answer of the started screen: [ok] for RESULT_OK, [intent] the returned data. */
    class Result(@JvmField val ok: Boolean, @JvmField val intent: Intent?)

    @JvmField
    val onResult = Signal<Result>()

    fun startActivityForResult(fragment: Fragment?, intent: Intent) {
        if (fragment == null || !fragment.isAdded) {
            // Nobody can receive the answer: report it as not granted.
            onResult.dispatch(Result(false, null))
            return
        }
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Returns true when the result belongs to this controller. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // Only RESULT_OK counts as ok; a cancelled screen or any other code gives ok false.
        onResult.dispatch(Result(resultCode == Activity.RESULT_OK, data))
        return true
    }

    companion object {
        /**
         * This differs from ActivityController's code, so each controller claims only its own
         * results.
         */
        const val REQUEST_CODE = 0x5a17
    }
}
