/*
 * Keeps one pending callback per request code in a map. A request stores the callback, and the
 * result handler records each grant in PermissionApiImpl, then removes the callback and runs it.
 */
package yo.app

import android.app.Activity
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import yo.host.ui.landscape.organizer.permission.PermissionApiImpl

/**
 * Asks the user for runtime permissions from an activity or a fragment and hands the grant
 * results of each request code to the callback given with it. The owner forwards its
 * onRequestPermissionsResult to [onRequestPermissionsResult]; an interrupted request gives an
 * empty result.
 */
class PermissionUiController private constructor(private val activity: Activity?, private val fragment: Fragment?) {
    constructor(activity: Activity) : this(activity, null)
    constructor(fragment: Fragment) : this(null, fragment)

    private val callbacks = HashMap<Int, (IntArray?) -> Unit>()

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: (IntArray?) -> Unit) {
        // A second request with the same code before the first one's result replaces the first
        // callback, which then never runs.
        callbacks[requestCode] = callback
        if (fragment != null) {
            @Suppress("DEPRECATION")
            fragment.requestPermissions(permissions, requestCode)
        } else {
            checkNotNull(activity).requestPermissions(permissions, requestCode)
        }
    }

    fun requestPermission(permissions: Array<String>, requestCode: Int, callback: PermissionCallback) {
        // A null result reaches this callback as an empty array.
        requestPermissions(requestCode, permissions) { callback.onResult(it ?: IntArray(0)) }
    }

    fun canHandle(requestCode: Int): Boolean = callbacks.containsKey(requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Codes not requested through this controller are left to the owner; canHandle tells the
        // owner which codes these are.
        if (!callbacks.containsKey(requestCode)) return
        for (i in permissions.indices) {
            // Only permissions with a matching grant entry are recorded, so an empty result, as
            // for an interrupted request, records none.
            if (i < grantResults.size) {
                PermissionApiImpl.recordResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED)
            }
        }
        // The callback is removed before it is invoked, so each one runs at most once.
        callbacks.remove(requestCode)?.invoke(grantResults)
    }
}

/** The grant results of one permission request. */
fun interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
