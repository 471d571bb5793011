/*
 * Reads how the editor was opened from its intent, once in onCreate. A missing reportEvents extra
 * counts as on.
 */
package app.eraser

import android.content.Intent

/** How the editor was opened: [reportEvents] sends its steps to the analytics (extra "reportEvents", on by default). */
class SkyEraserLaunchParams(@JvmField val reportEvents: Boolean) {
    companion object {
        @JvmStatic
        fun fromIntent(intent: Intent): SkyEraserLaunchParams =
            SkyEraserLaunchParams(intent.getBooleanExtra("reportEvents", true))
    }
}
