/*
 * Construction posts show to the main looper. Setters called right after construction on the main
 * thread (callback, icon, trial days, cancelable, title, message) are therefore in place when show
 * builds the dialog. The positive button reads the callback only when it is tapped.
 */
package yo.host.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization

/**
 * A dialog offering one paid feature ([tab] is its page in the purchase screen). It shows itself
 * once its maker has set it up; tapping the offer runs the callback, and [onCloseSignal] goes out
 * when the dialog closes.
 */
class PaidFeatureOffer(private val activity: Activity?, var title: String, var message: String?, val tab: Int) {
    val onCloseSignal = Signal<Event>()
    var cancelable = true
    private var drawableId = 0
    private var trialDaysCounter = 0
    private var callback: (() -> Unit)? = null
    var dialog: AlertDialog? = null
        private set

    init {
        Handler(Looper.getMainLooper()).post { show() }
    }

    fun setDrawableId(id: Int) {
        drawableId = id
    }

    /** The days left to try the feature; shown with the message while some are left. */
    fun setTrialDaysCounter(days: Int) {
        trialDaysCounter = days
    }

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    private fun show() {
        // With no activity, or one that is finishing, no dialog appears, dialog stays null and
        // onCloseSignal never fires.
        val activity = activity ?: return
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(cancelable)
            .setPositiveButton(Localization.translate("Get Full Version")) { _, _ -> callback?.invoke() }
            .setNegativeButton(Localization.translate("Close"), null)
            .setOnDismissListener { onCloseSignal.dispatch(Event("close")) }
        val trial = if (trialDaysCounter > 0) Localization.format("Trial days left: {0}", trialDaysCounter) else null
        // The message and the trial line are joined by a blank line, and with neither no message
        // is set. Example: "Sky" with 3 days left gives "Sky", a blank line, then the trial text
        // with 3.
        listOfNotNull(message, trial).takeIf { it.isNotEmpty() }?.let { builder.setMessage(it.joinToString("\n\n")) }
        if (drawableId > 0) builder.setIcon(drawableId)
        // The dismiss listener fires onCloseSignal whichever button, Back or outside tap closed
        // the dialog.
        dialog = builder.show()
    }
}
