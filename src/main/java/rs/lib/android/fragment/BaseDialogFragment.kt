/*
 * Routes the framework's onCreateDialog to the subclass's doCreateDialog, passing the saved state
 * through.
 */
package rs.lib.android.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs: the dialog is built in [doCreateDialog].
 */
abstract class BaseDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = doCreateDialog(savedInstanceState)

    protected abstract fun doCreateDialog(savedInstanceState: Bundle?): Dialog
}
