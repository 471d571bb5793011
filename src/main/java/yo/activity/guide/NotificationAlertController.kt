/*
 * Warns that the temperature shown in the status bar is gone because notifications are blocked,
 * and offers to open the system notification settings. On dismissal, a "Remind Me Later" checkbox
 * either schedules the next reminder, doubling the wait each time, or turns the reminder off. The
 * dialog builder is public and static so other callers can reuse it, while this controller shows
 * it and finishes once it is dismissed.
 */
package yo.activity.guide

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog

import rs.lib.android.system.SystemSettings

import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.model.options.NotificationOptions
import yo.host.model.options.ReminderOptions
import yo.host.model.options.TimeProvider

class NotificationAlertController(host: ControllerHost) : AbstractNotificationController(host) {

    private fun showRemindDialog() {
        val activity = host.getFragment().getActivity() ?: throw IllegalStateException("Required value was null.")
        // Finishing is tied to dismissal, so the controller ends however the dialog closes,
        // including after the positive button.
        val builder = createDialog(activity) { this.finish() }

        val dialog = builder.create()
        dialog.show()
    }

    override fun showContent() {
        showRemindDialog()
    }

    companion object {

        /**
         * Returns an unshown builder. The dismissed callback runs only after the reminder schedule
         * has been updated.
         */
        fun createDialog(activity: Activity, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(activity, R.layout.alert_check_box, null)
            val checkBox = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
            // Checked by default, so dismissing without touching the box schedules a later
            // reminder.
            checkBox.isChecked = true
            checkBox.text = Localization.get("Remind Me Later")

            val inability = Localization.get("Temperature is gone from the status bar.")

            val builder = AlertDialog.Builder(activity)
            builder.setMessage(Localization.get("Cause: notifications were disabled for YoWindow.") + "\n                    \n" + Localization.get("Enable notifications to display the temperature."))
            builder.setTitle(inability)
            builder.setIcon(R.drawable.ic_app_circle_icon)
            builder.setCancelable(true)
            builder.setView(view)
            builder.setPositiveButton(Localization.format("Open {0}", Localization.get("Notification Settings"))) { dialog, which -> onPositiveClick(activity, dialog, which) }

            // Android calls the dismiss listener for every way the dialog closes, so the reminder
            // is updated whether the user cancels or opens settings.
            val onDismissListener = DialogInterface.OnDismissListener { di -> onDialogDismissed(checkBox, dismissed, di) }
            builder.setOnDismissListener(onDismissListener)

            return builder
        }

        /**
         * With the box checked and a stored timeout of T, the next reminder is set to now + T and
         * T is doubled. For example, T = 10 gives a reminder at now + 10 and stores 20, and the
         * next dismissal gives now + 20 and stores 40. With the box unchecked, the next time is
         * set to -1.
         */
        private fun onDialogDismissed(checkBox: CheckBox, dismissed: () -> Unit, di: DialogInterface) {
            if (checkBox.isChecked) {
                val now = TimeProvider.now()
                val timeout = ReminderOptions.getTimeout("temperatureNotificationMissing")
                ReminderOptions.setTimeout("temperatureNotificationMissing", timeout * 2)
                ReminderOptions.setNextTime("temperatureNotificationMissing", now + timeout)
            } else {
                ReminderOptions.setNextTime("temperatureNotificationMissing", -1)
            }
            dismissed()
        }

        /**
         * If app notifications are enabled but the "prima" channel is disabled, only that
         * channel's settings are opened. In every other case, the app's notification settings are
         * opened.
         */
        private fun onPositiveClick(activity: Activity, di: DialogInterface, i: Int) {
            val isNougat = SystemSettings.areNotificationsEnabled(activity)

            val wasShown = SystemSettings.isChannelEnabled(activity, "prima")

            if (isNougat) {
                if (!wasShown) {
                    SystemSettings.openChannelSettings(activity, "prima")
                } else {
                    SystemSettings.openNotificationSettings(activity)
                }
            } else {
                SystemSettings.openNotificationSettings(activity)
            }
        }

        @JvmStatic
        fun canShowAlert(): Boolean {
            return NotificationOptions.isTemperatureEnabled() && NotificationOptions.isBlocked()
        }
    }
}
