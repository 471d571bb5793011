/*
 * A WorkManager worker that prefetches the next random landscape. doWork runs the replaceable
 * nextIdSource on the worker's background thread. It ends with success when there is no source,
 * and asks for a retry when the source throws or yields no id. The id it gets is posted to the
 * random landscape controller on the main thread. The default source reads the saved showcase,
 * picks an unseen landscape on the main thread, loads its manifest there, and blocks the worker on
 * a latch for up to DOWNLOAD_TIMEOUT_SEC.
 */
package yo.host

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import rs.lib.mp.Log2
import kotlinx.serialization.json.Json
import rs.lib.mp.thread.ThreadController
import yo.host.startup.ShowcaseStore
import yo.lib.gl.stage.landscape.LandscapeIdUtil
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Background prefetch of the next random landscape: asks [nextIdSource] for the next landscape id
 * (by default one of the landscape server's showcase, its manifest downloaded) and hands it to the
 * host's [RandomLandscapeController.onNextReady] on the main thread.
 */
class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Read once so that the null check and the call use the same value even if nextIdSource is
        // reassigned meanwhile.
        val source = nextIdSource
        if (source == null) {
            Log2.log("random-landscape worker: no landscape source")
            // Success rather than retry, so WorkManager does not reschedule work that has nothing
            // to run.
            return Result.success()
        }
        val id = try {
            source()
        } catch (e: Exception) {
            Log2.log("random-landscape worker: download failed, $e")
            // Retry makes WorkManager run the worker again later under its backoff policy.
            return Result.retry()
        } ?: return Result.retry()
        // onNextReady runs on the main thread, after doWork has already returned success.
        ThreadController.main().post {
            HostApp.geti().landscapeHost2.randomController.onNextReady(id)
        }
        return Result.success()
    }

    companion object {
        /** Downloads the next landscape and returns its id, null when none could be had. */
        @JvmStatic
        var nextIdSource: (() -> String?)? = ::downloadFromShowcase

        /**
         * Picks, at random, a landscape of the showcase last downloaded from the landscape server
         * that is neither the current random landscape nor among the recent ones, and loads its
         * manifest from the server into the landscape cache (on the main thread, where tasks run).
         */
        private fun downloadFromShowcase(): String? {
            val file = ShowcaseStore.file
            // No saved showcase yet gives null, which doWork turns into a retry.
            if (!file.exists()) return null
            val showcase = ServerShowcaseModel.fromJson(Json.parseToJsonElement(file.readText()))
            // Released exactly once on every path of the posted block: on no candidate, or when
            // the manifest task finishes.
            val done = CountDownLatch(1)
            var result: String? = null
            ThreadController.main().post {
                val controller = HostApp.geti().landscapeHost2.randomController
                // told apart by their short ids: the first random landscape's id names another server
                val seen = (controller.history + listOfNotNull(controller.currentId)).map { LandscapeIdUtil.toStoreId(it) }
                // Example: history a and b with current c leaves only showcase ids whose short ids
                // differ from those three. distinct gives an id listed in several groups one
                // chance. No candidate gives null.
                val id = showcase.groups.flatMap { it.landscapes }.map { it.id }.filter { LandscapeIdUtil.toStoreId(it) !in seen }.distinct().randomOrNull()
                if (id == null) {
                    done.countDown()
                    return@post
                }
                val task = LandscapeManifestLoadTask(id)
                task.setOnFinishCallbackFun {
                    // A failed manifest load leaves result null, which leads to a retry.
                    if (task.isSuccess) result = id
                    done.countDown()
                }
                task.start()
            }
            // The worker waits at most 60 seconds. If time runs out, whatever result holds then is
            // returned, normally null.
            done.await(DOWNLOAD_TIMEOUT_SEC, TimeUnit.SECONDS)
            return result
        }

        private const val DOWNLOAD_TIMEOUT_SEC = 60L

        /**
         * The request only runs while the network is connected. Callers build it and enqueue it
         * themselves.
         */
        fun createRequestBuilder(): OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
    }
}
