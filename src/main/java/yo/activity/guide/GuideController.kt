/*
 * Builds the main screen's guide dialogs in the host fragment's activity and acts on their
 * buttons: it opens the store page, switches the landscape of the model's location, or launches
 * the purchase screen. startDueGuides starts at most one due prompt per call, and the
 * blocked-notification alert comes before the sale launch. lastDialog holds the dialog shown most
 * recently.
 */
package yo.activity.guide

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import rs.lib.mp.Log2
import rs.lib.mp.locale.Localization
import yo.host.HostApp
import yo.host.billing.PurchaseLauncher
import yo.host.model.options.PreferenceStore
import yo.host.model.options.ReminderOptions
import yo.host.model.HostModel
import yo.lib.mp.model.location.LocationInfos

/**
 * Shows the main screen's guides: prompts that lead the user to a new version, a landscape or a
 * feature. [lastDialog] is the one open now.
 */
class GuideController(val host: ControllerHost) {
    var lastDialog: AlertDialog? = null
        private set

    /**
     * The positive button runs action when one is given, and only a dialog with an action gets a
     * Cancel button, so info dialogs show a single button; requireActivity throws if the fragment
     * is not attached.
     */
    fun showDialog(title: String?, message: String?, buttonText: String, action: (() -> Unit)?): AlertDialog {
        val builder = AlertDialog.Builder(host.getFragment().requireActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText) { _, _ -> action?.invoke() }
        if (action != null) builder.setNegativeButton(Localization.get("Cancel"), null)
        return builder.show().also { lastDialog = it }
    }

    /** A newer version is out: the button opens the app's store page. */
    fun showUpdateGuide(title: String?) {
        showDialog(title ?: Localization.get("Update"), Localization.get("A new version is available."), Localization.get("Update")) {
            openUrl(HostModel.storeUrl)
        }
    }

    /** A landscape to try: the button shows it at the selected location. */
    fun showLandscape(title: String?, message: String?, landscapeId: String) {
        showDialog(title, message, Localization.get("Open")) { selectLandscape(landscapeId) }
    }

    /** Shows [landscapeId] at the selected location. */
    fun selectLandscape(landscapeId: String) {
        val model = HostApp.geti().model.landscapeModel
        // When LocationInfos has no entry for the model's location id, nothing is changed.
        val info = LocationInfos.get(model.getLocationId()) ?: return
        info.landscapeId = landscapeId
        info.apply()
        model.invalidate()
        model.apply()
    }

    /**
     * The guides due when the main screen is up, one at a time: the alert that the ongoing
     * notification is blocked (again at the time its "Remind Me Later" set), else the sale
     * reminder ("sale": its due time, -1 for never) while a sale is on and the app isn't unlocked.
     */
    fun startDueGuides() {
        val now = PreferenceStore.currentTime()
        val alertTime = ReminderOptions.getNextTime("temperatureNotificationMissing")
        // -1 means the reminder is off; otherwise it is due once now reaches the stored time, e.g.
        // an alert time of 1000 and a now of 1500 starts the alert.
        if (NotificationAlertController.canShowAlert() && alertTime != -1L && now >= alertTime) {
            NotificationAlertController(host).start()
            // Returning here keeps the sale prompt from opening over the alert in the same call.
            return
        }
        val saleTime = PreferenceStore.getLong("sale", 0L)
        val app = HostApp.geti()
        // The launch needs all four: sale not switched off (-1), due, a nonzero sale percent from
        // remote config, and no unlock; with no stored value, the default 0 makes it due at once.
        if (saleTime != -1L && now >= saleTime && app.remoteConfig.getSalePercent() != 0L && !app.model.serverState.isUnlocked()) {
            PurchaseLauncher.launch(host.getFragment().requireContext(), true)
        }
    }

    fun openUrl(url: String) {
        try {
            host.getFragment().requireActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log2.exception(e)
        }
    }
}
