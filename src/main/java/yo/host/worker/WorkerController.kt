/*
 * Keeps one application Context for WorkManager lookups.
 */
package yo.host.worker

import android.content.Context
import androidx.work.WorkManager

/**
 * The environment the app's workers run in: the application Context that WorkManager uses
 * (initialized on demand through the Application's Configuration.Provider).
 */
object WorkerController {
    private var context: Context? = null

    @JvmStatic
    fun setup(context: Context) {
        // Falls back to the given context when it has no application context.
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getWorkManager(context: Context): WorkManager = WorkManager.getInstance(this.context ?: context)
}
