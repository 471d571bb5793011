/*
 * Two plain request and message types that view models hand to their screens.
 */
package yo.host.ui.landscape.organizer.model

import yo.app.PermissionCallback

/** A screen's request for runtime permissions; [callback] gets the grant results. */
class PermissionRequest(@JvmField val permissions: Array<String>) {
    /**
     * Starts as DEFAULT_REQUEST_CODE, which is 1, until the sender sets its own.
     */
    @JvmField
    var requestCode = DEFAULT_REQUEST_CODE

    @JvmField
    var rationale: String? = null

    /**
     * Defaults to a callback that does nothing.
     */
    @JvmField
    var callback: PermissionCallback = PermissionCallback { }

    /** The same as [callback]. */
    val listener: PermissionCallback
        get() = callback

    companion object {
        const val DEFAULT_REQUEST_CODE = 1
    }
}

/** A short message for the user; [length] true shows it longer. */
class ToastMessage(@JvmField val text: String, @JvmField val length: Boolean)
