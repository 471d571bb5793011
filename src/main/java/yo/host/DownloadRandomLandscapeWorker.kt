package yo.host

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import rs.lib.mp.Log2
import rs.lib.mp.thread.ThreadController

/**
 * Background prefetch of the next random landscape: asks [nextIdSource] for the next landscape id
 * (the landscape server's download is not in this checkout) and hands it to the host's
 * [RandomLandscapeController.onNextReady] on the main thread.
 */
class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val source = nextIdSource
        if (source == null) {
            Log2.log("random-landscape worker: no landscape source")
            return Result.success()
        }
        val id = try {
            source()
        } catch (e: Exception) {
            Log2.log("random-landscape worker: download failed, $e")
            return Result.retry()
        } ?: return Result.retry()
        ThreadController.main().post {
            HostApp.geti().landscapeHost2.randomController.onNextReady(id)
        }
        return Result.success()
    }

    companion object {
        /** Downloads the next landscape and returns its id, null when none could be had. */
        @JvmStatic
        var nextIdSource: (() -> String?)? = null

        fun createRequestBuilder(): OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
    }
}
