/*
 * Gives the app's own external storage folder, or null when that storage is unavailable.
 */
package app.platform

import android.content.Context
import java.io.File

/** Where the app keeps files moved out of its private data (the app's external files folder). */
object StorageLocations {
    @JvmStatic
    fun getStorageDir(context: Context): File? = context.getExternalFilesDir(null)
}
