/*
 * Takes a location id from the input data. On the main thread it calls update on that location's
 * server info, marks its cache changed and flushes it. The work reports success as soon as the
 * block is posted, so the outcome on the main thread never reaches WorkManager.
 */
package yo.host.work

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import rs.lib.mp.Log2
import rs.lib.mp.thread.ThreadController
import yo.host.HostApp
import yo.host.worker.WorkerController
import yo.lib.mp.model.location.LocationInfos

/**
 * Marks a location's info to be read again from the location server (one work per location,
 * a newer request replacing a waiting one).
 */
class DownloadLocationInfoWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Input without a location id fails at once and posts nothing.
        val locationId = inputData.getString(KEY_LOCATION_ID) ?: return Result.failure()
        Log2.log("DownloadLocationInfoWorker, locationId=$locationId, reason=" + inputData.getString(KEY_REASON))
        ThreadController.main().post {
            // A location with no LocationInfos entry is skipped silently.
            val info = LocationInfos.get(locationId) ?: return@post
            info.serverInfo.update()
            info.getLocationCache().isChanged = true
            info.flush()
        }
        return Result.success()
    }

    companion object {
        const val KEY_LOCATION_ID = "locationId"
        const val KEY_REASON = "reason"

        @JvmStatic
        fun start(locationId: String, reason: String) {
            val data = Data.Builder().putString(KEY_LOCATION_ID, locationId).putString(KEY_REASON, reason).build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java).setInputData(data)
                .addTag("download_location_info").build()
            // The unique name carries the location id, so each location has its own slot; the
            // shared tag lets all such works be found together.
            WorkerController.getWorkManager(HostApp.geti().getContext())
                .enqueueUniqueWork("download_location_info:$locationId", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
