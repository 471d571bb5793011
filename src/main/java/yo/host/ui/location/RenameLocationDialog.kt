/*
 * Builds a rename dialog with one text field and hands the trimmed text to onTextConfirmed. Flag
 * bit 0x10 picks a single Next button instead of Ok and Cancel. The positive button's dialog
 * listener is a placeholder: once the dialog shows, setupDialogShown sets the button's own click
 * listener, so confirming blank text leaves the dialog open. A text watcher enables the button
 * only while the field holds text. Cancel and cancelling the dialog both call onCancelCallback,
 * and dismissal calls onDismissCallback.
 */
package yo.host.ui.location

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import yo.app.R

class RenameLocationDialog(private val activity: Activity) {
    /**
     * Receives the trimmed, non-empty text just before the dialog is dismissed.
     */
    var onTextConfirmed: ((String) -> Unit)? = null
    var onDismissCallback: (() -> Unit)? = null
    var onCancelCallback: (() -> Unit)? = null

    fun createDialog(title: String, hint: String, value: String?, flags: Int): AlertDialog {
        val b = AlertDialog.Builder(activity)
        b.setTitle(title)

        val layout =
            LayoutInflater.from(activity).inflate(R.layout.rename_location_dialog, null)
        val locationNameField = layout.findViewById<EditText>(R.id.location_name)
        locationNameField.setHint(hint)
        locationNameField.setText(value)
        // Puts the cursor after the last character, such as after the 4 of Home; a null or empty
        // value skips this.
        val valueIsEmpty = value == null || value.length == 0
        if (!valueIsEmpty) {
            locationNameField.setSelection(value!!.length)
        }
        b.setView(layout)

        val dialog = b.create()
        // Also fires after a confirm, since onConfirmClick dismisses the dialog.
        dialog.setOnDismissListener { notifyDismissed(this, it) }
        // In Next mode there is no negative button, so the dialog can be left only by confirming
        // or cancelling it.
        if ((flags and 0x10) != 0) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, rs.lib.mp.locale.Localization.translate("Next"), DialogInterface.OnClickListener { dialog, which ->
                onNextClick(dialog, which)
            })
        } else {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, rs.lib.mp.locale.Localization.translate("Ok"), DialogInterface.OnClickListener { dialog, which ->
                onOkClick(dialog, which)
            })
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, rs.lib.mp.locale.Localization.translate("Cancel"), DialogInterface.OnClickListener { dialog, which ->
                onNegativeClick(this, dialog, which)
            })
        }

        dialog.setOnCancelListener { notifyCancelled(this, it) }

        // The override waits for the show event, because that is when getButton has the buttons to
        // return.
        dialog.setOnShowListener { setupDialogShown(dialog, locationNameField, this, it) }

        // show keyboard
        locationNameField.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            onFocusChanged(this, v, hasFocus)
        })
        // Focusing here triggers the focus listener, which queues the keyboard request.
        locationNameField.requestFocus()

        return dialog
    }

    companion object {
        private fun onNextClick(dialog: DialogInterface, which: Int) {
            // Do nothing here because the button click is overridden later in setOnShowListener
        }

        private fun onOkClick(dialog: DialogInterface, which: Int) {
            // Do nothing here because the button click is overridden later in setOnShowListener
        }

        /**
         * The Cancel button reports through the same callback as cancelling the dialog.
         */
        private fun onNegativeClick(
            owner: RenameLocationDialog,
            dialog: DialogInterface,
            which: Int
        ) {
            val d = owner.onCancelCallback
            if (d != null) d()
        }

        private fun notifyCancelled(owner: RenameLocationDialog, dialog: DialogInterface) {
            val d = owner.onCancelCallback
            if (d != null) d()
        }

        private fun notifyDismissed(owner: RenameLocationDialog, dialogInterface: DialogInterface) {
            val d = owner.onDismissCallback
            if (d != null) d()
        }

        private fun setupDialogShown(
            dialog: AlertDialog,
            locationNameField: EditText,
            owner: RenameLocationDialog,
            dialogInterface: DialogInterface
        ) {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Set on the button view itself, this listener takes the place of the dialog's
            // handler, so the dialog closes only when onConfirmClick calls dismiss.
            positiveButton.setOnClickListener { v ->
                onConfirmClick(locationNameField, owner, dialog, v)
            }
            locationNameField.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Re-evaluated on each edit. Text made only of spaces still enables the button
                    // and is caught later by the trim.
                    val enabled: Boolean = if (s == null) false else s.length > 0
                    positiveButton.setEnabled(enabled)
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })

            // show keyboard
            val imm = positiveButton.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(locationNameField, 0)
        }

        private fun onConfirmClick(locationNameField: EditText, owner: RenameLocationDialog, dialog: AlertDialog, view: View?) {
            var text = locationNameField.text.toString()
            // Trims characters up to ' ' at both ends: start moves past the leading ones, then end
            // moves back past the trailing ones. For example, "  Home\n" gives start 2, end 5 and
            // the text Home.
            if (!TextUtils.isEmpty(
                    text
                )
            ) {
                // trim whitespace
                var start = 0
                var end = text.length - 1
                var passedFirst = false
                while (start <= end) {
                    val isWhitespace = text[if (passedFirst) end else start] <= ' '
                    if (!passedFirst) {
                        if (!isWhitespace) {
                            passedFirst = true
                        } else {
                            start++
                        }
                    } else {
                        if (!isWhitespace) {
                            break
                        }
                        end--
                    }
                }
                text = text.subSequence(start, end + 1).toString()
            }
            // Text that was empty or all whitespace returns here, which leaves the dialog open and
            // runs no callback.
            if (text.length <= 0) {
                return
            }
            val d = owner.onTextConfirmed
            d?.invoke(text)
            dialog.dismiss()
        }

        private fun onFocusChanged(owner: RenameLocationDialog, v: View, hasFocus: Boolean) {
            // post runs the keyboard call later on the view's message queue instead of inside the
            // focus callback.
            v.post({ showKeyboard(owner, hasFocus, v) })
        }

        /**
         * Shows the keyboard when the field gains focus, and hides it from the field's window when
         * focus is lost.
         */
        private fun showKeyboard(owner: RenameLocationDialog, hasFocus: Boolean, v: View) {
            val imm = owner.activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            if (hasFocus) {
                imm.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            } else {
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }
}
