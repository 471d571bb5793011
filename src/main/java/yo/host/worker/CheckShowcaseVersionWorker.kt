/*
 * Downloads the showcase JSON and saves it only when its version differs from the stored one.
 * Network trouble and unsuccessful replies ask for a retry; a bad URL or unparsable JSON fails the
 * run.
 */
package yo.host.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import rs.lib.mp.Log2
import yo.host.startup.ShowcaseStore
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Once a day: fetches the showcase and keeps it when its version differs from the kept one.
 */
class CheckShowcaseVersionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            val request = Request.Builder().url(ShowcaseStore.getUrl()).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return Result.retry()
                val json = Json.parseToJsonElement(response.body!!.string())
                val version = ShowcaseStore.versionOf(json)
                // Any difference counts, not only a higher version, so a lower server version also
                // replaces the kept showcase.
                if (version != ShowcaseStore.readVersion()) {
                    Log2.debug("CheckShowcaseVersionWorker: new showcase version=$version")
                    ShowcaseStore.save(json)
                }
            }
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        } catch (e: IllegalArgumentException) {
            Result.failure()
        }
    }

    companion object {
        const val WORK_NAME = "check_showcase_version"
        /**
         * One client serves all runs; the 30-second call timeout surfaces as an IOException and so
         * leads to a retry.
         */
        private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

        @JvmStatic
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker::class.java, 1, TimeUnit.DAYS).build()
            // KEEP leaves an existing schedule untouched, so calling schedule on every start does
            // not restart the daily period.
            WorkerController.getWorkManager(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
